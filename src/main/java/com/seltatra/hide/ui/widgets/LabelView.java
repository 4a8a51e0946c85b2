/*
 * Draws a square corner label, either a filled triangle over half the view or a diagonal band
 * beside one diagonal, with the text rotated 45 degrees to run inside it. initAttributes reads the
 * styled values once, the setters change them and invalidate, and onDraw pushes them into the two
 * paints on every frame before building the path for one of four exact gravity combinations.
 * onMeasure makes the view square, sized from the text width and never below minSize unless the
 * size is exact.
 */
package com.seltatra.hide.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.apktool.app.hider.R;

public class LabelView extends View {

    /**
     * Text is turned by this many degrees, with the sign chosen per corner so it runs along the
     * shape.
     */
    private static final int DEFAULT_ANGLE = 45;

    private boolean fillTriangle;

    private String text;
    private int    textColor;
    private float  textSize;
    private boolean textBold;
    private boolean textAllCaps;

    private int   bgColor;
    private float minSize;
    private float padding;
    private int   gravity;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bgPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused on every draw and reset before each shape.
     */
    private Path path = new Path();

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        // Centre alignment makes the x passed to drawText the middle of the text.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Dimension values read here are already in px.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LabelView);

        text = ta.getString(R.styleable.LabelView_label_text);
        textColor = ta.getColor(R.styleable.LabelView_label_textColor, Color.parseColor("#ffffff"));
        textSize = ta.getDimension(R.styleable.LabelView_label_textSize, spToPx(11f));
        textBold = ta.getBoolean(R.styleable.LabelView_label_textBold, true);
        textAllCaps = ta.getBoolean(R.styleable.LabelView_label_textAllCaps, true);

        fillTriangle = ta.getBoolean(R.styleable.LabelView_label_fillTriangle, false);
        bgColor = ta.getColor(R.styleable.LabelView_label_backgroundColor, Color.parseColor("#FF4081"));
        // fillTriangle is read first because the minSize default depends on it: 35 dp for a
        // triangle, 50 dp for a band.
        minSize = ta.getDimension(R.styleable.LabelView_label_minSize, dpToPx(fillTriangle ? 35f : 50f));
        padding = ta.getDimension(R.styleable.LabelView_label_padding, dpToPx(3.5f));
        gravity = ta.getInt(R.styleable.LabelView_label_gravity, Gravity.TOP | Gravity.LEFT);

        ta.recycle();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextSize(float textSize) {
        // setTextSize takes sp, setMinSize and setPadding take dp, but the getters return px, so
        // passing a getter's result back in scales it again.
        this.textSize = spToPx(textSize);
        invalidate();
    }

    public void setTextBold(boolean textBold) {
        this.textBold = textBold;
        invalidate();
    }

    public void setFillTriangle(boolean fillTriangle) {
        this.fillTriangle = fillTriangle;
        invalidate();
    }

    public void setTextAllCaps(boolean textAllCaps) {
        this.textAllCaps = textAllCaps;
        invalidate();
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }

    public void setMinSize(float minSize) {
        // The setters only invalidate and do not request layout, so a new minSize, text or size
        // changes the measured size only on the next layout pass.
        this.minSize = dpToPx(minSize);
        invalidate();
    }

    public void setPadding(float padding) {
        // Padding around the text inside the band, separate from the View padding that measureSize
        // and the text x use.
        this.padding = dpToPx(padding);
        invalidate();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public boolean isTextBold() {
        return textBold;
    }

    public boolean isFillTriangle() {
        return fillTriangle;
    }

    public boolean isTextAllCaps() {
        return textAllCaps;
    }

    public int getBgColor() {
        return bgColor;
    }

    public float getMinSize() {
        return minSize;
    }

    public float getPadding() {
        return padding;
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The height is the side for every shape; onMeasure keeps the view square.
        final int length = getHeight();

        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(textBold);
        bgPaint.setColor(bgColor);

        // ascent is negative, so this is the full line height, e.g. ascent -12 and descent 3 give
        // 15.
        final float actualHeight = textPaint.descent() - textPaint.ascent();
        // Only the four exact corner combinations draw; any other gravity, such as START or
        // CENTER, leaves the view empty.
        if (fillTriangle) {
            if (gravity == (Gravity.TOP | Gravity.LEFT)) {
                path.reset();
                // Triangle over the half above the anti-diagonal, the line from bottom-left to
                // top-right.
                path.moveTo(0, 0);
                path.lineTo(0, length);
                path.lineTo(length, 0);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawTriangleText(length, -DEFAULT_ANGLE, canvas, true);
            } else if (gravity == (Gravity.TOP | Gravity.RIGHT)) {
                path.reset();
                path.moveTo(length, 0);
                path.lineTo(0, 0);
                path.lineTo(length, length);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawTriangleText(length, DEFAULT_ANGLE, canvas, true);
            } else if (gravity == (Gravity.BOTTOM | Gravity.LEFT)) {
                path.reset();
                path.moveTo(0, length);
                path.lineTo(0, 0);
                path.lineTo(length, length);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawTriangleText(length, DEFAULT_ANGLE, canvas, false);
            } else if (gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                path.reset();
                path.moveTo(length, length);
                path.lineTo(0, length);
                path.lineTo(length, 0);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawTriangleText(length, -DEFAULT_ANGLE, canvas, false);
            }
        } else {
            // Band width measured along an edge: text height plus padding on both sides, times
            // root 2 for the 45 degree slant; e.g. height 15 and padding 5 give 25 across and
            // about 35.4 along each edge.
            final double textDiagonal = (actualHeight + padding * 2) * Math.sqrt(2);
            if (gravity == (Gravity.TOP | Gravity.LEFT)) {
                path.reset();
                // Band between the anti-diagonal and a parallel line nearer the top-left corner;
                // with side 100 and 35.4 its corners are (0, 64.6), (0, 100), (100, 0) and (64.6,
                // 0).
                path.moveTo(0, (float) (length - textDiagonal));
                path.lineTo(0, length);
                path.lineTo(length, 0);
                path.lineTo((float) (length - textDiagonal), 0);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawRotatedText(length, -DEFAULT_ANGLE, canvas, actualHeight, true);
            } else if (gravity == (Gravity.TOP | Gravity.RIGHT)) {
                path.reset();
                // Band above the main diagonal, on the top-right side.
                path.moveTo(0, 0);
                path.lineTo((float) textDiagonal, 0);
                path.lineTo(length, (float) (length - textDiagonal));
                path.lineTo(length, length);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawRotatedText(length, DEFAULT_ANGLE, canvas, actualHeight, true);
            } else if (gravity == (Gravity.BOTTOM | Gravity.LEFT)) {
                path.reset();
                // Band below the main diagonal.
                path.moveTo(0, 0);
                path.lineTo(0, (float) textDiagonal);
                path.lineTo((float) (length - textDiagonal), length);
                path.lineTo(length, length);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawRotatedText(length, DEFAULT_ANGLE, canvas, actualHeight, false);
            } else if (gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                path.reset();
                // Band below the anti-diagonal.
                path.moveTo(0, length);
                path.lineTo((float) textDiagonal, length);
                path.lineTo(length, (float) textDiagonal);
                path.lineTo(length, 0);
                path.close();
                canvas.drawPath(path, bgPaint);
                drawRotatedText(length, -DEFAULT_ANGLE, canvas, actualHeight, false);
            }
        }
    }

    private void drawRotatedText(int length, float angle, Canvas canvas, float actualTextHeight, boolean isTopGravity) {
        canvas.save();
        // Rotating about the centre turns the diagonal into the horizontal centre line, so the
        // band lies just above it for top gravity and just below for bottom.
        canvas.rotate(angle, length / 2f, length / 2f);
        float textYOffsetTopFromBottom = -0.5F * (actualTextHeight + padding * 2);
        float textYOffsetBottomFromTop = 0.5F * (actualTextHeight + padding * 2);
        float textYOffset = isTopGravity ? textYOffsetTopFromBottom : textYOffsetBottomFromTop;
        // Subtracting half of descent plus ascent centres the text on length / 2 (integer
        // division), then the offset moves it half the band width, e.g. 12.5 up for text 15 high
        // with padding 5.
        float textYLocation = length / 2 - (textPaint.descent() + textPaint.ascent()) / 2f + textYOffset;
        // A null text (no label_text, nothing set yet) draws as empty. x is the centre because the
        // paint is centre-aligned.
        canvas.drawText(text == null ? "" : textAllCaps ? text.toUpperCase() : text, getPaddingLeft() + ((length - getPaddingLeft() - getPaddingRight()) / 2), textYLocation, textPaint);
        canvas.restore();
    }

    private void drawTriangleText(int length, float angle, Canvas canvas, boolean isTopGravity) {
        canvas.save();
        canvas.rotate(angle, length / 2f, length / 2f);
        // Integer division: side 100 or 101 gives 25, so the text sits a quarter side from the
        // hypotenuse, inside a triangle whose corner is about 0.71 side away.
        float textYOffsetTopFromBottom = -length / 4;
        float textYOffsetBottomFromTop = length / 4;
        float textYOffset = isTopGravity ? textYOffsetTopFromBottom : textYOffsetBottomFromTop;
        float textYLocation = length / 2 - (textPaint.descent() + textPaint.ascent()) / 2f + textYOffset;
        // x is the middle of the width left after View padding, using integer division.
        canvas.drawText(text == null ? "" : textAllCaps ? text.toUpperCase() : text, getPaddingLeft() + ((length - getPaddingLeft() - getPaddingRight()) / 2), textYLocation, textPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is used and both sides get its result, so the view is always square.
        int size = measureSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    private int measureSize(int measureSpec) {
        int result;

        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // An exact size is taken as is, even below minSize.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            int diagonal = getPaddingLeft() + getPaddingRight();

            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            diagonal += (int) textPaint.measureText(text + "");

            // e.g. no View padding and text 40 px wide give side 56 (40 times 1.414, truncated).
            int side = (int) (diagonal * Math.sqrt(2));

            if (mode == MeasureSpec.AT_MOST) {
                // The parent's limit caps the text-based side, but minSize below still wins, so
                // the result can exceed that limit.
                side = Math.min(side, size);
            }

            // e.g. side 56 with minSize 50 dp at density 2, which is 100 px, gives 100.
            result = Math.max((int) minSize, side);
        }

        return result;
    }

    protected int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds positive values to nearest, e.g. 3.5 dp at density 3
        // is 10.5 and becomes 11 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    protected int spToPx(float sp) {
        // Same rounding, but scaledDensity also carries the user's font scale.
        return (int) (sp * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}

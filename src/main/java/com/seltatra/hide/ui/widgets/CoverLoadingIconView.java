/*
 * Composes the cover off screen on each frame and opens it in three stages. First, setProgress
 * runs short integer animations of startAngle, which shrink a covered wedge clockwise from the
 * top. Then, at 100, a cleared circle grows until nothing is covered. startFill and reverseFill
 * grow and shrink a separate cleared pulse circle, and while it is active, or while an arc step
 * runs, setProgress parks its value in pendingProgress. The end listeners of those animations
 * apply the parked value, so updates are never lost but only the latest is kept. Three flags and
 * three radii shared by the listeners and onDraw decide what each frame shows.
 */
package com.seltatra.hide.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.apktool.app.hider.R;
import com.seltatra.hide.ui.widgets.animation.Animator2;
import com.seltatra.hide.ui.widgets.animation.ValueAnimator2;
import com.seltatra.hide.util.Logger;

/**
 * Image view covered by a translucent layer that reveals the icon as a progress arc,
 * and shows a pulsing pause symbol while the fill animation runs.
 */
public class CoverLoadingIconView extends AppCompatImageView {

    private static final String   TAG              = Logger.buildTagForClass(CoverLoadingIconView.class);
    /**
     * ARGB colour with alpha 0xaa, so the default cover is translucent black and the icon shows
     * through dimly.
     */
    public static final  int      DEFAULT_BACKGROUND_COLOR = 0xaa000000;


    /**
     * Length of each arc step, so a progress change shows almost at once instead of sweeping.
     */
    public static final int FRAME_DURATION = 10; // ms

    /**
     * Used for both the cover and the pulse circle and read on every draw, so a change shows on
     * the next invalidate.
     */
    public int backgroundColor = DEFAULT_BACKGROUND_COLOR;

    /**
     * setProgress clamps to this and isComplete tests for equality with it.
     */
    private static final int    MAX_PROGRESS = 100;
    private PauseResumeListener pauseResumeListener;

    private int viewWidth, viewHeight;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Paint clearPaint;

    /**
     * Angle where the still-covered wedge starts, set by angleUpdater; the wedge always ends at
     * 270 degrees, the top.
     */
    private int startAngle;

    private float barWidth;
    private float barHeight;
    private float barGap; // the gap between the two bars

    /**
     * Radius of the first cleared circle; the finish animation grows circleRadius from this to
     * twice it.
     */
    private float finishRadius;

    /**
     * -1 means not yet sized: updateSizes derives it from the width on the next draw, and reset
     * puts it back to -1.
     */
    private float arcRadius = -1f;

    /**
     * Also -1 until sized, but reset leaves it alone, so a clvCorner value or the first derived
     * one stays; 0 turns off the rounded clip.
     */
    private float cornerRadius = -1f;
    private float pulseRadius = -1f;
    private float maxPulseRadius = -1f;

    public CoverLoadingIconView(Context context) {
        super(context);
        init(context, null);
    }

    public CoverLoadingIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings({"unused"})
    private void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            // Only the colour and corner are read; without attrs both keep their defaults and the
            // corner is later derived from the width.
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CoverLoadingView);
            backgroundColor = styledAttrs.getColor(R.styleable.CoverLoadingView_clvColor, DEFAULT_BACKGROUND_COLOR);
            cornerRadius = styledAttrs.getDimension(R.styleable.CoverLoadingView_clvCorner, -1);
            styledAttrs.recycle();
        }

        // reset only touches progress and radii, so it works before the animators exist.
        reset();
        // Forward grows the pulse to full size and reverse shrinks it back, both over the
        // platform's medium animation time; the animated value scales maxPulseRadius in the update
        // listeners.
        forwardAnimator = ValueAnimator2.ofFloat(0.001f, 1f);
        int duration     = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        forwardAnimator.setDuration(duration);
        forwardAnimator.addUpdateListener(forwardUpdater);
        forwardAnimator.addListener(forwardListener);
        forwardAnimator.setInterpolator(new DecelerateInterpolator());
        reverseAnimator = ValueAnimator2.ofFloat(1f, 0.001f);
        reverseAnimator.setDuration(duration);
        reverseAnimator.addUpdateListener(scaleUpdater);
        reverseAnimator.addListener(reverseListener);
        reverseAnimator.setInterpolator(new AccelerateInterpolator());
    }

    private ValueAnimator2 createArcAnimator(int fromProgress, int toProgress) {
        // One step from the old angle to the new, e.g. progress 30 to 60 runs startAngle from 18
        // to 126 over 10 ms.
        ValueAnimator2 animator = ValueAnimator2.ofInt(progressToAngle(fromProgress), progressToAngle(toProgress));
        animator.setDuration(FRAME_DURATION);
        animator.addUpdateListener(angleUpdater);
        animator.addListener(new Animator2.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator2 animation) {
                // The first step switches the cover on until the finish animation ends, and
                // clearing animating stops drawing any pulse and stops it queueing progress.
                finishing = true;
                animating = false;
            }

            @Override
            public void onAnimationEnd(Animator2 animation) {
                // Starts the latest progress that arrived during this step, if it is higher.
                applyPendingProgress();
                // A pending 100 applied just above starts its own step, which ends the fill.
                if (isComplete() && animation == progressAnimator) {
                    getFinishAnimator().start();
                }
            }

            @Override
            public void onAnimationCancel(Animator2 animation) {/**/}

            @Override
            public void onAnimationRepeat(Animator2 animation) {/**/}
        });
        return animator;
    }

    private void applyPendingProgress() {
        // Lower or equal pending values are dropped, e.g. progress 60 with pending 40 does
        // nothing; setProgress already stored the lower value into progress.
        if (pendingProgress != progress && pendingProgress > progress) {
            setProgress(pendingProgress);
        }
    }

    private ValueAnimator2 getFinishAnimator() {
        // Grows the cleared circle from 0.45 to 0.9 of the width; a square's corners lie about
        // 0.71 of the width from the centre, so the whole icon ends up uncovered.
        ValueAnimator2 animator = ValueAnimator2.ofFloat(finishRadius, finishRadius * 2f);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator2.ValueAnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator2 animation) {
                circleRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new Animator2.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator2 animation) {
                // Hides the pulse for the finish.
                animating = false;
            }

            @Override
            public void onAnimationEnd(Animator2 animation) {
                // With finishing false, onDraw stops drawing the cover and only the image remains.
                finishing = false;
            }

            @Override
            public void onAnimationCancel(Animator2 animation) {/**/}

            @Override
            public void onAnimationRepeat(Animator2 animation) {/**/}
        });
        return animator;
    }

    /**
     * Puts progress to 0 and marks the radii unsized; startAngle, finishing, cornerRadius and the
     * animators stay as they are.
     */
    public void reset() {
        progress = pendingProgress = 0;
        circleRadius = -1;
        arcRadius = -1;
        pulseRadius = -1;
        maxPulseRadius = -1;
    }

    private void updateSizes(int width, int height) {
        // Every size comes from the width alone, which assumes a square view; for width 100: bars
        // 5 wide with a 5 gap and 22.5 tall, finish radius 45, arc 40, corner 10, pulse max 28.
        float min = (width);
        barHeight = min * 0.225f;
        barGap = barWidth = min * 0.05f;
        finishRadius = min * 0.45f;
        if (arcRadius == -1) {
            arcRadius = min * 0.4f;
        }
        if (cornerRadius == -1f) {
            cornerRadius = min * 0.1f;
        }
        if (maxPulseRadius == -1f) {
            // Derived only while -1, so these keep their first values across size changes until
            // reset, while finishRadius and the bars follow the width on every draw.
            maxPulseRadius = arcRadius * 0.7f;
        }
        if (circleRadius == -1f) {
            circleRadius = finishRadius;
        }
        if (pulseRadius == -1f) {
            pulseRadius = maxPulseRadius;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateSizes(getWidth(), getHeight());

        // Nothing covers the image before the first arc step starts or after the finish animation
        // ends.
        if (!finishing) {
            return;
        }

        // The cover is built in its own bitmap so CLEAR can cut holes in it without erasing the
        // image that super.onDraw already drew.
        buffer =  Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        buffer.eraseColor( Color.TRANSPARENT);

        bufferCanvas = new Canvas(buffer);

        clearPaint = new Paint();
        clearPaint.setColor(getResources().getColor(android.R.color.transparent));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);


        viewHeight = getHeight();
        viewWidth = getWidth();


        bufferCanvas.drawColor(backgroundColor);

        int cx = viewWidth / 2;
        int cy = viewHeight / 2;

        // The cleared circle shows the icon; the ring between arcRadius and circleRadius stays
        // clear, and the arc below re-covers the rest.
        bufferCanvas.drawCircle(cx, cy, circleRadius, clearPaint);

        Paint arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(backgroundColor);

        RectF arcRect = new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        // Covers the unfilled wedge from startAngle clockwise to 270: progress 0 gives -90 with
        // sweep 360, the full disc; 50 gives 90 with sweep 180, the left half; 100 gives sweep 0.
        bufferCanvas.drawArc(arcRect, startAngle, 270 - startAngle, true, arcPaint);

        final float cornerRadius = this.cornerRadius;
        // The pulse's hole is cleared before the buffer is drawn, so the pulse is not drawn over
        // the cover.
        if (animating && pulseRadius * 2 > 1) {
            bufferCanvas.drawCircle(cx, cy, pulseRadius, clearPaint);
        }
        // A corner of 0 skips the clip; the clip also trims the pulse mask drawn after it.
        if (cornerRadius != 0) {
            Path clippingPath = new Path();
            final RectF rect = new RectF(0, 0, getWidth(), getHeight());
            clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
            canvas.clipPath(clippingPath);
        }
        canvas.drawBitmap(buffer, 0, 0, null);

        if (animating && pulseRadius * 2 > 1) {

            // Pulse circle with two pause bars drawn into it
            Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);
            maskCanvas.drawCircle(cx, cy, pulseRadius, arcPaint);

            Paint barPaint = new Paint(clearPaint);
            // SRC_IN keeps the source only where the circle is, and the source copied from
            // clearPaint is transparent, so the bars come out as see-through cuts in the circle.
            barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Bar centres sit half a gap plus half a bar from cx, e.g. cx 50 with gap and width 5
            // gives 45 and 55, so the bars span 42.5 to 47.5 and 52.5 to 57.5.
            int left = (int) (cx - (barGap / 2) - (barWidth / 2));
            int right = (int) (cx + (barGap / 2) + (barWidth / 2));

            RectF leftBar = new RectF();
            leftBar.left = (left) - barWidth / 2;
            leftBar.right = (left) + barWidth / 2;
            leftBar.top = (cy) - barHeight / 2;
            leftBar.bottom = (cy) + barHeight / 2;

            maskCanvas.drawRect(leftBar, barPaint);

            RectF rightBar = new RectF();
            rightBar.left = (right) - barWidth / 2;
            rightBar.right = (right) + barWidth / 2;
            rightBar.top = (cy) - barHeight / 2;
            rightBar.bottom = (cy) + barHeight / 2;
            maskCanvas.drawRect(rightBar, barPaint);

            canvas.drawBitmap(mask, 0, 0, null);
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void startFill() {
        // Ignored while either pulse animator runs, so a grow or shrink is never cut short.
        if (reverseAnimator.isRunning() || forwardAnimator.isRunning()) {
            return;
        }
        // Set before start, so a setProgress call during the grow is queued too.
        animating = true;
        forwardAnimator.start();
    }

    public void reverseFill() {
        if (forwardAnimator.isRunning() || reverseAnimator.isRunning()) {
            return;
        }
        animating = true;
        forwardAnimator.cancel();
        // The shrink keeps animating true until reverseListener clears it at its end.
        reverseAnimator.start();
        applyPendingProgress();
    }

    private Animator2.AnimatorListener forwardListener = new Animator2.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator2 animation) {
            // Growth ends with animating still true, so the pulse stays drawn and progress stays
            // queued until the shrink from reverseFill ends.
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator2 animation) {
        }

        @Override
        public void onAnimationCancel(Animator2 animation) {/**/}

        @Override
        public void onAnimationRepeat(Animator2 animation) {/**/}
    };

    private Animator2.AnimatorListener reverseListener = new Animator2.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator2 animation) {
        }

        @Override
        public void onAnimationEnd(Animator2 animation) {
            // Once the pulse has shrunk, setProgress can start arc steps again, beginning with
            // the progress that arrived during the pulse.
            animating = false;
            applyPendingProgress();
        }

        @Override
        public void onAnimationCancel(Animator2 animation) {
        }

        @Override
        public void onAnimationRepeat(Animator2 animation) {
        }
    };

    private ValueAnimator2 forwardAnimator;
    private ValueAnimator2 reverseAnimator;
    /**
     * While true, setProgress only records pendingProgress and onDraw draws the pulse.
     */
    private boolean        animating;
    /**
     * Only the latest queued value is kept, and it is applied only if higher than progress.
     */
    private int            pendingProgress;
    private int            progress;
    /**
     * The current arc step; its end listener compares against it by identity before starting the
     * finish.
     */
    private ValueAnimator2 progressAnimator;

    public void setProgress(int progress) {
        // Values above 100 clamp to 100; negative values are not clamped.
        if (progress > MAX_PROGRESS) {
            progress = MAX_PROGRESS;
        }
        // A lower value is stored at once, even when queued, so the next step starts from it; e.g.
        // progress 50 then 20 with nothing running gives a step from 20 to 20, a jump rather than
        // a sweep.
        if (progress < this.progress) {
            this.progress = progress;
        }
        // Each queued call overwrites the last, e.g. 40 then 70 during a pulse leaves 70.
        if (progressAnimator != null && progressAnimator.isRunning() || animating) {
            this.pendingProgress = progress;
            return;
        }
        // toProgress holds the old value, which is where the step starts.
        int toProgress = this.progress;
        this.progress = progress;
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = createArcAnimator(toProgress, progress);
        progressAnimator.start();
    }

    public int getProgress() {
        return progress;
    }

    public boolean isComplete() {
        // Only exactly 100 counts; setProgress clamps larger values to it.
        return getProgress() == MAX_PROGRESS;
    }

    public PauseResumeListener getOnPauseResumeListener() {
        return pauseResumeListener;
    }

    public void setOnPauseResumeListener(PauseResumeListener listener) {
        this.pauseResumeListener = listener;
    }

    public interface PauseResumeListener {
        void onPause();

        void onResume();
    }

    // Maps progress 0..100 to an angle starting at the top (-90 degrees)
    private int progressToAngle(final float progress) {
        // The cast truncates: 25 gives 0, 50 gives 90, 33 gives 28 (from 28.8), 100 gives 270.
        return (int) (((progress / 100f) * 360f) - 90);
    }

    private ValueAnimator2.ValueAnimatorUpdateListener angleUpdater = new ValueAnimator2.ValueAnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator2 animation) {
            startAngle = (Integer) animation.getAnimatedValue();
            invalidate();
        }
    };

    /**
     * True from the first arc step's start until the finish animation ends; onDraw covers nothing
     * while it is false.
     */
    private boolean        finishing     = false;
    private ValueAnimator2.ValueAnimatorUpdateListener forwardUpdater = new ValueAnimator2.ValueAnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator2 animation) {
            float v = (Float) animation.getAnimatedValue();
            System.out.println("v = " + v);
            // The value runs from 0.001 to 1, e.g. with maxPulseRadius 28 the radius starts at
            // 0.028, and onDraw skips the pulse until it passes 0.5.
            pulseRadius = maxPulseRadius * v;
            invalidate();
        }
    };

    private ValueAnimator2.ValueAnimatorUpdateListener scaleUpdater = new ValueAnimator2.ValueAnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator2 animation) {
            float v = (Float) animation.getAnimatedValue();
            pulseRadius = maxPulseRadius * v;
            invalidate();
        }
    };

    /**
     * -1 until sized; reset returns it to -1, so the next draw sets it back to finishRadius.
     */
    private float          circleRadius = -1;
}

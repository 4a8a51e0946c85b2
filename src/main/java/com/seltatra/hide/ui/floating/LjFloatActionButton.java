/*
 * A draggable floating overlay button whose window position is changed directly through
 * WindowManager. Dragging moves the window by the finger's movement. Releasing after moving 10 px
 * or more on either axis snaps it to the nearest screen edge, and a shorter release falls through
 * to onClick, which calls the listener. After each snap, the button's centre goes into static
 * savedX/savedY, which are written to AppSettings on detach and read back lazily by
 * getFinalX/getFinalY. The view must be added through WindowManager before touches arrive, because
 * its layout params are cast to WindowManager.LayoutParams.
 */
package com.seltatra.hide.ui.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.util.AppSettings;
import com.seltatra.hide.util.DeviceUtils;

public class LjFloatActionButton extends AppCompatImageView
        implements View.OnClickListener, View.OnTouchListener {

    private Context appContext;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    /**
     * Used as the top edge by snapToTop, so a snapped button never sits under the status bar.
     */
    private int statusBarHeight;

    /**
     * The finger position at ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * The position from the previous move event, so each move applies only the newest delta.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * The side length in pixels, written into width and height on every layout update; the service
     * sets it before adding the view.
     */
    private int originSize;

    /**
     * Static and shared by all instances: the button centre after the last snap, with -1 meaning
     * nothing has been loaded from AppSettings yet.
     */
    private static float savedX = -1.0f;
    private static float savedY = -1.0f;

    public int getOriginSize() {
        return originSize;
    }

    public void setOriginSize(int originSize) {
        this.originSize = originSize;
    }

    private int screenWidth;
    private int screenHeight;

    private LjFloatButtonService.ItemClickListener clickListener;

    /**
     * The listener is assigned after the chained constructors finish, so it stays null for views
     * built from XML.
     */
    public LjFloatActionButton(Context context, LjFloatButtonService.ItemClickListener listener) {
        this(context, (AttributeSet) null);
        this.clickListener = listener;
    }

    public LjFloatActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * Screen size is cached here and refreshed in onLayout when the width changes.
     */
    public LjFloatActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.appContext = context;
        Point point = DeviceUtils.getScreenSize(context);
        screenWidth = point.x;
        screenHeight = point.y;
        statusBarHeight = DeviceUtils.getStatusBarHeight(context);
        setImageResource(R.mipmap.ic_fab_image);
        setOnTouchListener(this);
        setOnClickListener(this);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService
                (Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The params are re-read on every event; the cast only holds once the view is attached
        // through WindowManager.
        layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        Rect outRect = new Rect();
        getWindowVisibleDisplayFrame(outRect);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                lastRawX = downRawX;
                lastRawY = downRawY;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Deltas are taken from the last event, not from the down point; for example, a
                // last x of 100 and a current x of 112 add 12 to layoutParams.x.
                float dx = event.getRawX() - lastRawX;
                float dy = event.getRawY() - lastRawY;
                layoutParams.x = (int) (layoutParams.x + dx);
                layoutParams.y = (int) (layoutParams.y + dy);
                // 更新悬浮球控件位置
                updateLayout();
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Total travel since the down event. For example, down at (200,300) and up at
                // (205,307) is under 10 px on both axes, so it counts as a click.
                float dx = Math.abs(event.getRawX() - downRawX);
                float dy = Math.abs(event.getRawY() - downRawY);
                if (dx < 10 && dy < 10) {
                    // treat as click, so return false, and onClick will be called.
                    return false;
                }
                // 自动靠边移动
                snapToNearestEdge(event);
                return true;
            }
        }
        // if return true, means this event is consumed, onClick will not be called
        // if return false, means this event is going to be resolved again, onClick will be called
        return false;
    }

    /**
     * Resets the size to originSize and pushes the params to the window; this runs on every move
     * and on click.
     */
    public void updateLayout() {
        layoutParams.width = originSize;
        layoutParams.height = originSize;
        setImageResource(R.mipmap.ic_fab_image);
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Each snap helper sets only one coordinate and leaves the other where the drag left it.
     */
    private void snapToLeft() {
        layoutParams.x = 0;
        layoutParams.width = originSize;
        layoutParams.height = originSize;
        setImageResource(R.mipmap.ic_fab_image);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void snapToRight() {
        layoutParams.width = originSize;
        layoutParams.height = originSize;
        // Subtracting the width makes the button's right side touch the screen edge instead of
        // running past it.
        layoutParams.x = screenWidth - layoutParams.width;
        setImageResource(R.mipmap.ic_fab_image);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void snapToTop() {
        layoutParams.y = statusBarHeight;
        layoutParams.width = originSize;
        layoutParams.height = originSize;
        setImageResource(R.mipmap.ic_fab_image);
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void snapToBottom() {
        layoutParams.width = originSize;
        layoutParams.height = originSize;
        layoutParams.y = screenHeight - layoutParams.width;
        setImageResource(R.mipmap.ic_fab_image);
        windowManager.updateViewLayout(this, layoutParams);
    }


    /**
     * Chooses among four edges using the release point, or the params' top-left corner when event
     * is null. Ties go to the left/right pair, then to left or top. For example, on a 1080x1920
     * screen with a 60 px status bar, a release at (900,500) gives left 900, right 180, top 440
     * and bottom 1420, so it snaps right with x = 1080 - originSize.
     */
    public void snapToNearestEdge(MotionEvent event) {
        int statusBarHeight = DeviceUtils.getStatusBarHeight(appContext);

        float rawX;
        float rawY;

        if (event != null) {
            rawX = event.getRawX();
            rawY = event.getRawY();
        } else {
            rawX = layoutParams.x;
            rawY = layoutParams.y;
        }

        float distanceToLeft = rawX;
        float distanceToTop = rawY - statusBarHeight;
        float distanceToRight = screenWidth - rawX;
        float distanceToBottom = screenHeight - rawY;
        float distanceToHorizontalEdge = Math.min(distanceToLeft, distanceToRight);
        float distanceToVerticalEdge = Math.min(distanceToTop, distanceToBottom);

        if (distanceToHorizontalEdge <= distanceToVerticalEdge) {
            if (distanceToLeft <= distanceToRight) {
                snapToLeft();
            } else {
                snapToRight();
            }
        } else {
            if (distanceToTop <= distanceToBottom) {
                snapToTop();
            } else {
                snapToBottom();
            }
        }
        // Stores the centre rather than the corner; the service subtracts half the size again to
        // rebuild the top-left. Integer division drops the odd pixel.
        savedX = layoutParams.x + originSize / 2;
        savedY = layoutParams.y + originSize / 2;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Lay the button out
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout can happen before any touch, so the params may not be cached yet; without them
        // there is nothing to reposition.
        if (layoutParams == null) {
            layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        }
        if (layoutParams == null) {
            return;
        }
        Point point = DeviceUtils.getScreenSize(appContext);
        // Only the width is compared, so a change such as a rotation triggers a refresh of both
        // dimensions and a resnap.
        if (screenWidth != point.x) {
            screenWidth = point.x;
            screenHeight = point.y;
            // The lastRaw fields serve as temporaries here, and the net effect swaps x and y; for
            // example, (0,500) becomes (500,0) before snapping.
            lastRawY = layoutParams.x;
            lastRawX = layoutParams.y;
            layoutParams.x = (int) lastRawX;
            layoutParams.y = (int) lastRawY;
            snapToNearestEdge(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Reached only when onTouch returned false for the whole gesture, meaning a tap under the 10
     * px threshold.
     */
    @Override
    public void onClick(View v) {
        updateLayout();

        if (clickListener != null) {
            clickListener.onItemClick();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Persists whatever centre the last snap stored, or the values loaded or initialised
        // earlier.
        super.onDetachedFromWindow();
        AppSettings.setFabLastX(savedX);
        AppSettings.setFabLastY(savedY);
    }

    /**
     * Loads from AppSettings only while the static is still negative; the cast truncates the
     * fraction.
     */
    public static int getFinalX() {
        if (savedX < 0.0f) {
            savedX = AppSettings.getFabLastX();
        }
        return (int) savedX;
    }

    public static int getFinalY() {
        if (savedY < 0.0f) {
            savedY = AppSettings.getFabLastY();
        }
        return (int) savedY;
    }
}

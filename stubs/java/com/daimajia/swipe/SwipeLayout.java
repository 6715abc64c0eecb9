// Stand-in for com.daimajia.swipe.SwipeLayout (the swipe library is not served here).
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that slides open to the left. The last child is the surface, the first child the bottom
 * view, which sits at the right edge and is as wide as it measures. Dragging the surface to the
 * left, or open(), reveals the bottom view; dragging back, a tap on the open surface, or close()
 * covers it again.
 */
public class SwipeLayout extends FrameLayout {

    /** LayDown: the bottom view stays put under the surface. PullOut: it slides in with it. */
    public enum ShowMode {
        LayDown,
        PullOut
    }

    public interface DoubleClickListener {
        /** surface is false when the second tap landed on the revealed bottom view. */
        void onDoubleClick(SwipeLayout layout, boolean surface);
    }

    private static final int ANIMATION_MS = 200;

    private final List<SimpleSwipeListener> swipeListeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private DoubleClickListener doubleClickListener;
    private GestureDetector gestureDetector;

    private final int touchSlop;
    private final int minFlingVelocity;

    /** How far the surface is moved left, in pixels (0 closed, bottom width open). */
    private int offset;
    /** The settled state, or the state being animated to. */
    private boolean open;
    /** The state last reported to the listeners. */
    private boolean reportedOpen;
    private ValueAnimator animator;

    private boolean dragging;
    private boolean tracking;
    private float downX, downY, lastX;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
        if (listener != null && gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleClickListener != null) {
                        doubleClickListener.onDoubleClick(SwipeLayout.this, isOnSurface(e.getX()));
                    }
                    return false;
                }
            });
        }
    }

    /** When false the row cannot be dragged; open() and close() still work. */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled && dragging) {
            stopDrag();
            settleTo(open);
        }
    }

    /** Reveals the bottom view, sliding when the row is on screen. */
    public void open() {
        settleTo(true);
    }

    /** Covers the bottom view again, sliding when the row is on screen. */
    public void close() {
        settleTo(false);
    }

    // ---- layout -------------------------------------------------------------------------------

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private View getSurface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int getBottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            // The bottom view is pinned to the right edge, whatever gravity it was given.
            LayoutParams lp = (LayoutParams) bottomView.getLayoutParams();
            int r = getWidth() - getPaddingRight() - lp.rightMargin;
            bottomView.layout(r - bottomView.getMeasuredWidth(), bottomView.getTop(), r, bottomView.getBottom());
        }
        if (!dragging && (animator == null || !animator.isRunning())) {
            offset = open ? getBottomWidth() : 0;
        }
        applyOffset();
    }

    private void setOffset(int value) {
        offset = Math.max(0, Math.min(value, getBottomWidth()));
        applyOffset();
    }

    private void applyOffset() {
        View surface = getSurface();
        View bottomView = getBottomView();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(-offset);
        if (bottomView != null) {
            bottomView.setTranslationX(showMode == ShowMode.PullOut ? getBottomWidth() - offset : 0);
            // Hidden while covered, so taps on the surface never reach its buttons.
            bottomView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    private boolean isOnSurface(float x) {
        return x < getWidth() - offset;
    }

    // ---- settling -----------------------------------------------------------------------------

    private void settleTo(final boolean toOpen) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        open = toOpen;
        int target = toOpen ? getBottomWidth() : 0;
        if (offset == target || getWindowToken() == null || getWidth() == 0) {
            // Not on screen (or nothing to move): onLayout places the views for the new state.
            setOffset(target);
            report();
            return;
        }
        final ValueAnimator slide = ValueAnimator.ofInt(offset, target);
        slide.setDuration(ANIMATION_MS);
        slide.addUpdateListener(animation -> setOffset((Integer) animation.getAnimatedValue()));
        slide.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == slide) {
                    animator = null;
                }
                if (!cancelled) {
                    report();
                }
            }
        });
        animator = slide;
        slide.start();
    }

    private void report() {
        if (open == reportedOpen) {
            return;
        }
        reportedOpen = open;
        for (SimpleSwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (open) {
                listener.onOpen(this);
            } else {
                listener.onClose(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        stopDrag();
        super.onDetachedFromWindow();
    }

    // ---- touch --------------------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                // While open, the surface takes no taps itself: a tap closes the row.
                return offset > 0 && isOnSurface(ev.getX());
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!tracking) {
                    startTracking(ev);
                }
                boolean handled = super.onTouchEvent(ev);
                return handled || swipeEnabled || offset > 0;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setOffset(offset + Math.round(lastX - ev.getX()));
                    lastX = ev.getX();
                    return true;
                }
                if (checkDragStart(ev)) {
                    // The drag takes over: the row's own press, if any, is cancelled.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    setOffset(offset + Math.round(lastX - ev.getX()));
                    lastX = ev.getX();
                    return true;
                }
                return super.onTouchEvent(ev) || tracking;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    release();
                    return true;
                }
                tracking = false;
                if (offset > 0) {
                    // A tap on the open surface closes the row.
                    if (isOnSurface(ev.getX())) {
                        close();
                    }
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag();
                    settleTo(open);
                    return true;
                }
                tracking = false;
                return super.onTouchEvent(ev);
            default:
                return dragging || super.onTouchEvent(ev);
        }
    }

    private void startTracking(MotionEvent ev) {
        tracking = true;
        dragging = false;
        downX = ev.getX();
        downY = ev.getY();
        lastX = downX;
    }

    /** Starts a drag once the finger has moved further sideways than up or down. */
    private boolean checkDragStart(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        if (!swipeEnabled || !tracking || getBottomWidth() == 0) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            // The surface follows the finger from the point where the drag was recognised.
            lastX = downX + (dx > 0 ? touchSlop : -touchSlop);
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    /** Opens or closes after a drag: a fling decides, otherwise whether it is more than half open. */
    private void release() {
        float xVelocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xVelocity = velocityTracker.getXVelocity();
        }
        stopDrag();
        boolean toOpen;
        if (xVelocity < -minFlingVelocity) {
            toOpen = true;
        } else if (xVelocity > minFlingVelocity) {
            toOpen = false;
        } else {
            toOpen = offset * 2 > getBottomWidth();
        }
        settleTo(toOpen);
    }

    private void stopDrag() {
        dragging = false;
        tracking = false;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }
}

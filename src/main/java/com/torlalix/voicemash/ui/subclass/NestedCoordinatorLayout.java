/*
 * Makes a CoordinatorLayout act as a nested-scrolling parent and child at once, relaying each
 * gesture from its descendants to the enclosing parent. Pre-scroll and pre-fling go upward before
 * this layout's behaviors see them, while scroll left over after those behaviors go upward
 * afterwards. startNestedScroll in onStartNestedScroll and stopNestedScroll in onStopNestedScroll
 * bracket each gesture, so the dispatch calls between them reach the outer parent.
 */
package com.torlalix.voicemash.ui.subclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * A CoordinatorLayout that is also a nested-scrolling child: scrolls and flings from its own
 * children are offered to the enclosing scrolling parent first, so an outer collapsing header
 * moves before this layout's own one. Only active while nested scrolling is enabled.
 */
public class NestedCoordinatorLayout extends CoordinatorLayout {

    public NestedCoordinatorLayout(@NonNull Context context) {
        super(context);
    }

    public NestedCoordinatorLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedCoordinatorLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
        // The outer scroll starts first, and returning true if either side accepts keeps later
        // callbacks arriving here even when no behavior of this layout wants the gesture.
        boolean outer = startNestedScroll(axes);
        return super.onStartNestedScroll(child, target, axes, type) || outer;
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        // A fresh array, so the outer parent's share is kept apart from the caller's consumed
        // array, which super fills for this layout.
        int[] outerConsumed = new int[2];
        dispatchNestedPreScroll(dx, dy, outerConsumed, null);
        // Only the remainder reaches this layout's behaviors: dy 30 with 10 taken above leaves 20.
        super.onNestedPreScroll(target, dx - outerConsumed[0], dy - outerConsumed[1], consumed, type);
        // Added to what super wrote, so the caller sees the total: with the example, behaviors
        // taking 20 give consumed[1] = 10 + 20 = 30.
        consumed[0] += outerConsumed[0];
        consumed[1] += outerConsumed[1];
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed, int type, @NonNull int[] consumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        // After super, consumed holds what this layout took of the unconsumed distance, so it
        // moves to the consumed side: dyConsumed 0, dyUnconsumed 15 and 5 taken send 5 and 10
        // upward.
        dispatchNestedScroll(dxConsumed + consumed[0], dyConsumed + consumed[1],
                dxUnconsumed - consumed[0], dyUnconsumed - consumed[1], null);
    }

    @Override
    public void onStopNestedScroll(@NonNull View target, int type) {
        super.onStopNestedScroll(target, type);
        // Behaviors finish first, then the outer gesture opened in onStartNestedScroll is closed.
        stopNestedScroll();
    }

    @Override
    public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
        // If the outer parent takes the fling, super is skipped and this layout's behaviors never
        // see it.
        return dispatchNestedPreFling(velocityX, velocityY) || super.onNestedPreFling(target, velocityX, velocityY);
    }

    @Override
    public boolean onNestedFling(@NonNull View target, float velocityX, float velocityY, boolean consumed) {
        // Same short circuit: a fling the outer parent consumes is not offered to this layout's
        // behaviors.
        return dispatchNestedFling(velocityX, velocityY, consumed) || super.onNestedFling(target, velocityX, velocityY, consumed);
    }
}

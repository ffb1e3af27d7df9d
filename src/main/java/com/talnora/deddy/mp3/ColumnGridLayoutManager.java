/*
 * A grid layout manager that, on two-pane screens, swaps the requested column count for the count
 * whose cell width comes closest to a preferred width. The requested count is kept in the
 * spanCount field, while the adjusted count goes straight to GridLayoutManager. Attaching to a
 * RecyclerView starts the calculation, which waits for the first global layout if the view has no
 * width yet.
 */
package com.talnora.deddy.mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The reference is weak so the manager does not keep a detached view alive; it is empty until
     * attach and cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    /**
     * A one-shot listener that unregisters itself and then recomputes the count once the view has
     * been measured.
     */
    final protected class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This calls the superclass directly so that the requested count stored in spanCount
            // is not overwritten.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(final int spanCount) {
        int s = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A width of zero means the view has not been laid out yet, so the requested count is
            // returned now and replaced after layout.
            if (recyclerView.getWidth() == 0) {
                ViewTreeObserver.OnGlobalLayoutListener spanCountUpdater = new SpanCountUpdater(recyclerView);
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountUpdater);
            } else {
                // Get the width of the grid and the desired width of each column
                Context context = recyclerView.getContext();
                boolean isTwoPane = DisplayUtils.isTwoPane(context);
                if (isTwoPane) {
                    int gridWidthPx = recyclerView.getWidth();
                    // Example: a 1200 px grid with a preferred width of 800 and a requested count
                    // of 2 gives a desired cell of 400. Two spans give 600 (diff 200) and three
                    // give 400 (diff 0). Four give 300 (diff 100), which is worse than the
                    // previous diff, so the loop stops and 3 is used.
                    int desiredCellWidthPx = DisplayUtils.getPreferredGridWidthPx(context) / spanCount;

                    // Figure out how many columns yield a cell size closest to desiredCellWidth
                    int newSpanCount = spanCount;
                    int minDiff = Integer.MAX_VALUE;
                    int prevDiff = minDiff;
                    final int MAX_EXTRA_SPANS = 9;
                    int cellWidthPx;
                    // Tries the requested count and up to eight more, stopping as soon as a
                    // difference is larger than the one before it.
                    for (int n = 0; n < MAX_EXTRA_SPANS; n++) {
                        int nSpans = spanCount + n;
                        cellWidthPx = gridWidthPx / nSpans;
                        int diff = Math.abs(cellWidthPx - desiredCellWidthPx);
                        if (diff < minDiff) {
                            minDiff = diff;
                            newSpanCount = nSpans;
                        } else if (diff > prevDiff) {
                            break;
                        }
                        prevDiff = diff;
                    }
                    s = newSpanCount;
                }
            }
        }
        return s;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Records the requested count, so later recalculations start from it rather than from an
        // adjusted value.
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}

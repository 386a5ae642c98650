package com.dalmero.onedirectionmusikoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of its
 * RecyclerView, starting from the specified column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);
    /**
     * Set through setSpanCount, which GridLayoutManager's constructor calls. There is no
     * initializer here, so that value is kept.
     */
    protected int spanCount;
    /**
     * The column count given to the constructor, from which every span search starts.
     */
    protected final int columnCount;

    /**
     * Creates a GridLayoutManager with the specified number of columns.
     *
     * @param context      the context
     * @param columnCount  a number of columns
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * If the width of the specified RecyclerView is 0, creates a {@link SpanCountUpdater},
     * adds the updater as a {@link android.view.ViewTreeObserver.OnGlobalLayoutListener}
     * on the RecyclerView's ViewTreeObserver, and returns the default column count without
     * calculating the span. Otherwise, returns the span count whose column width is
     * closest to the target column width.
     *
     * @param spanCount the default column count
     * @return the optimal column count
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // We don't know the width of the RecyclerView as it hasn't been layed out
        // yet. We'll hook up a callback for when it's drawn.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayHelper.usesAdaptiveColumns(context)) {
            // Compare the current and "next" span counts in order to find the optimal span
            // near the minimum.
            int recyclerViewWidth = recyclerView.getWidth();
            // spanCount must be above 0, or the division below throws. The result is never below
            // spanCount and at most spanCount + 8.
            int minSpan = spanCount;
            // Example: reference width 1080 and spanCount 2 give a target of 540. A 2000 px view
            // then gives diffs of 460, 126 and 40 for 2, 3 and 4 spans. At 5 spans the diff is
            // 140, which is above 40, so the loop stops and returns 4.
            int maxSpan = spanCount + 9;
            int targetColWidth = DisplayHelper.getReferenceWidth(context) / minSpan;
            int minDiff = Integer.MAX_VALUE;
            int optimalSpan = minSpan;
            int lastDiff = Integer.MAX_VALUE;
            for (int curSpan = minSpan; curSpan < maxSpan; curSpan++) {
                // Dividing the RecyclerView width by curSpan gives the width of one column.
                int colWidthForSpan = recyclerViewWidth / curSpan;
                int diff = Math.abs(colWidthForSpan - targetColWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    optimalSpan = curSpan;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return optimalSpan;
        }
        return spanCount;

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The search starts from the constructor's count, not from the span last stored by
        // setSpanCount, so the count does not grow on each attach.
        int spanCount = calculateSpanCount(this.columnCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The {@link RecyclerView} for which the column count should be set on
         * the {@link LayoutManager}.
         */
        private RecyclerView recyclerView;

        /**
         * Creates a SpanCountUpdater for the specified RecyclerView.
         *
         * @param recyclerView a RecyclerView
         */
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes this as an OnGlobalLayoutListener and sets the RecyclerView
         * LayoutManager's GridLayoutManager's span count.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes the listener as ViewTreeObserver's are only good for
            // a single use.
            // removeOnGlobalLayoutListener exists only from API 16; older versions have only the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    ((GridLayoutManager) this.recyclerView.getLayoutManager());
            int spanCount = calculateSpanCount(ColumnGridLayoutManager.this.columnCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}

package com.evrazo.arafat.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager for RecyclerViews that adjusts its number of columns to the width of the
 * RecyclerView, so that each column comes as close as possible to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count and is kept in step by the setSpanCount() override.
     */
    protected int spanCount;

    /**
     * The number of columns given to the constructor, which each adjustment starts from.
     */
    protected final int givenSpanCount;

    /**
     * Weak so that this manager does not keep the view alive. It starts empty so that get()
     * returns null before attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Constructor. Sets the number of spans initially, but will cause the number of spans to
     * be adjusted dynamically, based on the width of the recyclerview.
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.givenSpanCount = spanCount;
    }

    /**
     * Tries the given number of columns and up to eight more, and picks the one whose column
     * width comes closest to the target width. The given number is kept if the RecyclerView is
     * gone, not laid out yet, or if the adaptive grid is not used.
     *
     * @param spanCount the number of columns to start from
     * @return the number of columns to use
     */
    protected final int computeSpanCount(int spanCount) {
        int updatedSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (null == recyclerView) {
            // If our weak reference has been cleared, don't change the number of columns.
            return updatedSpanCount;
        } else if (0 == recyclerView.getWidth()) {
            // Post a callback to update the number of spans when the view is laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return updatedSpanCount;
        }
        
        Context ctx = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveGridEnabled(ctx)) {
			int recyclerWidth  = recyclerView.getWidth();
			//Target width of each column:
			int threshold = DisplayUtils.getGridTargetWidth(ctx) / spanCount;
	
			// The threshold divides by the given spanCount, so spanCount must be at least 1.
			int minAbsDelta = Integer.MAX_VALUE;
			int minAbsDeltaIndex = spanCount;
			int lastAbsDelta = Integer.MAX_VALUE;

			//a reasonable range to search through:
			int maxRange = 9;

			// Tries spanCount up to spanCount + 8 columns. Example: target 1200 with 3 columns
			// gives a threshold of 400. On a 1080 px view, 3 columns give 360 (delta 40) and 4
			// give 270 (delta 130). The delta has risen, so the search stops at 3.
			for (int spanIndex = spanCount; spanIndex < spanCount + maxRange; spanIndex++) {

				//each item width:
				int itemWidth = recyclerWidth / spanIndex;
				int itemAbsDelta = Math.abs(itemWidth - threshold);

				//find number of spanCount and corresponding item width has the minimum gap with threshold.
				if (itemAbsDelta < minAbsDelta) {
					minAbsDeltaIndex = spanIndex;
					minAbsDelta = itemAbsDelta;
				} else if (itemAbsDelta > lastAbsDelta) {
					//the gap widths are only going to get bigger, so no point in checking for more:
					updatedSpanCount = minAbsDeltaIndex;
					break;
				}
				lastAbsDelta = itemAbsDelta;
			}
			updatedSpanCount = minAbsDeltaIndex;
		}
       
        return updatedSpanCount;
    }

    /**
     * Remembers the RecyclerView and adjusts the number of columns to its width.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(givenSpanCount));
    }

    /**
     * Callback for when the LayoutManager is detached from the RecyclerView; drops the
     * reference to it.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detaching, computeSpanCount() keeps the given count.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;

    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener() exists only from API 16. Removing the listener makes
            // it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //Deprecated since API 16, but the only option below it
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(givenSpanCount));

        }
    }
}

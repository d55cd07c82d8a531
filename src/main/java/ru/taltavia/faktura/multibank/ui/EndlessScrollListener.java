/*
 * Triggers paged loading in a RecyclerView with a linear layout. On each scroll it compares the
 * adapter's item count with the last seen count, and calls onLoadMore with the next page number
 * when the user is within ten items of the end. Subclasses report whether a load is in flight and
 * whether the data is exhausted. saveState and the constructor's Bundle carry the page, the count
 * and the loading flag across recreation.
 */
package ru.taltavia.faktura.multibank.ui;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 10;
    public static final int COUNT_FOR_PAGE = 50;

    private static final String CURRENT_PAGE = "current_page_key";
    private static final String PREVIOUS_COUNT = "previous_count_key";
    private static final String LOADING = "loading_key";

    private LinearLayoutManager linearLayoutManager;
    private int currentPage = STARTING_PAGE_INDEX;
    public int previousTotalItemCount = 0;
    private boolean loading = true;
    public final static int STARTING_PAGE_INDEX = 1;

    /**
     * Without a saved Bundle, paging starts at page 1 with a baseline count of 0 and loading set
     * to true.
     */
    protected EndlessScrollListener(LinearLayoutManager linearLayoutManager, Bundle savedInstanceState) {
        this.linearLayoutManager = linearLayoutManager;
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(CURRENT_PAGE);
            previousTotalItemCount = savedInstanceState.getInt(PREVIOUS_COUNT);
            loading = savedInstanceState.getBoolean(LOADING);
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        int totalItemCount = linearLayoutManager.getItemCount();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

        // A shrinking item count means the list was reset, so paging restarts at page 1 with the
        // new count as the baseline.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = STARTING_PAGE_INDEX;
            this.previousTotalItemCount = totalItemCount;
        }

        // The loading state is read from the subclass on every scroll rather than tracked here.
        loading = isLoading();
        if (loading && (totalItemCount > previousTotalItemCount)) {
            previousTotalItemCount = totalItemCount;
        }

        // Example: with 50 items, 8 visible and the first visible at position 32, 50-8=42 is at
        // most 32+10=42, so page 2 is requested.
        if (!loading && !isDataEnd() &&
                (totalItemCount - visibleItemCount) <= (firstVisibleItemPosition + VISIBLE_THRESHOLD)) {
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    public void saveState(Bundle outState) {
        outState.putInt(CURRENT_PAGE, currentPage);
        outState.putInt(PREVIOUS_COUNT, previousTotalItemCount);
        outState.putBoolean(LOADING, loading);
    }

    public abstract void onLoadMore(int page);

    public abstract boolean isLoading();

    public abstract boolean isDataEnd();
}

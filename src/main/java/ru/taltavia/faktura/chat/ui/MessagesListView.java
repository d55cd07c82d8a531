package ru.taltavia.faktura.chat.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Список сообщений чата: новые внизу; при прокрутке к старым запрашивает следующую страницу
 * у {@link MessagesListAdapter.OnLoadMoreListener}.
 */
public class MessagesListView extends RecyclerView {

    /** За сколько сообщений до конца загруженных запрашивать следующую страницу */
    private static final int VISIBLE_THRESHOLD = 5;

    public MessagesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final MessagesListAdapter<?> adapter) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), VERTICAL, true);
        setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            private int currentPage;
            private int previousTotalItemCount;
            private boolean loading = true;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = layoutManager.getItemCount();
                if (totalItemCount < previousTotalItemCount) {
                    // список очищен
                    currentPage = 0;
                    previousTotalItemCount = totalItemCount;
                    loading = totalItemCount == 0;
                }
                if (loading && totalItemCount > previousTotalItemCount) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                }
                MessagesListAdapter.OnLoadMoreListener listener = adapter.getLoadMoreListener();
                if (!loading && listener != null
                        && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
                    currentPage++;
                    loading = true;
                    listener.onLoadMore(currentPage, totalItemCount);
                }
            }
        });
        super.setAdapter(adapter);
    }
}

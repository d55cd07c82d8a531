package ru.taltavia.faktura.chat.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.chat.models.Message;
import ru.taltavia.faktura.chat.utils.ChatDateFormatter;
import ru.taltavia.faktura.chat.utils.ImageLoader;
import ru.taltavia.faktura.chat.utils.LinksBehaviour;

/**
 * Адаптер списка сообщений {@link MessagesListView}: позиция 0 - самое новое сообщение (внизу).
 * Долгое нажатие на сообщение включает режим выбора, в нём нажатие выбирает или снимает выбор.
 */
public class MessagesListAdapter<MESSAGE extends Message>
        extends RecyclerView.Adapter<MessagesListAdapter<MESSAGE>.MessageViewHolder> {

    private static final int VIEW_TYPE_INCOMING = 0;
    private static final int VIEW_TYPE_OUTGOING = 1;

    /** Включён ли режим выбора сообщений (выбрано хотя бы одно) */
    public static boolean isSelectionModeEnabled;

    private final ImageLoader imageLoader;
    private final List<Wrapper<MESSAGE>> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinksBehaviour linksBehaviour;
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private long timeDifference;
    private int selectedCount;

    /**
     * @param imageLoader загрузчик аватаров входящих сообщений; null - без аватаров
     */
    public MessagesListAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        isSelectionModeEnabled = false;
    }

    public void setLinksBehaviour(LinksBehaviour linksBehaviour) {
        this.linksBehaviour = linksBehaviour;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    OnLoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }

    /**
     * Запоминает разницу между часами сервера и устройства
     *
     * @param serverDate текущая дата сервера в его формате
     */
    public void defineTimeDifference(String serverDate) {
        Date date = ChatDateFormatter.parse(serverDate);
        timeDifference = date == null ? 0 : date.getTime() - System.currentTimeMillis();
    }

    public long getTimeDifference() {
        return timeDifference;
    }

    /**
     * Добавляет новое сообщение вниз списка
     *
     * @param scroll прокрутить список к нему
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, new Wrapper<>(message));
        notifyItemInserted(0);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Добавляет новые сообщения (от старых к новым) вниз списка и прокручивает к ним
     */
    public void addToStart(List<MESSAGE> messages) {
        if (messages != null) {
            for (MESSAGE message : messages) {
                addToStart(message, true);
            }
        }
    }

    /**
     * Добавляет более старые сообщения вверх списка
     *
     * @param reverse сообщения идут от старых к новым
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (reverse) {
            Collections.reverse(messages);
        }
        int oldSize = items.size();
        for (MESSAGE message : messages) {
            items.add(new Wrapper<>(message));
        }
        notifyItemRangeInserted(oldSize, messages.size());
    }

    /**
     * @return самое старое загруженное сообщение или null
     */
    public MESSAGE getLastMessage() {
        return items.isEmpty() ? null : items.get(items.size() - 1).message;
    }

    public void clearAllMesage() {
        items.clear();
        selectedCount = 0;
        updateSelectionMode();
        notifyDataSetChanged();
    }

    public void unselectAllItems() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                items.get(i).selected = false;
                notifyItemChanged(i);
            }
        }
        selectedCount = 0;
        updateSelectionMode();
    }

    /**
     * Копирует в буфер обмена текст выбранных сообщений, от старых к новым
     *
     * @param deselectAfter снять выбор после копирования
     */
    public void copySelectedMessagesText(Context context, boolean deselectAfter) {
        List<String> texts = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).selected) {
                texts.add(items.get(i).message.getText());
            }
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("messages", TextUtils.join("\n\n", texts)));
        }
        if (deselectAfter) {
            unselectAllItems();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).message.isIncoming() ? VIEW_TYPE_INCOMING : VIEW_TYPE_OUTGOING;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_INCOMING
                ? R.layout.chatui_item_incoming_message
                : R.layout.chatui_item_outcoming_message;
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Wrapper<MESSAGE> item = items.get(position);
        holder.itemView.setSelected(item.selected);
        holder.text.setText(linkify(item.message.getText()));
        holder.time.setText(ChatDateFormatter.formatMessageTime(item.message.getDate()));
        if (holder.avatar != null) {
            String avatar = item.message.getAvatar();
            boolean hasAvatar = imageLoader != null && !TextUtils.isEmpty(avatar);
            holder.avatar.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
            if (hasAvatar) {
                imageLoader.loadImage(avatar, holder.avatar);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ссылки в тексте; нажатие сначала передаётся {@link LinksBehaviour}, в режиме выбора игнорируется
     */
    private CharSequence linkify(String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    if (!isSelectionModeEnabled
                            && (linksBehaviour == null || !linksBehaviour.openUrl(getURL()))) {
                        super.onClick(widget);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private void onItemClick(int position) {
        if (isSelectionModeEnabled && position != RecyclerView.NO_POSITION) {
            toggleSelection(position);
        }
    }

    private void onItemLongClick(int position) {
        if (!isSelectionModeEnabled && position != RecyclerView.NO_POSITION) {
            toggleSelection(position);
        }
    }

    private void toggleSelection(int position) {
        Wrapper<MESSAGE> item = items.get(position);
        item.selected = !item.selected;
        selectedCount += item.selected ? 1 : -1;
        notifyItemChanged(position);
        updateSelectionMode();
    }

    private void updateSelectionMode() {
        isSelectionModeEnabled = selectedCount > 0;
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        final TextView text;
        final TextView time;
        final ImageView avatar;

        MessageViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.chatui_message_text);
            time = itemView.findViewById(R.id.chatui_message_time);
            avatar = itemView.findViewById(R.id.chatui_message_avatar);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            text.setOnClickListener(this);
            text.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            onItemLongClick(getAdapterPosition());
            return true;
        }
    }

    private static class Wrapper<MESSAGE> {
        final MESSAGE message;
        boolean selected;

        Wrapper(MESSAGE message) {
            this.message = message;
        }
    }

    /**
     * Подгрузка более старых сообщений при прокрутке вверх
     */
    public interface OnLoadMoreListener {

        void onLoadMore(int page, int totalItemsCount);
    }

    public interface SelectionListener {

        /**
         * Изменился набор выбранных сообщений или {@link #isSelectionModeEnabled}
         */
        void onSelectionChanged();
    }
}

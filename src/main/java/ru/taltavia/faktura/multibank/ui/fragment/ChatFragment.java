/*
 * Runs a chat screen over a websocket. onViewCreated calls checkWebSocket, which builds the
 * socket, attaches a ChatAdapter that routes socket callbacks back into this fragment, and
 * connects asynchronously. After the connection opens, a new-chat request goes out. The CHAT reply
 * stores the chat id and the server time offset and asks for history. HISTORY replies append older
 * messages and INCOMING replies prepend new ones. When the socket fails or closes, the field is
 * set to null so the next check builds a fresh socket. Unsent draft text is kept in shared
 * preferences between pause and resume.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import ru.taltavia.faktura.chat.client.WebSocket;
import ru.taltavia.faktura.chat.client.WebSocketException;
import ru.taltavia.faktura.chat.client.WebSocketFrame;
import ru.taltavia.faktura.chat.models.Message;
import ru.taltavia.faktura.chat.ui.MessageInputView;
import ru.taltavia.faktura.chat.ui.MessagesListAdapter;
import ru.taltavia.faktura.chat.ui.MessagesListView;
import ru.taltavia.faktura.chat.utils.LinksBehaviour;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.chat.ChatAdapter;
import ru.taltavia.faktura.multibank.api.chat.ChatRequest;
import ru.taltavia.faktura.multibank.api.chat.ChatWebSocket;
import ru.taltavia.faktura.multibank.api.chat.ChatWebSocketHandler;
import ru.taltavia.faktura.multibank.api.fcm.MyFcmListenerService;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.DeepLinkUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ViewResizeUtils;

public class ChatFragment extends BaseFragment implements BackInterface,
        MessageInputView.InputListener,
        MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener,
        ChatAdapter.Delegate,
        LinksBehaviour {

    public static final String TAG_CHAT_TEST = "tag test chat";
    private ViewState viewState;
    /**
     * Null until checkWebSocket creates it. It is set back to null on connect error, disconnect
     * and reconnectChat, so a closed socket is never reused.
     */
    private WebSocket webSocket;
    /**
     * Null until the first CHAT reply. It is kept across reconnects, so onConnected asks for the
     * previous chat id again.
     */
    private String chatId;
    private MessagesListAdapter<Message> messagesAdapter;
    private MessageInputView input;
    /**
     * The close menu item is shown only while this is non-null; hideBots hides the view and clears
     * it.
     */
    private View bots;
    private ViewResizeUtils viewResize;
    /**
     * The saved text and this flag are separate keys because an empty draft leaves the old text
     * stored and only clears the flag.
     */
    private final String SAVED_TEXT = "ChatFragment_saved_text";
    private final String IS_TEXT_SAVED = "ChatFragment_is_text_saved";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        viewState = new ViewState(v, bundle, true);
        // The layout may not include a repeat button; when it does, tapping it retries the
        // connection through checkWebSocket.
        if (viewState.getRepeatBtn() != null) {
            viewState.getRepeatBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkWebSocket();
                }
            });
        }
        input = (MessageInputView) v.findViewById(R.id.input);
        input.setInputListener(this);

        MessagesListView messagesList = (MessagesListView) v.findViewById(R.id.messages_list);
        // The adapter is created and stored in the field in one step; later callbacks read it from
        // that field.
        messagesList.setAdapter(messagesAdapter = new MessagesListAdapter<>(null));
        messagesAdapter.setLinksBehaviour(this);
        messagesAdapter.setSelectionListener(this);
        messagesAdapter.setLoadMoreListener(this);

        // The API level and device name go to the Crashlytics log with the chat tag as a prefix.
        String androidVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        FakturaApp.crashlytics.log("tag test chat" + "Android version : " + androidVersion);
        FakturaApp.crashlytics.log("tag test chat" + "Device name : " + getDeviceName());

        viewResize = new ViewResizeUtils();
        // The keyboard listener is reverted in onPause and unregistered in onDestroy.
        viewResize.addKeyboardLisner(getActivity(), messagesList);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkWebSocket(); // the socket's callbacks post to the fragment's view
    }

    /**
     * If the model already starts with the manufacturer, only the model is used. Otherwise both
     * are joined: manufacturer "samsung" and model "SM-G950F" give "Samsung SM-G950F". The match
     * is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Uppercases the first letter after each whitespace run, so "lge nexus 5" becomes "Lge Nexus
     * 5". A digit or symbol does not use up the pending capital. Null or empty input is returned
     * unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // Skips the shared append below, because the uppercased char has already been
                // added.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // getContext is null once the fragment is detached, so the cancel is skipped in that case.
        NotificationManager notificationManager = context == null ? null : (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            // Removes the pending chat notification, since the user is now looking at the chat.
            notificationManager.cancel(MyFcmListenerService.CHAT_NOTIFICATION_ID);
        }

        loadInputText();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the keyboard-driven view adjustment before the fragment leaves the screen.
        viewResize.revertViewPartametr(getActivity());

        saveInputText(input.getInputText());
    }

    private void saveInputText(String text) {
        if (!text.isEmpty())
            FakturaApp.getPrefs().edit().putString(SAVED_TEXT, text).apply();

        FakturaApp.getPrefs().edit().putBoolean(IS_TEXT_SAVED, !text.isEmpty()).apply();
    }

    private void loadInputText() {
        // Restores the draft only into an empty input, so text the user has already typed is not
        // overwritten.
        if (FakturaApp.getPrefs().getBoolean(IS_TEXT_SAVED, false) && input.getInputText().isEmpty())
            input.setInputText(FakturaApp.getPrefs().getString(SAVED_TEXT, ""));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null)
            webSocket.disconnect();

        viewResize.unregisterKeyboardLisner();
    }

    protected void checkWebSocket() {
        // Creates the socket lazily. If creation returns null, the chat_error empty state is shown
        // and no connect is attempted.
        if (webSocket == null) {
            webSocket = ChatWebSocket.createWebSocket();
            if (webSocket == null)
                viewState.setEmptyShow(R.string.chat_error);
            else
                webSocket.addListener(new ChatAdapter(this));
        }

        // canConnect lets a retry tap on an already connecting or open socket do nothing;
        // otherwise the progress view is shown until a reply or an error arrives.
        if (webSocket != null && webSocket.canConnect()) {
            viewState.setProgressShowImmediately();
            webSocket.connectAsynchronously();
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        // The first request after opening. The answer comes back as a CHAT message in
        // onTextMessage.
        websocket.sendText(ChatRequest.newChat(chatId).toString());
        Session.updateLastUpdateSessionTime();
    }

    @Override
    public void onTextMessage(WebSocket websocket, final String text) {
        final ChatWebSocketHandler data = new ChatWebSocketHandler(text);
        final ChatRequest.Type type = data.getType();
        // Unrecognised message types parse to null and are ignored.
        if (type != null) switch (type) {
            case CHAT:
                // A failed CHAT or HISTORY reply closes the socket instead of updating the list.
                if (data.hasError()) {
                    websocket.disconnect();
                    return;
                }

                chatId = data.getChatId();
                // The offset is stored in the adapter and later passed to incoming and outgoing
                // messages so their times line up with the server clock.
                messagesAdapter.defineTimeDifference(data.getServerDate());

                // Requests the first history page. With an empty list, getLastMessage gives null,
                // so no cursor id is sent.
                onLoadMore(0, 0);

                break;
            case HISTORY:
                if (data.hasError()) {
                    websocket.disconnect();
                    return;
                }
                // History holds older messages and goes to the end; live messages go to the start.
                messagesAdapter.addToEnd(data.getMessages(false, 0), true);
                viewState.setContentShow();
                break;
            case INCOMING:
                if (!data.hasError()) {
                    // Incoming messages that carry an error are dropped without any UI change.
                    messagesAdapter.addToStart(data.getMessages(true, messagesAdapter.getTimeDifference()));

                    // A local notification is shown only when the app is in the background.
                    if (!FakturaApp.isApplicationInForeground()) {
                        MyFcmListenerService.showChatMessage(getContext());
                    }
                }
                break;
        }
    }

    @Override
    public void reconnectChat() {
        // The field is cleared so checkWebSocket builds a new socket, and the list is emptied so
        // the reloaded history does not duplicate messages.
        webSocket = null;
        messagesAdapter.clearAllMesage();
        checkWebSocket();
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException cause) {
        viewState.setErrorShow(R.string.error_no_network);
        // Setting the field to null lets the repeat button create a new socket on the next try.
        webSocket = null;
    }

    @Override
    public void onDisconnected(WebSocket websocket,
                               WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame,
                               boolean closedByServer) {
        viewState.setErrorShow(R.string.error_no_network);
        webSocket = null;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // Does nothing when the socket is not open. The id of the last, oldest message is the
        // cursor for the next older page.
        if (webSocket != null && webSocket.isOpen()) {
            Message lastMessage = messagesAdapter.getLastMessage();
            webSocket.sendText(ChatRequest.getHistory(chatId,
                    null,
                    lastMessage == null ? null : lastMessage.getId()).toString());
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // Returns false without adding anything when the socket is not open, so the result reports
        // whether the text was sent.
        if (webSocket != null && webSocket.isOpen()) {
            Message message = Message.outgoung(input.toString(),
                    messagesAdapter.getTimeDifference());
            // The message is shown in the list before it is sent over the socket.
            messagesAdapter.addToStart(message, true);

            webSocket.sendText(ChatRequest.sendMessage(chatId, message).toString());
            return true;
        }
        return false;
    }

    @Override
    public boolean openUrl(String url) {
        FragmentActivity activity = getActivity();
        // Only links accepted by DeepLinkUtils, and only inside MainActivity, are handled in the
        // app; returning false leaves every other URL to the default handling.
        if (DeepLinkUtils.isFakturaLink(activity, url) && activity instanceof MainActivity) {
            ((MainActivity) activity).doAction(DeepLinkUtils.getIntent(url));
            return true;
        }
        return false;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.chat);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear menu
        menu.clear();
        // Both menus are inflated into the cleared menu, and onPrepareOptionsMenu then decides
        // which items are visible.
        inflater.inflate(R.menu.chatui_menu_actions, menu);
        inflater.inflate(R.menu.menu_close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        if ((item = menu.findItem(R.id.action_copy)) != null) {
            // isSelectionModeEnabled is a static flag read from the adapter class, not from this
            // instance.
            item.setVisible(MessagesListAdapter.isSelectionModeEnabled);
        }
        if ((item = menu.findItem(R.id.close_btn)) != null) {
            item.setVisible(bots != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_copy:
                messagesAdapter.copySelectedMessagesText(getContext(), true);
                // The toast is shown after the copy call returns; the copy result is not checked
                // here.
                UiUtils.showToast(getContext(), R.string.chatui_copied_message, Toast.LENGTH_LONG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSelectionChanged() {
        // Rebuilds the menu so the copy item follows the selection state.
        invalidateOptionsMenu();
    }

    @Override
    public boolean customBackBehaviour() {
        // While messages are selected, Back clears the selection and is consumed; otherwise it
        // falls through to the default behaviour.
        if (MessagesListAdapter.isSelectionModeEnabled) {
            messagesAdapter.unselectAllItems();
            return true;
        }
        return false;
    }

    private void hideBots() {
        // Requires bots to be non-null, because it is dereferenced before being cleared.
        bots.setVisibility(View.GONE);
        bots = null;
        invalidateOptionsMenu();
    }
}

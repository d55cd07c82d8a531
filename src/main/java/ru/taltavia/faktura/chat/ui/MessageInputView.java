package ru.taltavia.faktura.chat.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import ru.taltavia.faktura.R;

/**
 * Поле ввода сообщения с кнопкой отправки. Кнопка доступна, когда введён текст;
 * если {@link InputListener#onSubmit} принял сообщение, поле очищается.
 */
public class MessageInputView extends FrameLayout {

    private final EditText messageInput;
    private InputListener inputListener;

    public MessageInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.chatui_view_message_input, this);
        messageInput = findViewById(R.id.chatui_message_input);
        final View sendButton = findViewById(R.id.chatui_message_send);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputListener != null && inputListener.onSubmit(messageInput.getText())) {
                    messageInput.setText("");
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public String getInputText() {
        return messageInput.getText().toString();
    }

    public void setInputText(String text) {
        messageInput.setText(text);
        messageInput.setSelection(messageInput.length());
    }

    /**
     * Отправка введённого сообщения
     */
    public interface InputListener {

        /**
         * @return true, если сообщение принято к отправке (поле ввода очищается)
         */
        boolean onSubmit(CharSequence input);
    }
}

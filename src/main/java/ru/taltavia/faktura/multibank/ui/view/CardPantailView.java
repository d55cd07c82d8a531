package ru.taltavia.faktura.multibank.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import ru.taltavia.faktura.multibank.R;

/**
 * Ввод последних цифр номера карты (pan tail) под изображением карты:
 * "•••• •••• •••• [0000]".
 */
public class CardPantailView extends LinearLayout {

    private static final int PAN_TAIL_LENGTH = 4;
    private static final String SUPER_STATE_KEY = "super_state";
    private static final String VALUE_KEY = "pan_tail";

    private final ImageView image;
    private final EditText panTail;

    public CardPantailView(Context context) {
        this(context, null);
    }

    public CardPantailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardPantailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView mask = new TextView(context);
        mask.setText("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 ");
        row.addView(mask);
        panTail = new AppCompatEditText(context);
        panTail.setInputType(InputType.TYPE_CLASS_NUMBER);
        panTail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PAN_TAIL_LENGTH)});
        panTail.setEms(PAN_TAIL_LENGTH);
        panTail.setHint("0000");
        row.addView(panTail);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Показывает изображение карты шириной в половину экрана активности.
     */
    public void updateImage(Activity activity) {
        image.setImageResource(R.drawable.card_product_def);
        image.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels / 2;
        image.requestLayout();
    }

    /**
     * Переход с поля ввода по кнопке "Далее" на view с указанным id.
     */
    public void setNextFocus(int nextFocusId) {
        panTail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        panTail.setNextFocusDownId(nextFocusId);
        panTail.setNextFocusForwardId(nextFocusId);
    }

    /**
     * @return текст ошибки или null, если введены все цифры
     */
    public String validate() {
        String value = getValue();
        return value.length() == PAN_TAIL_LENGTH && TextUtils.isDigitsOnly(value) ? null
                : getContext().getString(R.string.card_pantail_error);
    }

    public String getValue() {
        return panTail.getText().toString();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
        state.putString(VALUE_KEY, getValue());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE_KEY));
        panTail.setText(bundle.getString(VALUE_KEY));
    }
}

/*
 * Amount text box for transfers that can show the amount in either the source or the target
 * currency. setCurrencyFromTo fills a two-slot array shared with the spinner's adapter (slot 0 is
 * the source code, slot 1 the target code). It then calls resolveElements, which decides whether
 * the spinner or the fixed target postfix is shown and which currency's rounding applies. Text
 * edits and spinner choices both notify the inherited callable so the owner can recalculate, and
 * the class answers the Courses.CoursesSumView queries about direction, currency pair and
 * exchange.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.ConversionInOutPair;
import ru.taltavia.faktura.multibank.model.Courses;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class TransferTextboxControl extends TextboxControl implements Courses.CoursesSumView {
    private Spinner spinner;
    /**
     * Holds the two display codes. The adapter is built over this same array, so later writes to
     * its slots show once the adapter is notified.
     */
    private String[] objects;
    private ImageView imageBonus;
    private Currency from;
    private Currency to;
    /**
     * Bank id carried into the pair returned by getPair.
     */
    private long fromBankId;

    public TransferTextboxControl(Context context) {
        super(context);
    }

    public TransferTextboxControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void findViews() {
        super.findViews();
        imageBonus = findViewById(R.id.bonus_image);
        objects = new String[]{"", ""};
        spinner = findViewById(R.id.transfer_spinner);
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, objects));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection changes are ignored until both currencies are set. Position 0 rounds
                // to the source currency and position 1 to the target: if the source rounds to 2
                // decimals and the target to 0, choosing position 1 sets 0.
                if (from != null && to != null) {
                    int round = position == 0 ? from.getRoundDecimals() : to.getRoundDecimals();
                    setRoundDecimals(round);
                    if (callable != null) {
                        callable.methodToPass();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.form_transfer_control;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // While updating is set, neither the base text handling nor the callback runs.
        if (updating) {
            return;
        }
        super.afterTextChanged(editable);
        if (callable != null) {
            callable.methodToPass();
        }
    }

    //валюта, выбранная в спиннере
    public String getSelectedCurrencyCode() {
        // Indexes the array directly, so it needs a selected position of 0 or 1.
        return objects[spinner.getSelectedItemPosition()];
    }

    @Override
    public boolean isThisWriteOff() {
        // Position 0, or -1 when nothing is selected, means the amount is entered in the source
        // currency.
        return spinner.getSelectedItemPosition() < 1;
    }

    public void selectCurrencyTo() {
        spinner.setSelection(1);
    }

    public void setCurrencyFromTo(long bankId, Currency from, Currency to, boolean isReverse) {
        fromBankId = bankId;
        // from and to must be non-null because their codes are read here. Both slots and both
        // currencies are set before resolveElements, which reads them.
        objects[0] = from.getDisplayCode();
        this.from = from;
        postfix.setCode(to);
        objects[1] = to.getDisplayCode();
        this.to = to;
        resolveElements(isReverse);
    }

    public void setCurrencyFromTo(long bankId, Currency from, Currency to, boolean isReverse, boolean saveSpace) {
        setCurrencyFromTo(bankId, from, to, isReverse);
        if (saveSpace) {
            // Hides both currency indicators even when resolveElements has just shown one.
            spinner.setVisibility(GONE);
            postfix.setVisibility(GONE);
        }
    }

    @Override
    public ConversionInOutPair getPair() {
        return new ConversionInOutPair(fromBankId, from, to);
    }

    @Override
    public boolean isCurrencyExchange() {
        // Equal currencies, or a missing source, mean no conversion.
        return from != null && !from.equals(to);
    }

    private void resolveElements(boolean isReverse) {
        if (!TextUtils.isEmpty(objects[0]) && !TextUtils.isEmpty(objects[1])) {
            // Reverse or same-currency transfers show the target code as a postfix and round to
            // the target. Otherwise the spinner offers both codes, and rounding follows its
            // current position.
            if (isReverse || !isCurrencyExchange()) {
                spinner.setVisibility(GONE);
                postfix.setVisibility(VISIBLE);
                setRoundDecimals(to.getRoundDecimals());
            } else {
                spinner.setVisibility(VISIBLE);
                postfix.setVisibility(GONE);
                ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
                setRoundDecimals((spinner.getSelectedItemPosition() == 0 ? from : to).getRoundDecimals());
            }
        } else {
            // With either code empty, no currency indicator is shown.
            spinner.setVisibility(GONE);
            postfix.setVisibility(GONE);
        }
    }

    public void setBonusImage(Long bonusId) {
        LoyaltySettings settings = null;
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        if (bankSettings != null) {
            settings = bankSettings.getLoyaltySettingsById(bonusId);
        }
        // The image is shown only when loyalty settings exist for bonusId. Otherwise its
        // visibility is left as it was.
        if (settings != null) {
            imageBonus.setVisibility(View.VISIBLE);
            int color = settings.getActiveColor(getContext());
            // SRC_IN tints the icon with the active loyalty color while keeping only the icon's
            // shape.
            imageBonus.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ImageWorker.loadLoyaltyIcon(null, settings.getListIcon(), imageBonus);
        }
    }
}

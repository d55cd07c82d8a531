/*
 * Builds a column of summary blocks inside an inflated container, one block per TotalsInfo. Each
 * block shows a title, a main sum, extra sum rows, a date line and bonus amounts. Whether a
 * block's details show is keyed by product type and kept in app preferences. The hide button
 * toggles it, saves it and sends the local broadcast "up_v_totals". Each block's Holder is stored
 * under the tag R.id.tag_req_key, which links the block to its state for onClick,
 * checkVisibilityBlocks and rotateArrow. One ImageWorker is passed through each setInfo call, so
 * bonus icons in all blocks share it.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BonusTotal;
import ru.taltavia.faktura.multibank.model.MainPageInfo;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.model.TotalAmount;
import ru.taltavia.faktura.multibank.model.TotalsInfo;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Контент для блока сумм.
 */
public class TotalBlocksView extends LinearLayout implements View.OnClickListener {
    /**
     * There is one preference key per type, so all blocks of the same type share one visibility
     * flag.
     */
    private static final String IS_VISIBLE_AC = "v_ac";//флаги видимости суммарной информации
    private static final String IS_VISIBLE_DP = "v_dp";
    private static final String IS_VISIBLE_LN = "v_ln";
    /**
     * The inner container that holds the blocks; addView, clearBlocks and getContentChild act on
     * it rather than on this layout's own children.
     */
    private final ViewGroup content;
    /**
     * Starts null and is replaced by whatever setInfo returns, then passed into the next block.
     */
    private ImageWorker loyaltyImageWorker;

    public TotalBlocksView(Context context) {
        this(context, null);
    }

    public TotalBlocksView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TotalBlocksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.main_blocks_view, this);
        content = (ViewGroup) findViewById(R.id.blocks_view);
    }

    public static View getTotalView(LayoutInflater inflater, TotalAmount total, ViewGroup vg) {
        // Inflated with attachToRoot false; the caller adds the view.
        SumTextView v = (SumTextView) inflater.inflate(R.layout.block_sum, vg, false);
        v.setSum(total.getAmount(), total.getCurrency());
        return v;
    }

    public void clearBlocks() {
        content.removeAllViews();
    }

    /**
     * Only this one-argument overload is redirected into content.
     */
    public void addView(View v) {
        content.addView(v);
    }

    public int getContentChild() {
        return content.getChildCount();
    }

    /**
     * LOANS and DEPOSITS each have their own key, and every other type uses the accounts key.
     */
    private static String getVisibleInfoTag(TotalsInfo totalsInfo) {
        switch (totalsInfo.getType()) {
            case LOANS: return IS_VISIBLE_LN;
            case DEPOSITS: return IS_VISIBLE_DP;
            default: return IS_VISIBLE_AC;
        }
    }

    /**
     * @param mainPageInfo   инфа для заполнения
     * @param onClickListener листнер нажатия на блок
     */
    public void addMainPageView(MainPageInfo mainPageInfo, OnClickListener onClickListener) {
        // A null info or a null totals list gives zero blocks.
        int totalsCount = mainPageInfo == null || mainPageInfo.getTotals() == null ? 0 : mainPageInfo.getTotals().size();
        for (int i = 0; i < totalsCount; i++) {
            View mainBlock = addTotalsView(mainPageInfo.getTotals().get(i));
            // Empty blocks return null and get no listener.
            if (mainBlock != null) {
                mainBlock.setOnClickListener(onClickListener);
            }
        }
    }

    public View addTotalsView(TotalsInfo info) {
        if (info == null) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated with content as the parent for layout parameters, but not attached to it.
        View commonView = inflater.inflate(R.layout.block_product, content, false);
        // Passing this makes the hide button's clicks go to onClick.
        Holder holder = new Holder(commonView, this);
        loyaltyImageWorker = holder.setInfo(info, inflater, loyaltyImageWorker);
        // empty is cleared only by totals, date text or a non-null bonus list.
        if (holder.isEmpty()) {
            return null;//пустой блок не добавляем
        }
        // Defaults to true, so a block shows its details unless false was stored for its type.
        holder.setVisible(FakturaApp.getPrefs().getBoolean(holder.getVisibleTag(), true));
        commonView.setTag(R.id.tag_position, info);
        commonView.setTag(R.id.tag_req_key, holder);
        addView(commonView);//добавление продуктов
        return commonView;
    }

    /**
     * Re-reads each block's flag from preferences, so changes made elsewhere show up here.
     */
    public void checkVisibilityBlocks() {
        for (int i = 0; i < content.getChildCount(); i++) {
            View blockView = content.getChildAt(i);
            Holder holder = (Holder) UiUtils.getTagByView(blockView, R.id.tag_req_key);
            if (holder != null) {
                holder.setVisible(FakturaApp.getPrefs().getBoolean(holder.getVisibleTag(), true));
            }
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Toggles and saves the flag only if a holder is found. Relayout and the broadcast happen
        // in either case.
        Holder holder = (Holder) UiUtils.getTagByView(v, R.id.tag_req_key);
        if (holder != null) {
            holder.setVisible(!holder.isVisible());
            FakturaApp.getPrefs().edit().putBoolean(holder.getVisibleTag(), holder.isVisible()).apply();
        }
        requestLayout();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("up_v_totals"));//информируем о смене флагов видимости блоков
    }


    /**
     * Крутиться в разные стороны.
     *
     * @param v   вью блока
     * @param max опускаем стрелочку
     */
    public void rotateArrow(View v, boolean max) {
        Holder holder = (Holder) UiUtils.getTagByView(v, R.id.tag_req_key);
        if (holder != null) {
            if (max && holder.arrowBtn.getRotation() == 0) {
                return;
            }
            AnimUtils.rotate(holder.arrowBtn, !max);
        }
    }

    public void rotateArrow(View v, float progress) {
        Holder holder = (Holder) UiUtils.getTagByView(v, R.id.tag_req_key);
        if (holder != null) {
            // progress is applied directly as the rotation in degrees.
            holder.arrowBtn.setRotation(progress);
        }
    }

    protected static class Holder {
        View itemView;
        TextView titleView;
        TextView titleDescription;
        /**
         * True only for the ACCOUNTS type; setVisible uses it only when isTKB is true.
         */
        boolean visibleTitleDescription;
        TextView dateView;
        SumTextView mainSumView;
        ViewGroup autoViewGroup;
        ImageView hideBtn;
        ImageView arrowBtn;
        boolean visible;
        /**
         * Starts true, and setInfo sets it to false once any content is added.
         */
        boolean empty = true;

        Holder(View commonView, OnClickListener onClickListener) {
            itemView = commonView;
            titleView = (TextView) commonView.findViewById(R.id.title);
            titleDescription = (TextView) commonView.findViewById(R.id.title_description);
            dateView = (TextView) commonView.findViewById(R.id.date);
            mainSumView = (SumTextView) commonView.findViewById(R.id.main_sum);
            autoViewGroup = (ViewGroup) commonView.findViewById(R.id.other_sum);

            hideBtn = (ImageView) commonView.findViewById(R.id.hide_btn);
            hideBtn.setOnClickListener(onClickListener);
            arrowBtn = (ImageView) commonView.findViewById(R.id.arrow);
        }

        boolean isEmpty() {
            return empty;
        }

        boolean isVisible() {
            return visible;
        }

        String getVisibleTag() {
            return (String) hideBtn.getTag(R.id.tag_row);
        }

        /**
         * Each detail shows only when the block is visible and the detail has content; for
         * example, an empty main sum stays hidden even when visible is true.
         */
        void setVisible(boolean v) {
            visible = v;
            hideBtn.setImageResource(visible ? R.drawable.ic_product_hide : R.drawable.ic_product_show);
            mainSumView.setVisibility(visible && mainSumView.getText().length() > 0 ? View.VISIBLE : View.GONE);
            // The title description is only managed here when isTKB is true; otherwise it is left
            // as it is.
            if (FakturaApp.isTKB()) {
                titleDescription.setVisibility(visible && visibleTitleDescription && mainSumView.getText().length() > 0 ? View.VISIBLE : View.GONE);
            }
            dateView.setVisibility(visible && dateView.getText().length() > 0 ? View.VISIBLE : View.GONE);
            autoViewGroup.setVisibility(visible && autoViewGroup.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * The first amount goes into the main sum and the rest become rows in autoViewGroup; three
         * totals give the main sum plus two rows.
         */
        ImageWorker setInfo(TotalsInfo info, LayoutInflater inflater, ImageWorker imageWorker) {
            titleView.setText(info.getTitleId());
            hideBtn.setTag(R.id.tag_row, getVisibleInfoTag(info));
            visibleTitleDescription =  info.getType() == ProductsInfo.TypeMode.ACCOUNTS;
            List<TotalAmount> totalAmounts = info.getTotalsList();
            int totalsCount = totalAmounts == null ? 0 : totalAmounts.size();
            if (totalsCount > 0) {
                empty = false;
                TotalAmount main = totalAmounts.get(0);
                mainSumView.setSum(main.getAmount(), main.getCurrency());
                if (totalsCount > 1) {
                    for (int i = 1; i < totalsCount; i++) {
                        View v = getTotalView(inflater, totalAmounts.get(i), autoViewGroup);
                        autoViewGroup.addView(v);
                    }
                }
            }

            String date = info.getSubText(dateView.getContext());
            if (!TextUtils.isEmpty(date)) {
                empty = false;
                dateView.setText(date);
            }

            List<BonusTotal> bonusTotals = info.getBonusTotals();
            // A non-null list marks the block non-empty even if it is empty or every amount in it
            // is null.
            if (bonusTotals != null) {
                empty = false;
                for (BonusTotal bonus : bonusTotals) {
                    if (bonus.getAmount() == null) {//Количество бонусов
                        //если нет суммы не выводим бонус
                        continue;
                    }
                    View v = inflater.inflate(R.layout.block_bonus_transparent, autoViewGroup, false);
                    ((SumTextView) v.findViewById(R.id.bonus_amount)).setSum(bonus.getAmount(), null);
                    autoViewGroup.addView(v);
                    ImageView bonusView = (ImageView) v.findViewById(R.id.bonus_image);
                    bonusView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    imageWorker = ImageWorker.loadLoyaltyIcon(imageWorker, bonus.getListIcon(), bonusView);
                }
            }
            // The possibly new worker is returned so that the next block reuses it.
            return imageWorker;
        }
    }
}

/*
 * Appends labelled property rows to one vertical LinearLayout: text pairs, titles, sums, bonus
 * blocks, hint entries with tooltips, table rows and file controls. Most adders skip null or empty
 * values and many report whether they added anything. A caller can therefore fill a section
 * without checks and then call checkVisibility to hide it when nothing was added. Several methods
 * inflate straight into the container and read the new view back as its last child. The helper is
 * also the click listener for hint buttons and takes the tooltip text from the clicked view's tag.
 */
package ru.taltavia.faktura.multibank.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.forms.FileControl;
import ru.taltavia.faktura.multibank.ui.view.PropsView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class PropsHelper implements View.OnClickListener {

    /**
     * Container every row is appended to; subclasses use it directly.
     */
    protected LinearLayout layout;
    /**
     * Passed to PropsView by addPropsView and addDetailSum. It is false unless the two-argument
     * constructor sets it, and the inline sum and string rows do not receive it.
     */
    private boolean canCopy;

    public PropsHelper(LinearLayout layout) {
        this.layout = layout;
    }

    public PropsHelper(LinearLayout layout, boolean canCopy) {
        this.layout = layout;
        this.canCopy = canCopy;
    }

    /**
     * Meant to run after rows are added: the container is hidden when it has no children and shown
     * otherwise.
     */
    public void checkVisibility() {
        layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void addView(View view) {
        layout.addView(view);
    }

    public void addSpace() {
        View.inflate(layout.getContext(), R.layout.space, layout);
    }

    public void addPropsView(int keyRes, String value) {
        addPropsView(layout.getContext().getString(keyRes), value, false);
    }

    public void addPropsView(String key, String value) {
        addPropsView(key, value, false);
    }

    /**
     * A null or empty value adds nothing and returns false; the key is passed through as given.
     */
    protected boolean addPropsView(String key, String value, boolean inline) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        new PropsView(layout, inline, canCopy).setValues(key, value);
        return true;
    }

    /**
     * Only null is rejected, so an empty string still adds an empty heading, unlike addPropsName.
     * Inflating with the container as root returns the container, hence the last-child lookup.
     */
    public void addTitle(String title) {
        if (title == null) {
            return;
        }
        ViewGroup view = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_title, layout);
        TextView tvTitle = (TextView) view.getChildAt(layout.getChildCount() - 1);
        tvTitle.setText(title);
    }

    public void addPropsName(int titleRes) {
        addPropsName(layout.getContext().getString(titleRes), false);
    }

    public TextView addPropsName(String title, boolean margin) {
        // Returns null for an empty title, which the styling wrappers below rely on to skip
        // restyling.
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        ViewGroup view = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_name, layout);
        TextView tvTitle = (TextView) view.getChildAt(layout.getChildCount() - 1);
        if (margin) {
            // Margins are changed on the params the inflater already assigned when attaching the
            // row.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
            lp.rightMargin = Metrics.EDGE_MARGIN;
            lp.leftMargin = Metrics.EDGE_MARGIN;
        }
        tvTitle.setText(title);
        return tvTitle;
    }

    public void addMediumPropsName(String title) {
        addMediumPropsName(title, false);
    }

    public void addMediumPropsName(String title, boolean margin) {
        TextView tvTitle = addPropsName(title, margin);
        if (tvTitle != null) {
            UiUtils.setStyleCompat(tvTitle, R.style.PropsTitle_Medium);
        }
    }

    public TextView addLink(String title) {
        TextView tvTitle = addPropsName(title, false);
        if (tvTitle != null) {
            UiUtils.setStyleCompat(tvTitle, R.style.ActiveText_Highlight);
        }
        return tvTitle;
    }

    /**
     * A null sum adds nothing; otherwise the row uses the props_name label layout and the
     * props_sum value layout.
     */
    public void addDetailSum(int textRes, Double sum, Currency currency) {
        if (sum == null) {
            return;
        }
        new PropsView(layout, false, canCopy, R.layout.props_name, R.layout.props_sum)
                .setSum(layout.getContext().getString(textRes), sum, currency);
    }

    /**
     * Adds two children, a name row then a bonus block, each read back as the last child. The sum
     * gets the PropsValue style, the given colour and no currency. The bonus image is returned for
     * the caller to fill; a null sum adds nothing and returns null.
     */
    public ImageView addBonusSum(int textRes, Double sum, int color) {
        if (sum == null) {
            return null;
        }
        ViewGroup view = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_name, layout);
        TextView tvTitle = (TextView) view.getChildAt(layout.getChildCount() - 1);
        tvTitle.setText(textRes);

        view = (ViewGroup) View.inflate(layout.getContext(), R.layout.block_bonus, layout);
        View bonusView = view.getChildAt(layout.getChildCount() - 1);
        SumTextView sumView = (SumTextView) bonusView.findViewById(R.id.bonus_amount);
        UiUtils.setStyleCompat(sumView, R.style.PropsValue);
        sumView.setTextColor(color);
        sumView.setSum(sum, null);

        return (ImageView) bonusView.findViewById(R.id.bonus_image);
    }

    /**
     * Static, so it works on any view holding product_name and contract_number. Only non-empty
     * values are set and made visible, and empty ones leave those views as they are. The contract
     * number is made selectable for copying.
     */
    public static void setHeader(String productName, String contract, View view) {
        if (!TextUtils.isEmpty(productName)) {
            TextView tvProduct = (TextView) view.findViewById(R.id.product_name);
            tvProduct.setText(productName);
            tvProduct.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(contract)) {
            TextView tvContract = (TextView) view.findViewById(R.id.contract_number);
            tvContract.setText(contract);
            tvContract.setVisibility(View.VISIBLE);
            tvContract.setTextIsSelectable(true);
        }
    }

    /**
     * The detail flag picks the row format. The layout argument only resolves the label string,
     * and rows always go to this helper's own container.
     */
    protected void addDoubleProps(int keyRes, Double value, Currency currency, LinearLayout layout, boolean detail) {
        if (detail) {
            addDetailSum(keyRes, value, currency);
        } else {
            addDoubleInline(layout.getContext().getString(keyRes), value, currency);
        }
    }

    /**
     * Null adds nothing and returns false; zero is still shown, since only null is tested.
     */
    protected boolean addDoubleInline(String key, Double value, Currency currency) {
        if (value == null) {
            return false;
        }
        new PropsView(layout, true, R.layout.item_with_sum).setSum(key, value, currency);
        return true;
    }

    protected boolean addStringInline(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        new PropsView(layout, true, R.layout.item_with_sum).setValues(key, value);
        return true;
    }

    /**
     * The list must have an even length, since an odd one makes get(i + 1) throw. The title row is
     * added whenever the list is non-empty. For example, "A", "", "B", "tip" gives two rows: the
     * first with its hint button hidden, the second showing "tip" when tapped.
     */
    public void addInfos(String title, List<String> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        ViewGroup view = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_name, layout);
        TextView tvTitle = (TextView) view.getChildAt(layout.getChildCount() - 1);
        tvTitle.setText(title);

        // infos holds pairs: a text followed by its hint
        for (int i = 0; i < infos.size(); i += 2) {
            view = (ViewGroup) View.inflate(layout.getContext(), R.layout.props_info, layout);
            View infoView = view.getChildAt(layout.getChildCount() - 1);
            ((TextView) infoView.findViewById(R.id.value)).setText(infos.get(i));
            View hintBtn = infoView.findViewById(R.id.hint_btn);
            String hint = infos.get(i + 1);
            if (TextUtils.isEmpty(hint)) {
                hintBtn.setVisibility(View.GONE);
            } else {
                // The tag carries the text onClick shows; it is set only for non-empty hints, so
                // the tag is never null when this listener runs.
                hintBtn.setTag(hint);
                hintBtn.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A new TooltipManager is built on each tap. Tooltip 101 is anchored above the button,
        // appears after 300 ms, closes on an outside touch or after 6000 ms, and is no wider than
        // the container.
        TooltipManager mgr = new TooltipManager(layout.getContext());
        mgr.show(new TooltipManager.Builder(101)
                .anchor(v, TooltipManager.Gravity.TOP)
                .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6 * 1000)
                .showDelay(300)
                .text(v.getTag().toString())
                .maxWidth(layout.getWidth())
                .toggleArrow(true)
                .withStyleId(R.style.ToolTip)
                .build());
    }

    /**
     * Builds one horizontal row. When head is true only the first cell is a header, because head
     * is cleared after it; that cell wraps its content and the others take weight 1 and share the
     * remaining width. For example, three values with head give a wrapped first cell and two cells
     * each taking half of the rest. actionRow switches both styles to Header_Primary, and a
     * non-action header also gets the accent colour. Every cell but the last gets a right margin.
     */
    public void addTableRow(boolean head, List<String> values, boolean actionRow) {
        Context context = layout.getContext();
        LinearLayout rowLayout = UiUtils.getHorizontalLL(context, Metrics.ITEM_INDENT);
        int size = values.size();
        for (int i = 0; i < size; i++) {
            String text = values.get(i);
            final TextView tv = new TextView(context);
            LinearLayout.LayoutParams pms;
            if (head) {
                pms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                UiUtils.setStyleCompat(tv, actionRow ? R.style.Header_Primary : R.style.PrimaryText);
                if (!actionRow) {
                    tv.setTextColor(UiUtils.ACCENT_COLOR);
                }
                head = false;
            } else {
                pms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                UiUtils.setStyleCompat(tv, actionRow ? R.style.Header_Primary : R.style.PropsTitle);
            }
            if (i != size - 1) {
                pms.rightMargin = Metrics.EDGE_MARGIN;
            }
            tv.setText(text);
            rowLayout.addView(tv, pms);
        }
        layout.addView(rowLayout);
        // The row's LayoutParams exist only after addView, so the edge margins are set afterwards.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rowLayout.getLayoutParams();
        lp.rightMargin = Metrics.EDGE_MARGIN;
        lp.leftMargin = Metrics.EDGE_MARGIN;
    }

    /**
     * Adds a FileControl in download mode for the given name, with a top margin, and returns the
     * view from its getBg() to the caller.
     */
    public View addFile(String name) {
        FileControl fc = new FileControl(layout.getContext());
        fc.setDownloadMode(null, name, 0, 0);

        LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pms.topMargin = Metrics.EDGE_MARGIN;
        layout.addView(fc, pms);

        return fc.getBg();
    }
}

/*
 * Builds an expandable list of currency rates, with the display mode chosen once from the first
 * rate's isCb. In CB mode each group header is an empty View, with a divider on the first group
 * only, and each group has one child showing the central-bank rate. Otherwise each header shows
 * the currency code, and there is one child per CourseValue with buy and sale columns. A trailing
 * blank group with a minimum height of Metrics.FAB_SIZE is added after the rates.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.CourseValue;
import ru.taltavia.faktura.multibank.model.CurrencyRate;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.Metrics;

public class CoursesAdapter extends BaseExpandableListAdapter {
    private static final int CB_RATE_TITLE = 0;
    private static final int RATE_TITLE = 1;
    private static final int EMPTY_TITLE = 2;

    private LayoutInflater inflater;

    private List<CurrencyRate> rates;

    private boolean isCbRate;

    /**
     * Set to true in the constructor and not changed elsewhere, so the trailing blank group is
     * always added.
     */
    private boolean addEmptyRowInEnd;

    public CoursesAdapter(Context context, List<CurrencyRate> rates) {
        // Without a context, both inflater and rates are null, so the group count is 0 and nothing
        // is ever inflated.
        this.inflater = context == null ? null : LayoutInflater.from(context);
        this.rates = this.inflater == null ? null : rates;
        // The mode is decided only from element 0, and the whole list is drawn in that mode. A
        // null or empty list means non-CB mode.
        this.isCbRate = rates != null && !rates.isEmpty() && rates.get(0).isCb();
        addEmptyRowInEnd = true;
    }

    @Override
    public int getGroupCount() {
        // With 4 rates there are 5 groups, and index 4 is the blank trailing group.
        return rates == null ? 0 : rates.size() + (addEmptyRowInEnd ? 1 : 0);
    }

    @Override
    public int getGroupTypeCount() {
        // Three group types, so header, empty and blank views are recycled only as their own kind.
        return 3;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // A null group can only be the trailing position, which makes it EMPTY_TITLE.
        return getGroup(groupPosition) == null ? EMPTY_TITLE : isCbRate ? CB_RATE_TITLE : RATE_TITLE;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        CurrencyRate rate = getGroup(groupPosition);
        // CB mode always has one child, whatever the rate's values. The trailing group has none.
        return rate == null ? 0 : isCbRate ? 1 : rate.getValues().size();
    }

    @Override
    public CurrencyRate getGroup(int groupPosition) {
        // Any position at or past rates.size() returns null; that is how the trailing group is
        // detected.
        return rates != null && groupPosition < rates.size() ? rates.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // In CB mode the child is the rate's CB value and childPosition is ignored.
        return rates == null ? null : isCbRate ? rates.get(groupPosition).getCb() : rates.get(groupPosition).getValues().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        switch (getGroupType(groupPosition)) {
            case RATE_TITLE:
                HeaderItem holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.header_for_courses, parent, false);
                    holder = new HeaderItem(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderItem) convertView.getTag();
                }
                CurrencyRate rate = getGroup(groupPosition);
                holder.currency.setText(rate.getCode());
                // The top padding is hidden on the first group and shown between later groups.
                holder.topBottom.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
                break;
            case CB_RATE_TITLE:
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                    // The divider is set only when the view is created, and only if it is created
                    // for position 0.
                    convertView.setBackgroundResource(groupPosition == 0 ? R.drawable.divider : 0);
                }
                break;
            default:
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                    convertView.setMinimumHeight(Metrics.FAB_SIZE);
                }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        RateListItem holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_for_courses, parent, false);
            holder = new RateListItem(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RateListItem) convertView.getTag();
        }
        CurrencyRate rate = getGroup(groupPosition);
        // The child binding follows the mode fixed in the constructor.
        if (isCbRate) {
            holder.setCbRate(rate);
        } else {
            holder.setCurrencyRate(rate, rate.getValues().get(childPosition));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }


    protected static class RateListItem {
        TextView rateTitle;

        TextView rateSubtitle;

        SumTextView rateBuy;

        SumTextView rateSale;

        RateListItem(View convertView) {
            rateTitle = (TextView) convertView
                    .findViewById(R.id.left_top);
            rateSubtitle = (TextView) convertView
                    .findViewById(R.id.left_bottom);
            rateBuy = (SumTextView) convertView
                    .findViewById(R.id.buy);
            rateSale = (SumTextView) convertView
                    .findViewById(R.id.sale);
        }

        /**
         * Clears the buy column and shows the CB rate in the sale column, or a dash when it is
         * null. The subtitle is hidden and never restored, which works because the mode never
         * changes for this adapter.
         */
        void setCbRate(CurrencyRate rate) {
            rateTitle.setText(rate.getCode());
            rateSubtitle.setVisibility(View.GONE);
            rateBuy.setText(null);
            if (rate.getCb() == null) {
                rateSale.setText(R.string.dash);
            } else {
                rateSale.setSum(rate.getCb(), rate.getCurrency());
            }
        }

        /**
         * Hides the title and shows the value's hint. A missing buy or sale price is shown as a
         * dash, otherwise as a sum in the rate's currency.
         */
        void setCurrencyRate(CurrencyRate rate, CourseValue value) {
            rateTitle.setVisibility(View.GONE);
            rateSubtitle.setText(value.getHint());
            if (value.getBuy() == null) {
                rateBuy.setText(R.string.dash);
            } else {
                rateBuy.setSum(value.getBuy(), rate.getCurrency());
            }
            if (value.getSale() == null) {
                rateSale.setText(R.string.dash);
            } else {
                rateSale.setSum(value.getSale(), rate.getCurrency());
            }
        }
    }

    protected static class HeaderItem {
        TextView currency;

        View topBottom;

        HeaderItem(View convertView) {
            currency = (TextView) convertView
                    .findViewById(R.id.currency);
            // Used to hide the top padding on the first group.
            topBottom = convertView.findViewById(R.id.top_padding);
        }
    }
}

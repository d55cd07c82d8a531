/*
 * Builds an expandable list of banks, where each bank is a group and its contacts are the
 * children. One trailing group with no bank and no children is added after the banks. A group row
 * is either a plain divider view (type 0) or a header with the bank name (type 1). Child rows show
 * a contact's notes and phone, and a tap sends that phone to ClickListener.onPhoneClick. The
 * inverse flag switches to white header text, a dark header background and a larger medium-weight
 * phone font.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.BankContact;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.ui.view.RobotoTextView;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class ContactsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    /**
     * Converts 20 dp to pixels once, when the class loads. It is applied with COMPLEX_UNIT_PX.
     */
    private static final int INVERSE_PHONE_TEXT_SIZE = Metrics.dpToPx(20);

    public interface ClickListener {
        void onPhoneClick(String phoneNumber);

        Context getContext();
    }

    private ClickListener listener;

    private LayoutInflater inflater;

    private List<BankInfo> banks;

    private boolean inverse;

    public ContactsAdapter(ClickListener listener, List<BankInfo> banks, boolean inverse) {
        // Without a listener or context, every field stays null. getGroupCount then returns 0
        // because banks is null.
        if (listener == null || listener.getContext() == null) {
            return;
        }
        this.inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
        this.banks = banks;
        this.inverse = inverse;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group view types keep recycling apart: a divider view is only reused as a divider,
        // and a header only as a header.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        BankInfo bank = getGroup(groupPosition);
        // Type 1 needs a bank that is not the main branch and has a non-null network. The trailing
        // group returns null here, so it is always type 0.
        return bank != null && !bank.isMainBranch() && bank.getNetwork() != null ? 1 : 0;
    }

    @Override
    public int getGroupCount() {
        if (banks == null || banks.isEmpty()) {
            return 0;
        }
        // With 3 banks there are 4 groups, and index 3 is the trailing group.
        return banks.size() + 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        //add last fake group for top padding
        return groupPosition == banks.size() ? 0 : banks.get(groupPosition).getContacts().size();
    }

    @Override
    public BankInfo getGroup(int groupPosition) {
        //add last fake group for top padding
        return groupPosition == banks.size() ? null : banks.get(groupPosition);
    }

    @Override
    public BankContact getChild(int groupPosition, int childPosition) {
        // The trailing group reports zero children, so it never has a child position to request
        // here.
        return banks.get(groupPosition).getContacts().get(childPosition);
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
        // Ids are plain positions, so they do not stay stable when the data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        switch (getGroupType(groupPosition)) {
            case 0:
                if (convertView == null) {
                    // Created once per recycled type-0 view. The divider background is set only at
                    // creation.
                    convertView = new View(parent.getContext());
                    convertView.setBackgroundResource(R.drawable.divider);//plain divider for groups without a header, including the last fake group
                }
                break;
            case 1:
                HeaderListItem holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_spinner, parent, false);
                    holder = new HeaderListItem(convertView);
                    // The inverse styling is applied only at inflation. Reused headers keep it
                    // through their holder.
                    if (inverse) {
                        holder.name.setTextColor(Color.WHITE);
                        UiUtils.setBackgroundResource(convertView, R.drawable.header_bg_dark);
                    } else {
                        UiUtils.setBackgroundResource(convertView, R.drawable.header_bg);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderListItem) convertView.getTag();
                }
                // getGroup cannot return null here, because type 1 requires a bank.
                holder.name.setText(getGroup(groupPosition).getName());
                break;
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildListItem holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_call, parent, false);
            // The ChildListItem constructor sets itself as the view's tag, so no setTag call is
            // needed here.
            holder = new ChildListItem(convertView, inverse);
        } else {
            holder = (ChildListItem) convertView.getTag();
        }
        BankContact contact = getChild(groupPosition, childPosition);
        holder.description.setText(contact.getNotes());
        holder.phone.setText(contact.getPhone());
        holder.divider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        // The phone is stored under its own tag key, separate from the holder tag, so onClick can
        // read it.
        convertView.setTag(R.id.tag_position, contact.getPhone());
        // The adapter itself handles clicks on every child row.
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; taps go through the row's own click listener instead.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Reads the phone that getChildView stored on the row before the listener was attached.
        listener.onPhoneClick(v.getTag(R.id.tag_position).toString());
    }

    public static class ChildListItem {

        View itemView;

        TextView description;

        RobotoTextView phone;

        View divider;

        public ChildListItem(View convertView, boolean inverse) {
            itemView = convertView;
            description = (TextView) convertView.findViewById(R.id.left_top);
            phone = (RobotoTextView) convertView.findViewById(R.id.left_bottom);
            divider = convertView.findViewById(R.id.divider);
            convertView.setTag(this);
            if (inverse) {
                // Sets the size in pixels, using the value already converted from dp.
                phone.setTextSize(TypedValue.COMPLEX_UNIT_PX, INVERSE_PHONE_TEXT_SIZE);
                phone.setFontFamily(convertView.getContext().getString(R.string.roboto_medium));
            }
        }

        /**
         * Reuses a call row as a chat entry: swaps the logo, hides the divider, shows the chat
         * label instead of a phone, and gives the row a bordered background.
         */
        public void setChatMode() {
            ((ImageView) itemView.findViewById(R.id.logo)).setImageResource(R.drawable.ic_chat);
            divider.setVisibility(View.GONE);
            phone.setText(R.string.chat);
            itemView.setBackgroundResource(R.drawable.selectable_border_bg);
        }

        /**
         * The same as setChatMode, but with the callback icon and label.
         */
        public void setCallBackMode() {
            ((ImageView) itemView.findViewById(R.id.logo)).setImageResource(R.drawable.ic_callback);
            divider.setVisibility(View.GONE);
            phone.setText(R.string.book_callback);
            itemView.setBackgroundResource(R.drawable.selectable_border_bg);
        }

    }

    protected static class HeaderListItem {
        TextView name;

        HeaderListItem(View convertView) {
            name = (TextView) convertView
                    .findViewById(android.R.id.text1);
        }
    }
}

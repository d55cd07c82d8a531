/*
 * Shows two sections of banks, the user's own and the full list, in one RecyclerView with a header
 * row above each non-empty section, and lets a name query narrow both. Both lists come from the
 * fragment arguments. addAllItems restores them whole, and createFiltereList rebuilds them from
 * those arguments, so the adapter always reads the current filterUser and filterAll fields.
 * Tapping a bank row sends its name and BIC to the target fragment and then goes back.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.MapBankInfo;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class MapBankFilterDialog extends FilterDialog {

    private static final String USER_FILTERED_ITEMS_KEY = "user_filtered_items_key";
    private static final String ALL_FILTERED_ITEMS_KEY = "all_filtered_items_key";
    private static final String LAST_SELECTED_ID_KEY = "last_selected_id_key";

    /**
     * These are the lists the adapter currently shows. Either may be null or empty, and an empty
     * one drops its header too.
     */
    private List<MapBankInfo> filterUser, filterAll;

    /**
     * BIC of the highlighted bank. It is assigned only in getSelectedPosition and read by
     * onBindViewHolder, so that method must run before rows bind.
     */
    private String selectedKey;

    public static FilterDialog newInstance(ArrayList<MapBankInfo> userFilteredItems,
            ArrayList<MapBankInfo> allFilteredItems, String title, int messageId, String lastSelectedKey) {
        FilterDialog dialog = new MapBankFilterDialog();
        Bundle bundle = getParams(title, messageId);
        bundle.putString(LAST_SELECTED_ID_KEY, lastSelectedKey);
        bundle.putParcelableArrayList(USER_FILTERED_ITEMS_KEY, userFilteredItems);
        bundle.putParcelableArrayList(ALL_FILTERED_ITEMS_KEY, allFilteredItems);
        dialog.setArguments(bundle);
        return dialog;
    }

    private List<MapBankInfo> getUserItems() {
        return getArguments().getParcelableArrayList(USER_FILTERED_ITEMS_KEY);
    }

    private List<MapBankInfo> getAllItems() {
        return getArguments().getParcelableArrayList(ALL_FILTERED_ITEMS_KEY);
    }

    private String geLastSelectedKey() {
        return getArguments().getString(LAST_SELECTED_ID_KEY);
    }

    @Override
    public void onClick(View v) {
        // Acts only for a target that implements the listener. The tag is the MapBankInfo set in
        // onBindViewHolder, and header rows get no click listener, so the cast holds.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof IFilteredListener) {
            MapBankInfo info = (MapBankInfo) v.getTag();
            ((IFilteredListener) targetFragment).onMapItemClick(info.getName(), info.getBic());
            getActivity().onBackPressed();
        }
    }

    @Override
    protected void addAllItems() {
        filterUser = getUserItems();
        filterAll = getAllItems();
    }

    @Override
    protected void createFiltereList(String query) {
        // Each call filters from the argument lists, not from the previous result, so widening a
        // query brings items back. The match is a case-insensitive substring of the name, and an
        // empty query keeps every item.
        filterUser = new ArrayList<>(getUserItems().size());
        for (MapBankInfo bankInfo : getUserItems()) {
            if (bankInfo.getName().toLowerCase().contains(query.toLowerCase())) {
                filterUser.add(bankInfo);
            }
        }
        filterAll = new ArrayList<>(getAllItems().size());
        for (MapBankInfo bankInfo : getAllItems()) {
            if (bankInfo.getName().toLowerCase().contains(query.toLowerCase())) {
                filterAll.add(bankInfo);
            }
        }
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new MapBankFilterAdapter(getContext());
    }

    @Override
    protected int getSelectedPosition() {
        // A null key becomes empty so that equals can be called on it below.
        selectedKey = geLastSelectedKey();
        if (selectedKey == null) {
            selectedKey = "";
        }
        // Positions mirror the adapter layout. With 2 user banks and 3 others, position 0 is a
        // header, 1 to 2 are user banks, 3 is the second header and 4 to 6 are the others, so a
        // match at filterAll index 1 returns 1 + 3 + 1 = 5.
        if (filterUser != null && !filterUser.isEmpty()) {
            for (int i = 0; i < filterUser.size(); i++) {
                if (selectedKey.equals(filterUser.get(i).getBic())) {
                    return i + 1;
                }
            }
        }
        if (filterAll != null && !filterAll.isEmpty()) {
            for (int i = 0; i < filterAll.size(); i++) {
                if (selectedKey.equals(filterAll.get(i).getBic())) {
                    // user section (header + items) is absent when the user list is empty
                    int userListSize = filterUser != null && !filterUser.isEmpty() ? filterUser.size() + 1 : 0;
                    return i + userListSize + 1;
                }
            }
        }
        // Returns -1 when the BIC is in neither list.
        return -1;
    }

    @Override
    public void onScreenView() {

    }

    public interface IFilteredListener {
        void onMapItemClick(String name, String bic);
    }

    protected static class Holder extends RecyclerView.ViewHolder {
        TextView name;

        /**
         * Header and bank rows use different layouts, so the id of their text view is passed in.
         */
        public Holder(View itemView, int resId) {
            super(itemView);
            name = (TextView) itemView.findViewById(resId);
        }
    }

    protected class MapBankFilterAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        private MapBankFilterAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // Each non-empty section counts its items plus one header. With both lists empty the
            // count is 0.
            int userListSize = filterUser != null && !filterUser.isEmpty() ? filterUser.size() + 1 : 0;
            int allListSize = filterAll != null && !filterAll.isEmpty() ? filterAll.size() + 1 : 0;
            return userListSize + allListSize;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            // Type 1 is a header. Only bank rows get the dialog as their click listener.
            if (itemType == 1) {
                return new Holder(inflater.inflate(R.layout.header_dark, parent, false), R.id.header_name);
            } else {
                View view = inflater.inflate(R.layout.item, parent, false);
                view.setOnClickListener(MapBankFilterDialog.this);
                return new Holder(view, android.R.id.text1);
            }
        }

        protected Object getItem(int position) {
            int userListSize = filterUser != null && !filterUser.isEmpty() ? filterUser.size() + 1 : 0;
            // The first section has its header at 0, then user banks shifted by one. The second
            // header sits right after, then the full list shifted by userListSize + 1. With no
            // user banks, userListSize is 0 and position 0 is the second header.
            if (position < userListSize) {
                if (position == 0) {
                    return getContext().getString(R.string.map_filter_own_title);
                }
                return filterUser.get(position - 1);
            }
            if (position == userListSize) {
                return getContext().getString(R.string.map_filter_other_title);
            }
            return filterAll.get(position - userListSize - 1);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Holder h = (Holder) holder;
            Object item = getItem(position);
            if (getItemViewType(position) != 1) {
                MapBankInfo model = (MapBankInfo) item;
                h.name.setText(model.getName());
                // The row whose BIC equals selectedKey gets the accent color and selected
                // background, and every other row gets the defaults. Both branches are set because
                // holders are reused.
                boolean isSelected = selectedKey.equals(model.getBic());
                h.name.setTextColor(isSelected ? UiUtils.ACCENT_TEXT : UiUtils.PRIMARY_TEXT);
                UiUtils.setBackgroundResource(h.name, isSelected
                        ? R.drawable.selectable_account_bg : R.drawable.selectable_item_bg);
                // onClick reads this tag back.
                h.itemView.setTag(model);
            } else {
                h.name.setText(item.toString());
            }
        }

        @Override
        public int getItemViewType(int position) {
            int userListSize = filterUser != null && !filterUser.isEmpty() ? filterUser.size() + 1 : 0;
            // A header sits at 0 and at userListSize. With no user banks both are 0, so only one
            // header shows.
            return position == 0 || userListSize == position ? 1 : 0;
        }
    }
}

/*
 * Builds and drives the navigation drawer: it inflates the drawer layout, fills the item container
 * from DrawerMenuHelper's item list, and turns taps into fragment switches handed to a Host. Login
 * state is the main shared state. logged() and unLogged() retarget the logout item's fragment,
 * refresh which items DrawerMenuHelper shows, toggle the settings icon, avatar and bank picker,
 * and relabel the login item. The bank list and the item container share one slot, and a tap on
 * the current bank name swaps which is visible. The highlighted item, user name and login flag are
 * saved to a Bundle and restored from it.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.request.RssRequest;
import ru.taltavia.faktura.multibank.api.db.RssDbHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.ui.DrawerMenuItem;
import ru.taltavia.faktura.multibank.ui.adapter.BanksMenuAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.PickAvatarDialog;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

public class DrawerMenuLayout extends RelativeLayout implements
        View.OnClickListener, BanksMenuAdapter.ClickListener,
        BanksHelper.Changed {
    /**
     * Key under which the superclass state is nested inside the Bundle built by
     * onSaveInstanceState.
     */
    public static final String INSTANCE_STATE = "instanceState";
    private static final String USER_KEY = "userNameText";
    private static final String CURRENT_VIEW_KEY = "currentViewKey";
    private static final String LOGGED_KEY = "loggedKey";

    private ImageView avatarView;
    private TextView userView;
    private LinearLayout itemsContainer;
    private ImageView settingsView;
    /**
     * Index in itemsContainer of the highlighted row; -1 means none, and getChildAt(-1) returns
     * null, so the first highlight has no previous row to reset.
     */
    private int currentSelectedPos = -1;

    private Drawable logo;

    private View currentBankView;
    private TextView currentBankNameView;
    private RecyclerView bankListView;

    private TextView rssView;

    /**
     * Set only when the constructing context implements Host; item clicks and the avatar dialog
     * are routed through it.
     */
    private Host host;

    /**
     * Menu entries, where a null entry stands for a divider; below SETTINGS_ORDER each entry has a
     * child at the same index in itemsContainer, so positions such as LOGOUT_ORDER address both
     * alike.
     */
    private ArrayList<DrawerMenuItem> items;

    private boolean logged;
    /**
     * Set by unLogged when it removes a bank list adapter that was present; it is only exposed
     * through the accessor pair for callers to read and reset.
     */
    private boolean needRequestParentLayout;

    /**
     * Constructor to be used when creating DrawerMenuLayout programatically.
     */
    public DrawerMenuLayout(Context context) {
        super(context);
        initializeViews(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a menu is inflated in xml.
     */
    public DrawerMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    /**
     * Initializes the views
     */
    private void initializeViews(final Context context) {
        // Inflating with this as root attaches the drawer layout's views directly under this
        // RelativeLayout, so the findViewById calls below resolve.
        LayoutInflater.from(context).inflate(R.layout.drawer, this);

        // LayoutTransition animates the visibility swaps between the bank list and the menu items;
        // it is only installed from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayoutTransition(new LayoutTransition());
        }

        userView = findViewById(R.id.user);
        avatarView = findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        itemsContainer = findViewById(R.id.menu_items);
        settingsView = findViewById(R.id.settings);
        settingsView.setOnClickListener(this);
        ImageView logoView = findViewById(R.id.logo);
        logo = logoView.getDrawable();

        if (context instanceof Host) {
            this.host = (Host) context;
        }

        if (FakturaApp.isAvtograbank()) {
            userView.setTextColor(getResources().getColor(android.R.color.black));
            settingsView.setColorFilter(getResources().getColor(android.R.color.black));
        }

        currentBankView = findViewById(R.id.current_bank);
        currentBankNameView = findViewById(R.id.current_bank_name);
        currentBankNameView.setOnClickListener(this);
        bankListView = findViewById(R.id.bank_list);
        bankListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each item or divider becomes one child of itemsContainer at the same index; add skips
        // positions from SETTINGS_ORDER on, which are reached through settingsView instead.
        items = DrawerMenuHelper.getItems();
        for (int i = 0; i < items.size(); i++) {
            add(items.get(i), i);
        }
        updateAvatar();
    }

    public boolean isLogged() {
        return logged;
    }

    public boolean isNeedRequestParentLayout() {
        return needRequestParentLayout;
    }

    public void setNeedRequestParentLayout(boolean needRequestParentLayout) {
        this.needRequestParentLayout = needRequestParentLayout;
    }

    /**
     * Called from the bank list adapter: simulating a tap on the bank name hides the list and
     * shows the menu items again, and the app hears about a change only when a different bank was
     * picked.
     */
    @Override
    public void onBankClick(boolean itemChanged) {
        currentBankNameView.callOnClick();
        if (itemChanged)
            FakturaApp.getInstance().onBankChanged();
    }

    /**
     * Uses the same toggle as the bank name to fold the bank list back into the menu items; if the
     * list is already hidden nothing changes.
     */
    public void onClose() {
        if (bankListView.getVisibility() == View.VISIBLE) {
            currentBankNameView.callOnClick();
        }
    }

    public Fragment getFirstPageAfterLogin() {
        return MainPageFragment.newInstance(true);
    }

    public Drawable getLogo() {
        return logo;
    }

    /**
     * Points the logout item at whatever DrawerMenuHelper.getEntryFragment() returns now; both
     * login transitions call this first so a later tap on that item opens the matching screen.
     */
    public void changeEntryFragment() {
        items.get(DrawerMenuHelper.LOGOUT_ORDER).setFragment(DrawerMenuHelper.getEntryFragment());
    }

    /**
     * With isFirst the default page is opened through setSelectedItem, which also calls the host;
     * otherwise only its highlight moves. The bank list is closed before its adapter is dropped,
     * and needRequestParentLayout records whether an adapter was removed.
     */
    public void unLogged(boolean isFirst) {
        logged = false;
        changeEntryFragment();
        userView.setText(null);
        avatarView.setVisibility(GONE);
        settingsView.setVisibility(GONE);
        DrawerMenuHelper.updateItems(itemsContainer, items, logged);

        if (isFirst) {
            setSelectedItem(DrawerMenuHelper.DEFAULT_PAGE_ORDER);
        } else {
            setSelectedColor(DrawerMenuHelper.DEFAULT_PAGE_ORDER);
        }
        onClose();
        needRequestParentLayout = bankListView.getAdapter() != null;
        bankListView.setAdapter(null);
        currentBankView.setVisibility(GONE);
        currentBankNameView.setText(null);

        setLoginItemText(R.string.enter);
    }

    /**
     * The bank picker appears only with more than one head bank: with 2 an adapter is built and
     * the selected bank's name is shown, with 1 or 0 the picker row is hidden.
     */
    public void logged() {
        logged = true;
        changeEntryFragment();
        List banks = BanksHelper.getHeadBankInfos();
        if (banks.size() > 1) {
            bankListView.setAdapter(new BanksMenuAdapter<>(banks, this));
            currentBankView.setVisibility(VISIBLE);
            currentBankNameView.setText(BanksHelper.getSelectedBankName());
        } else {
            currentBankView.setVisibility(GONE);
        }
        setLoginItems();

        setLoginItemText(R.string.exit);
    }

    /**
     * Called through BanksHelper.Changed; refreshes the shown bank name and re-applies the
     * logged-in item set and the default highlight.
     */
    @Override
    public void onBankChanged() {
        currentBankNameView.setText(BanksHelper.getSelectedBankName());
        setLoginItems();
    }

    /**
     * Shared by logged and onBankChanged: shows settings, lets DrawerMenuHelper show or hide items
     * for the logged-in state and highlights the default page, which does nothing if it is already
     * highlighted.
     */
    private void setLoginItems() {
        settingsView.setVisibility(VISIBLE);
        DrawerMenuHelper.updateItems(itemsContainer, items, logged);
        setSelectedColor(DrawerMenuHelper.DEFAULT_PAGE_ORDER);
    }

    /**
     * Showing a name also reveals the avatar; when the is_special_color_text_drawer flag is set,
     * the name, the settings icon and the avatar are all tinted with one color.
     */
    public void setUserName(String userName) {
        userView.setText(userName);
        avatarView.setVisibility(VISIBLE);

        if (getResources().getBoolean(R.bool.is_special_color_text_drawer)) {
            userView.setTextColor(getResources().getColor(R.color.special_color_text_drawer));
            settingsView.setColorFilter(getResources().getColor(R.color.special_color_text_drawer), PorterDuff.Mode.SRC_IN);
            avatarView.setColorFilter(getResources().getColor(R.color.special_color_text_drawer), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the small avatar file from PickAvatarDialog when it exists, decoding it on the calling
     * thread, and the ic_photo placeholder otherwise.
     */
    public void updateAvatar() {
        final File smallFile = PickAvatarDialog.getAvatarSmallFile(getContext());
        if (smallFile.exists()) {
            avatarView.setImageBitmap(BitmapFactory.decodeFile(smallFile.getPath()));
        } else {
            avatarView.setImageResource(R.drawable.ic_photo);
        }
    }

    public String getUserName() {
        return userView.getText().toString();
    }

    /**
     * Inflating with itemsContainer as root returns the container, not the new row, so the row is
     * fetched by pos; this works because rows are added in index order, leaving the newest child
     * at pos. Each row keeps its parts in a ViewHolder tag that setSelectedColor and
     * setLoginItemText read later.
     */
    private void add(DrawerMenuItem item, int pos) {
        if (pos >= DrawerMenuHelper.SETTINGS_ORDER) {
            return;
        }
        if (item == null) {
            inflate(getContext(), R.layout.drawer_divider, itemsContainer);
            return;
        }
        View parent =
                inflate(getContext(), R.layout.drawer_list_item, itemsContainer);
        ViewGroup vg = (ViewGroup) parent;
        View child = vg.getChildAt(pos);
        ViewHolder vh = new ViewHolder();
        vh.selectedMark = child.findViewById(R.id.selected_mark);
        vh.logo = child.findViewById(R.id.drawer_image);
        changeColor(vh.logo, false);
        vh.logo.setImageResource(item.getLogo());
        vh.text = child.findViewById(R.id.drawer_text);
        vh.text.setText(item.getName());

        // Only the RSS row gets a counter, and only when item.isShown(false, null) holds and
        // FakturaApp.isAbsolut() is false; the stored count is shown unless an RSS request is
        // still running.
        if (pos == DrawerMenuHelper.RSS_ORDER && item.isShown(false, null) && !FakturaApp.isAbsolut()) {
            vh.right = child.findViewById(R.id.drawer_right_text);
            rssView = vh.right;
            RssRequest rssRequest = new RssRequest();
            if (!RequestManager.from().isRequestInProgress(rssRequest)) {
                setRssCount(RssDbHelper.getInstance().getCount());
            }
        }

        child.setOnClickListener(this);
        child.setTag(vh);
    }

    /**
     * Relabels the row at LOGOUT_ORDER as enter or exit; it relies on that row carrying the
     * ViewHolder tag set by add.
     */
    private void setLoginItemText(int textId) {
        View view = itemsContainer.getChildAt(DrawerMenuHelper.LOGOUT_ORDER);
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.text.setText(textId);
    }

    /**
     * Reads the shown count back from the label and lowers it by one: "5" becomes 4, and "1"
     * becomes 0, which hides the label. Text that is not an integer is recorded as an exception
     * and treated as 0.
     */
    public void setRssDecrement() {
        if (rssView == null) {
            return;
        }
        String str = rssView.getText().toString();
        try {
            int count = Integer.parseInt(str);
            setRssCount(count - 1);
        } catch (NumberFormatException e) {
            FakturaApp.crashlytics.recordException(e);
            setRssCount(0);
        }
    }

    /**
     * Values below 1 hide the counter, 1 to 99 are shown as digits, and anything above 99, e.g.
     * 150, shows the news_overflow string. Nothing happens when the RSS row has no counter.
     */
    public void setRssCount(int n) {
        if (rssView == null) {
            return;
        }
        if (n < 1) {
            rssView.setVisibility(GONE);
        } else {
            rssView.setVisibility(VISIBLE);
            if (n > 99) {
                rssView.setText(R.string.news_overflow);
            } else {
                rssView.setText(String.valueOf(n));
            }
        }

    }

    /**
     * Moves the highlight: the previous row gets the normal background, text color and icon tint
     * back, then the new row gets the accent colors and the selection mark. Positions without a
     * child, such as -1, are skipped on either side.
     */
    private void setSelectedColor(int position) {
        if (position == currentSelectedPos) {
            return;
        }

        View view = itemsContainer.getChildAt(currentSelectedPos);
        if (view != null) {
            view.setBackgroundResource(R.drawable.drawer_selectable_bg);
            ViewHolder vh = (ViewHolder) view.getTag();
            int color = ContextCompat.getColor(getContext(), R.color.drawer_text_color);
            vh.text.setTextColor(color);
            if (vh.right != null) {
                vh.right.setTextColor(color);
            }
            changeColor(vh.logo, false);
            vh.selectedMark.setVisibility(View.GONE);
        }

        currentSelectedPos = position;

        view = itemsContainer.getChildAt(currentSelectedPos);
        if (view != null) {
            view.setBackgroundResource(R.drawable.drawer_select_bg);
            ViewHolder vh = (ViewHolder) view.getTag();

            int color = ContextCompat.getColor(getContext(), R.color.drawer_accent);
            vh.text.setTextColor(color);
            if (vh.right != null) {
                vh.right.setTextColor(color);
            }
            changeColor(vh.logo, true);
            vh.selectedMark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SRC_IN keeps only the icon's shape and fills it with the accent color when selected, or the
     * icon color otherwise.
     */
    private void changeColor(ImageView imageView, boolean selected) {
        int color = ContextCompat.getColor(getContext(), selected ?
                R.color.drawer_accent : R.color.drawer_icon_color);
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Puts the highlight back on the default page without opening it.
     */
    public void selectPreviousView() {
        setSelectedColor(DrawerMenuHelper.DEFAULT_PAGE_ORDER);
    }

    /**
     * Out-of-range positions, dividers and items without a fragment class are ignored, and the
     * highlight moves only once the fragment is created. The host is asked to keep the switch in
     * the back stack only for the default page and logout positions.
     */
    public void setSelectedItem(int position) {
        DrawerMenuItem item = getItem(position);
        if (item == null || item.getFragment() == null) {
            return;
        }
        Fragment f = getFragment(item.getFragment());
        if (f == null) {
            return;
        }
        setSelectedColor(position);
        host.onDrawerItemClick(f, DrawerMenuHelper.DEFAULT_PAGE_ORDER == position ||
                                          DrawerMenuHelper.LOGOUT_ORDER == position, 0);
    }

    /**
     * Creates the fragment through its public no-argument constructor; a failure is recorded and
     * yields null, which setSelectedItem treats as nothing to open.
     */
    protected Fragment getFragment(Class fragmentClass) {
        try {
            return (Fragment) fragmentClass.newInstance();
        } catch (InstantiationException
                | IllegalAccessException exc) {
            FakturaApp.crashlytics.recordException(exc);
            exc.printStackTrace();
        }
        return null;
    }

    private DrawerMenuItem getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public int getCurrentSelectedPos() {
        return currentSelectedPos;
    }

    /**
     * Bank name taps swap the bank list and the menu items, and avatar taps open the picker
     * dialog. Any other view is a menu row or the settings icon: its position is looked up and
     * opened, then logged to analytics under the item's name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current_bank:
            case R.id.current_bank_name:
                if (bankListView.getVisibility() == View.VISIBLE) {
                    bankListView.setVisibility(GONE);
                    itemsContainer.setVisibility(VISIBLE);
                } else {
                    bankListView.setVisibility(VISIBLE);
                    itemsContainer.setVisibility(GONE);
                }
                return;
            case R.id.avatar:
                host.showDialog(new PickAvatarDialog());
                return;
        }

        int position;
        if (settingsView.equals(v)) {
            position = DrawerMenuHelper.SETTINGS_ORDER;
        } else {
            position = itemsContainer.indexOfChild(v);
        }
        setSelectedItem(position);
        Analytics.logEventPush("click", "menu",
                               getResources().getString(getItem(position).getName()));
    }

    /**
     * Packs the superclass state together with the selection, user name and login flag into one
     * Bundle, under the keys onRestoreInstanceState reads back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putInt(CURRENT_VIEW_KEY, currentSelectedPos);
        bundle.putString(USER_KEY, userView.getText().toString());
        bundle.putBoolean(LOGGED_KEY, logged);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            userView.setText(bundle.getString(USER_KEY));
            logged = bundle.getBoolean(LOGGED_KEY);
            if (logged) {
                logged();
            } else {
                unLogged(false);
            }
            setSelectedColor(bundle.getInt(CURRENT_VIEW_KEY, -1));

            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Implemented by the hosting context to carry out fragment switches and show dialogs for the
     * drawer.
     */
    public interface Host {
        void onDrawerItemClick(Fragment fragment, boolean saveInStack, int flags);

        void showDialog(DialogFragment dialog);
    }

    /**
     * Per-row view references stored as the row's tag; right is set only on the RSS row.
     */
    protected static class ViewHolder {
        ImageView logo;
        TextView text;
        TextView right;
        View selectedMark;
    }
}

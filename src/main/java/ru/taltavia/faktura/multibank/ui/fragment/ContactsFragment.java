/*
 * Shows bank contacts: a spinner of head banks drives an expandable list of phone contacts for
 * that bank's child banks, above a footer of link, callback and chat buttons. onCreateView builds
 * the footer before it attaches the spinner listener, so the callBack and chat fields exist when
 * the listener changes their visibility. Each selection rebuilds the list adapter, expands every
 * group and decides whether the empty view shows. The footer's tag is set only when some link
 * button is shown, and that tag feeds the empty-state check. Footer clicks go through onClick by
 * view id to mail, browser, chat or callback screens.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.adapter.BanksSpinnerAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.ContactsAdapter;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

public class ContactsFragment extends BaseFragment
        implements BanksSpinnerAdapter.SpinnerHost, ContactsAdapter.ClickListener, View.OnClickListener,
        AnalyticsScreen {

    /**
     * Set from the activity's logged-and-lite check; selects the dark variants of the adapters,
     * the page background and the title.
     */
    private boolean inverse;
    private List<BankInfo> banks;
    private View callBack;
    private View chat;
    private Spinner chooseBank;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the hosting activity to be a MainActivity.
        inverse = ((MainActivity) getActivity()).loggedAndLiteMode();

        banks = BanksHelper.getHeadBankInfos();

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_contacts_list, container, false);

        ExpandableListView list = root.findViewById(R.id.list);

        chooseBank = root.findViewById(R.id.choose_bank_spinner);
        // The adapter gets this fragment as its SpinnerHost, so it can read the current selection
        // through getSelectedItemPosition.
        chooseBank.setAdapter(new BanksSpinnerAdapter(this, banks, inverse));

        View empty = root.findViewById(R.id.empty);
        ImageView empty_img = empty.findViewById(R.id.empty_img);
        empty_img.setImageResource(R.drawable.empty_contacts);
        TextView empty_txt = empty.findViewById(R.id.empty_text);
        empty_txt.setText(R.string.no_rates);

        // Assigns the callBack and chat fields as a side effect, and the selection listener below
        // dereferences them, so this call must come first.
        View footer = getFooterView();
        list.addFooterView(footer, null, false);

        if (banks.isEmpty()) {
            chooseBank.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {

            // Returning true consumes group clicks, so the groups stay expanded as the selection
            // listener left them.
            list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return true;
                }
            });

            chooseBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list that was given to the spinner adapter.
                    BankInfo bank = banks.get(position);
                    List<BankInfo> childBanks = BanksHelper.getBankInfosWithPhones(bank);

                    BaseExpandableListAdapter adapter = new ContactsAdapter(ContactsFragment.this,
                            childBanks, inverse);

                    list.setAdapter(adapter);

                    int groupCount = adapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++)
                        list.expandGroup(i);

                    DrawerMenuLayout drawerMenu = getDrawerMenu();
                    // A missing drawer menu counts as logged out, which hides both buttons.
                    boolean logged = drawerMenu != null && drawerMenu.isLogged();

                    // Callback and chat show only for a logged-in user and only when the selected
                    // bank's settings enable them.
                    callBack.setVisibility(logged && bank.getSettings().isCallBackOrderEnabled()
                            ? View.VISIBLE : View.GONE);
                    chat.setVisibility(logged && bank.getSettings().isChatEnabled()
                            ? View.VISIBLE : View.GONE);

                    // Example: a bank with no phone groups, a footer with no shown link (null tag)
                    // and a logged-out user leaves both buttons hidden, so the empty view shows;
                    // any one of these present hides it.
                    empty.setVisibility(groupCount == 0 && footer.getTag() == null &&
                            callBack.getVisibility() == View.GONE &&
                            chat.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // With a single bank there is nothing to choose, so the spinner is disabled and its
            // background removed.
            if (banks.size() == 1) {
                chooseBank.setEnabled(false);
                chooseBank.setBackgroundResource(0);
            }
        }
        if (inverse) {
            root.setBackgroundResource(R.drawable.page_bg_dark);
            BankSettings settings = BanksHelper.getSelectedBankSettings();
            // The extra button is added only in inverse mode, and only when the selected bank's
            // settings exist and allow free documents.
            if (settings != null && settings.isShowFreeDocs()) {
                UiUtils.addGreenBtnToRelativeLayout(root, list, R.string.chat_with_bank,
                        R.drawable.ic_drawer_docs, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                innerClick(DocsFragment.newInstance(Document.DocKind.FREE_DOC));
                            }
                        });
            }
        }
        return root;
    }

    @Override
    public void setTitle() {
        // Inverse mode uses the "contact the bank" title; otherwise the plain contacts title.
        super.setTitle(inverse ? R.string.contact_the_bank : R.string.contacts);
    }

    @Override
    public void onPhoneClick(String number) {
        ActionUtils.actionDial(getContext(), number);
    }

    @Override
    public int getSelectedItemPosition() {
        return chooseBank.getSelectedItemPosition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mail_link:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The mail button's tag holds the address, which becomes a mailto URI for
                // ACTION_SENDTO.
                emailIntent.setData(Uri.parse("mailto:" + v.getTag().toString()));
                startActivity(emailIntent);
                break;
            case R.id.facebook_link:
                // When the Facebook string resource is non-empty, its URI is opened now and again
                // after 2000 ms. If starting it throws, the exception is recorded and the button's
                // tag URL is opened instead. An empty resource falls through to opening the tag
                // URL.
                String val = getString(R.string.facebook_id);
                if (!TextUtils.isEmpty(val)) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(val));
                        startActivity(intent);
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startActivity(intent);
                            }
                        }, 2000);
                    } catch (Exception e) {
                        FakturaApp.crashlytics.recordException(e);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString())));
                    }
                    break;
                }
                ActionUtils.actionView(getContext(), v.getTag().toString());
                break;
            case R.id.chat:
                innerClick(new ChatFragment());
                break;
            case R.id.callback:
                // Opens the callback form for the id of the head bank currently selected in the
                // spinner.
                innerClick(CallbackFragment.newInstance(banks.get(chooseBank.getSelectedItemPosition())
                        .getId()));
                break;
            default:
                // Every other link button, such as site, Twitter, VK, WhatsApp or Instagram, opens
                // its tag as a URL.
                ActionUtils.actionView(getContext(), v.getTag().toString());
        }
    }

    private View getFooterView() {
        View socialBtns = View.inflate(getContext(), R.layout.contacts_social_networks, null);
        callBack = socialBtns.findViewById(R.id.callback);
        callBack.setOnClickListener(this);
        // Wraps the same view to apply callback styling in the current colour mode; chat gets the
        // same treatment below.
        new ContactsAdapter.ChildListItem(callBack, inverse).setCallBackMode();
        chat = socialBtns.findViewById(R.id.chat);
        chat.setOnClickListener(this);
        new ContactsAdapter.ChildListItem(chat, inverse).setChatMode();

        // The |= operator checks and sets up every button, whereas || would stop at the first
        // visible one.
        boolean visible = checkVisibilitySocialBtn(socialBtns, R.id.site_link);
        visible |= checkVisibilitySocialBtn(socialBtns, R.id.mail_link);
        visible |= checkVisibilitySocialBtn(socialBtns, R.id.twitter_link);
        visible |= checkVisibilitySocialBtn(socialBtns, R.id.vk_link);
        visible |= checkVisibilitySocialBtn(socialBtns, R.id.whatsapp_link);
        visible |= checkVisibilitySocialBtn(socialBtns, R.id.instagram_link);
        visible |= checkVisibilitySocialBtn(socialBtns, R.id.facebook_link);
        if (visible) {
            // A non-null tag marks that at least one link is shown, which keeps the empty view
            // hidden.
            socialBtns.setTag("visible");
        }
        return socialBtns;
    }

    /**
     * Shows a button only when it exists and its tag is a non-empty string. It then wraps the icon
     * in a selectable drawable, attaches this fragment as the click listener and returns true. A
     * missing view or an empty tag returns false and leaves the layout's visibility unchanged.
     */
    private boolean checkVisibilitySocialBtn(View socialBtns, int resId) {
        ImageView btn = socialBtns.findViewById(resId);
        Object tag = btn == null ? null : btn.getTag();
        if (tag != null && !tag.toString().isEmpty()) {
            btn.setImageDrawable(UiUtils.createSelectableDrawable(getContext(),
                    btn.getDrawable(), R.color.transparent_divider));
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            return true;
        }
        return false;
    }

    @Override
    public void onScreenView() {
        // Reports the contacts screen name with no extra parameters.
        Analytics.onScreenView("screen_contact", null);
    }
}

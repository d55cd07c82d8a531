/*
 * Shows the referral bonuses for the selected bank and lets the user share an invite text. The
 * bonuses and text come from the bank settings' referrer hyperlink, and the fragment keeps that
 * hyperlink for the click handler.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.ReferrerHyperlink;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.ActionUtils;

public class InviteFriendFragment extends BaseFragment implements View.OnClickListener {

    private ReferrerHyperlink hyperlink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite_friend, container, false);
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // With no bank settings, or settings without a hyperlink, the field is null.
        hyperlink = bankSettings == null ? null : bankSettings.getReferrerHyperlink();
        if (hyperlink != null) {
            ((SumTextView) v.findViewById(R.id.your_bonuses)).setSum(hyperlink.getUserBonus(), Currency.RUB);
            ((SumTextView) v.findViewById(R.id.friend_bonuses)).setSum(hyperlink.getFriendBonus(), Currency.RUB);
            v.findViewById(R.id.btn).setOnClickListener(this);
        } else {
            // With no hyperlink, both bonus containers and the button are hidden, so the screen
            // shows no bonuses and no share action.
            v.findViewById(R.id.left_container).setVisibility(View.GONE);
            v.findViewById(R.id.right_container).setVisibility(View.GONE);
            v.findViewById(R.id.btn).setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.invite_friend);
    }

    @Override
    public void onClick(View v) {
        // The null check matches onCreateView, where the listener is only attached when a
        // hyperlink exists. The invite_friend string serves as the share title.
        if (hyperlink != null)
            ActionUtils.sendText(getContext(), hyperlink.getText(), R.string.invite_friend);
    }
}

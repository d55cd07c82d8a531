/*
 * Models one operation from the personal-finance history, extending Order with amounts,
 * currencies, state, category, icon, parties, bonus data and nested motions. An instance comes
 * either from JSON through parse or from a Parcel through CREATOR; both paths let Order read its
 * own part first. The class answers list and detail-screen questions, such as which strings to
 * show, whether to show a second sum, and whether the operation can be repeated, saved as a
 * favorite or given a new icon. Bonus questions are passed on to the embedded BonusInfo. action
 * turns detail-screen button clicks into fragments or dialogs shown through the hosting
 * DataDroidFragment.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.dialog.CreateTemplateNameDialog;
import ru.taltavia.faktura.multibank.ui.dialog.SendPrintedFormByEmailDialog;
import ru.taltavia.faktura.multibank.ui.fragment.CompensationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment.RevokeReasonFragment;
import ru.taltavia.faktura.multibank.ui.view.StateView;

public class PfmOperation extends Order implements AdapterOperation, StateView.StateChangeable {
    /**
     * Android calls this to restore operations from a Parcel through the private Parcel
     * constructor.
     */
    public static final Creator<PfmOperation> CREATOR = new Creator<PfmOperation>() {
        @Override
        public PfmOperation createFromParcel(Parcel in) {
            return new PfmOperation(in);
        }

        @Override
        public PfmOperation[] newArray(int size) {
            return new PfmOperation[size];
        }
    };
    private long pfmOperationId;
    private String operDate;
    private double amount;
    private Currency currency;
    private Double secondAmount;
    private Currency secondCurrency;
    private Double commissionAmount;
    private Currency commissionCurrency;
    private boolean hold;
    private State state;
    private String details;
    private String purpose;
    private String mccCodeAndCategory;
    private PfmCategory pfmCategory;
    private boolean canChangeCategory;
    private PfmIcon pfmIcon;
    private String payerName;
    private String payerAccountNumber;
    private String payerBankName;
    private String payerBankBic;
    private String payeeName;
    private String payeeAccountNumber;
    private String payeeBankName;
    private String payeeBankBic;
    private boolean canSendPrintedForm;
    private boolean canSaveTemplate;
    private BonusInfo bonusInfo;
    private List<PfmMotion> motions;

    private String sbpID;
    private String sbpOperDateTime;
    private String address;
    private String additionalComment;

    /**
     * super(json) comes first so Order fills its own fields, such as the form type and order id,
     * before the operation-specific keys are read. The id and amount use the not-nullable getters
     * and are stored in primitives.
     */
    private PfmOperation(JSONObject json) {
        super(json);

        pfmOperationId = JsonParser.getNotNullableLong(json, "pfmOperationId");
        operDate = JsonParser.getNullableString(json, "operDate");
        amount = JsonParser.getNotNullableDouble(json, "amount");
        currency = Currency.parse(json.optJSONObject("currency"));
        secondAmount = JsonParser.getNullableDouble(json, "secondAmount");
        // The second and commission currencies are parsed only when their objects are present.
        // Otherwise they stay null, which showSecondSum and the account-currency fallback depend
        // on.
        JSONObject secondCurrencyObject = json.optJSONObject("secondCurrency");
        if (secondCurrencyObject != null) {
            secondCurrency = Currency.parse(secondCurrencyObject);
        }
        commissionAmount = JsonParser.getNullableDouble(json, "commissionAmount");
        JSONObject commissionCurrencyObject = json.optJSONObject("commissionCurrency");
        if (commissionCurrencyObject != null) {
            commissionCurrency = Currency.parse(commissionCurrencyObject);
        }
        hold = JsonParser.getBoolean(json, "hold");
        state = State.parse(json.optJSONObject("state"));
        details = JsonParser.getNullableString(json, "details");
        purpose = JsonParser.getNullableString(json, "purpose");
        mccCodeAndCategory = JsonParser.getNullableString(json, "mccCodeAndCategory");
        pfmCategory = PfmCategory.parse(json.optJSONObject("pfmCategoryTO"), false);
        canChangeCategory = JsonParser.getBoolean(json, "canChangeCategory");
        pfmIcon = PfmIcon.parse(json.optJSONObject("pfmIconObject"));
        payerName = JsonParser.getNullableString(json, "payerName");
        // The JSON key here is "payerAccount", while the payee side uses "payeeAccountNumber".
        payerAccountNumber = JsonParser.getNullableString(json, "payerAccount");
        payerBankName = JsonParser.getNullableString(json, "payerBankName");
        payerBankBic = JsonParser.getNullableString(json, "payerBankBic");
        payeeName = JsonParser.getNullableString(json, "payeeName");
        payeeAccountNumber = JsonParser.getNullableString(json, "payeeAccountNumber");
        payeeBankName = JsonParser.getNullableString(json, "payeeBankName");
        payeeBankBic = JsonParser.getNullableString(json, "payeeBankBic");
        canSendPrintedForm = JsonParser.getBoolean(json, "canSendPrintedForm");
        canSaveTemplate = JsonParser.getBoolean(json, "canSaveTemplate");
        // bonusInfo is constructed on every JSON path, even when "bonus" is missing, and the bonus
        // getters below dereference it without a null check.
        bonusInfo = new BonusInfo(json.optJSONObject("bonus"));
        // When the key is absent, motions stays null; an empty array gives an empty list. Elements
        // that are not objects yield null from optJSONObject and are skipped, so an array of
        // object, number, object gives two motions.
        JSONArray jsonMotions = json.optJSONArray("motions");
        if (jsonMotions != null) {
            motions = new ArrayList<>(jsonMotions.length());
            for (int i = 0; i < jsonMotions.length(); ++i) {
                PfmMotion pfmMotion = PfmMotion.parse(jsonMotions.optJSONObject(i));
                if (pfmMotion != null) {
                    motions.add(pfmMotion);
                }
            }
        }
        sbpID = JsonParser.getNullableString(json, "sbpID");
        sbpOperDateTime = JsonParser.getNullableString(json, "sbpOperDateTime");
        address = JsonParser.getNullableString(json, "address");
        additionalComment = JsonParser.getNullableString(json, "additionalComment");
    }

    /**
     * The read order must mirror writeToParcel field for field, after Order restores its part
     * through super(in).
     */
    private PfmOperation(Parcel in) {
        super(in);
        pfmOperationId = in.readLong();
        operDate = in.readString();
        amount = in.readDouble();
        currency = in.readParcelable(Currency.class.getClassLoader());
        // Nullable Doubles go through readValue, so null survives the round trip, unlike the
        // primitive amount.
        secondAmount = (Double) in.readValue(null);
        secondCurrency = in.readParcelable(Currency.class.getClassLoader());
        commissionAmount = (Double) in.readValue(null);
        commissionCurrency = in.readParcelable(Currency.class.getClassLoader());
        // Booleans are stored as a single byte, where 1 means true and anything else reads back as
        // false.
        hold = in.readByte() == 1;
        state = in.readParcelable(State.class.getClassLoader());
        details = in.readString();
        purpose = in.readString();
        mccCodeAndCategory = in.readString();
        pfmCategory = in.readParcelable(PfmCategory.class.getClassLoader());
        canChangeCategory = in.readByte() == 1;
        pfmIcon = in.readParcelable(PfmIcon.class.getClassLoader());
        payerName = in.readString();
        payerAccountNumber = in.readString();
        payerBankName = in.readString();
        payerBankBic = in.readString();
        payeeName = in.readString();
        payeeAccountNumber = in.readString();
        payeeBankName = in.readString();
        payeeBankBic = in.readString();
        canSendPrintedForm = in.readByte() == 1;
        canSaveTemplate = in.readByte() == 1;
        bonusInfo = in.readParcelable(BonusInfo.class.getClassLoader());
        // A null motions list, written by writeTypedList as a negative count, comes back as null
        // here.
        motions = in.createTypedArrayList(PfmMotion.CREATOR);
        sbpID = in.readString();
        sbpOperDateTime = in.readString();
        address = in.readString();
        additionalComment = in.readString();
    }

    @Override
    public Double getAmount() {
        return amount;
    }

    public static PfmOperation parse(JSONObject json) {
        return json == null ? null : new PfmOperation(json);
    }

    @Override
    public Double getSubAmount() {
        return (secondAmount != null) ? secondAmount : null;
    }

    @Override
    public Currency getSubCurrency() {
        return (secondCurrency != null) ? secondCurrency : null;
    }

    public Double getCommissionAmount() {
        return commissionAmount;
    }

    public Currency getCommissionCurrency() {
        return commissionCurrency;
    }

    @Override
    public String getTopString() {
        // Unlike PfmMotion, a null details value stays null here instead of becoming "".
        return details == null ? null : details.trim();
    }

    @Override
    public String getBottomString() {
        return payeeName;
    }

    public boolean canUpdatePfmIcon() {
        // A new icon is allowed when the operation has no state at all, or when its state code
        // equals PaymentStatus.successes.
        return state == null || state.getCode() == PaymentStatus.successes;
    }

    @Override
    public String getDate() {
        return operDate;
    }

    @Override
    public String getPfmIcon() {
        return pfmIcon == null ? null : pfmIcon.getIcon();
    }

    public void setPfmIcon(PfmIcon pfmIcon) {
        this.pfmIcon = pfmIcon;
    }

    @Override
    public boolean canSendPrintedForm() {
        return canSendPrintedForm;
    }

    @Override
    public boolean canRepeat() {
        // Repeating needs a known form type, so a null type, FSG_UNKNOWN and FPS_TRANSFER_ORG all
        // block it.
        return (orderFormType != null)
                && (orderFormType != Type.FSG_UNKNOWN)
                && (orderFormType != Order.Type.FPS_TRANSFER_ORG);
    }

    @Override
    public boolean canAddToFavorite() {
        // Both the server flag and the repeat rule must allow it, so a template cannot be saved
        // for a form that cannot be repeated.
        return canSaveTemplate && canRepeat();
    }

    @Override
    public boolean showSecondSum() {
        // The second sum is shown only when it exists and either its value or its currency
        // differs. For example, amount 100 and second amount 100 in two different currencies gives
        // true. Amount 100 and second amount 100 in equal or unknown currencies gives false.
        // Amount 100 and second amount 1.5 gives true regardless of currency.
        return secondAmount != null
                && (
                (Double.compare(amount, secondAmount) != 0) ||
                        (currency != null && secondCurrency != null && !currency.equals(secondCurrency))
        );
    }

    @Override
    public String getSbpId() {
        return sbpID;
    }

    public boolean isFps() {
        // An operation counts as a fast-payment one if it has a non-empty SBP id, or if its form
        // type is FPS_TRANSFER_ORG even without an id.
        return !TextUtils.isEmpty(getSbpId()) || getOrderFormType() == Type.FPS_TRANSFER_ORG;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getSbpOperDateTime() {
        return sbpOperDateTime;
    }

    @Override
    public long getPfmOperationId() {
        return pfmOperationId;
    }

    public boolean isHold() {
        return hold;
    }

    public PfmIcon getPfmObject() {
        return pfmIcon;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    public String getPayerAccountNumber() {
        return payerAccountNumber;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getMccCodeAndCategory() {
        return mccCodeAndCategory;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    public String getPayerName() {
        return payerName;
    }

    public String getPayeeAccountNumber() {
        return payeeAccountNumber;
    }

    public void setPfmCategory(PfmCategory pfmCategory) {
        this.pfmCategory = pfmCategory;
    }

    public PfmCategory getPfmCategory() {
        return pfmCategory;
    }

    public boolean canChangeCategory() {
        return canChangeCategory;
    }

    public String getPayeeFullBankName(Context context) {
        // With a non-empty BIC, the name and BIC are formatted through the bank_with_bic resource.
        // Otherwise the bare name is returned, and it may be null.
        return TextUtils.isEmpty(payeeBankBic)
                ? payeeBankName
                : context.getString(R.string.bank_with_bic, payeeBankName, payeeBankBic);
    }

    public String getPayerFullBankName(Context context) {
        return TextUtils.isEmpty(payerBankBic)
                ? payerBankName
                : context.getString(R.string.bank_with_bic, payerBankName, payerBankBic);
    }

    @Override
    public LoyaltySettings getLoyaltySettings(long id) {
        // All bonus getters delegate to bonusInfo, which is set by both constructors.
        return bonusInfo.getLoyaltySettings(id);
    }

    @Override
    public Double getBonusAmount() {
        return bonusInfo.getBonusAmount();
    }

    @Override
    public boolean isBonusAvailable() {
        return bonusInfo.isBonusAvailable();
    }

    @Override
    public boolean isBonusCashbackAvailable() {
        return bonusInfo.isBonusCashbackAvailable();
    }

    @Override
    public Double getCashbackAmount() {
        return bonusInfo.getCashbackAmount();
    }

    @Override
    public Double getBonusCashbackAmount() {
        return bonusInfo.getBonusCashbackAmount();
    }

    public List<PfmMotion> getMotions() {
        return motions;
    }

    // The second currency, when present, is the account's; otherwise the operation currency is used.
    private Currency getAccountCurrency() {
        return secondCurrency != null ? secondCurrency : currency;
    }

    public String getAdditionalComment() {
        return additionalComment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order writes its part first, matching super(in) in the Parcel constructor; any change to
        // the field order here must be made there too.
        super.writeToParcel(dest, flags);
        dest.writeLong(pfmOperationId);
        dest.writeString(operDate);
        dest.writeDouble(amount);
        dest.writeParcelable(currency, flags);
        // writeValue keeps null distinguishable for the boxed amounts, and writeParcelable accepts
        // null currencies.
        dest.writeValue(secondAmount);
        dest.writeParcelable(secondCurrency, flags);
        dest.writeValue(commissionAmount);
        dest.writeParcelable(commissionCurrency, flags);
        dest.writeByte((byte) (hold ? 1 : 0));
        dest.writeParcelable(state, flags);
        dest.writeString(details);
        dest.writeString(purpose);
        dest.writeString(mccCodeAndCategory);
        dest.writeParcelable(pfmCategory, flags);
        dest.writeByte((byte) (canChangeCategory ? 1 : 0));
        dest.writeParcelable(pfmIcon, flags);
        dest.writeString(payerName);
        dest.writeString(payerAccountNumber);
        dest.writeString(payerBankName);
        dest.writeString(payerBankBic);
        dest.writeString(payeeName);
        dest.writeString(payeeAccountNumber);
        dest.writeString(payeeBankName);
        dest.writeString(payeeBankBic);
        dest.writeByte((byte) (canSendPrintedForm ? 1 : 0));
        dest.writeByte((byte) (canSaveTemplate ? 1 : 0));
        dest.writeParcelable(bonusInfo, flags);
        // A null list is written as a negative count, which createTypedArrayList turns back into
        // null.
        dest.writeTypedList(motions);
        dest.writeString(sbpID);
        dest.writeString(sbpOperDateTime);
        dest.writeString(address);
        dest.writeString(additionalComment);
    }

    /**
     * The clicked view's id picks the action, and ids not listed below do nothing. Each branch
     * hands its fragment to innerClick or shows a dialog.
     */
    public void action(View v, DataDroidFragment fragment) {
        switch (v.getId()) {
            case R.id.bonus_btn: {
                // The compensation screen gets the account currency: the second currency when
                // present, otherwise the operation currency.
                Fragment bonusFragment = CompensationFragment.newInstance(this, getAccountCurrency());
                fragment.innerClick(bonusFragment);
                break;
            }
            case R.id.favorite_btn:
                // The template dialog is keyed by the order id from Order, with the hosting
                // fragment passed along.
                CreateTemplateNameDialog dialog = (CreateTemplateNameDialog) CreateTemplateNameDialog.newInstance(getOrderId(), fragment);
                fragment.showDialog(dialog);
                break;
            case R.id.repeat_btn: {
                // getFormFragment may return null, in which case the click does nothing.
                Fragment frag = getFormFragment();
                if (frag != null) {
                    fragment.innerClick(frag);
                }
                break;
            }
            case R.id.revoke_btn:
                // Revocation is keyed by pfmOperationId, not by the order id that the template and
                // e-mail actions use.
                Fragment revokeFragment = RevokeReasonFragment.Companion.newInstance(RevokeType.OPERATION, pfmOperationId);
                fragment.innerClick(revokeFragment);
                break;
            case R.id.send_btn:
                // The e-mail dialog is shown on the activity's support fragment manager under the
                // tag "up", with the order id passed under the key "orderId".
                SendPrintedFormByEmailDialog.newInstance("orderId", getOrderId())
                        .show(fragment.getActivity().getSupportFragmentManager(), "up");
                break;
        }
    }

    @Override
    public String getTemplateIconType() {
        return null;
    }

    @Override
    public Long getTemplateId() {
        return null;
    }

    @Override
    public String getTemplateName() {
        return null;
    }

    @Override
    public boolean hce() {
        return false;
    }
}

// Stand-in for the card part of Samsung Pay on this device (see ShadowSamsungPay): addCard takes the issuer's opaque
// payment card (the OPC: base64 of its JSON, as the bank's server builds it for this wallet and device) of a card
// network Samsung Pay tokenizes and holds the card, active, with its last four digits; getAllCards answers the cards
// held of the issuer asked for.
package androidhost;

import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(CardManager.class)
public class ShadowSamsungPayCardManager {
    @RealObject
    private CardManager realManager;

    @Implementation
    protected void getAllCards(Bundle filter, GetCardListener listener) {
        List<Card> found = new ArrayList<>();
        synchronized (ShadowSamsungPay.class) {
            ShadowSamsungPay.wallet();
            String issuer = filter.getString(SpaySdk.EXTRA_ISSUER_NAME);
            for (Card card : ShadowSamsungPay.cards) {
                if (issuer == null || issuer.equals(card.getCardInfo().getString(SpaySdk.EXTRA_ISSUER_NAME))) found.add(card);
            }
        }
        ShadowSamsungPay.onMainThread(() -> listener.onSuccess(found));
    }

    @Implementation
    protected void addCard(AddCardInfo info, AddCardListener listener) {
        String provider = info.getTokenizationProvider();
        Card added = null;
        try {
            JSONObject opc = new JSONObject(new String(Base64.decode(info.getCardDetail().getString(AddCardInfo.EXTRA_PROVISION_PAYLOAD), Base64.URL_SAFE), StandardCharsets.UTF_8));
            synchronized (ShadowSamsungPay.class) {
                ShadowSamsungPay.wallet();
                if (ShadowSamsungPay.walletUserId.equals(opc.optString("walletAccountId")) && ShadowSamsungPay.deviceId.equals(opc.optString("deviceId"))
                        && (AddCardInfo.PROVIDER_VISA.equals(provider) || AddCardInfo.PROVIDER_MASTERCARD.equals(provider))) {
                    Bundle cardInfo = new Bundle();
                    cardInfo.putString(SpaySdk.EXTRA_LAST4_FPAN, opc.getString("lastDigits"));
                    PartnerInfo partner = ReflectionHelpers.getField(realManager, "partnerInfo");
                    cardInfo.putString(SpaySdk.EXTRA_ISSUER_NAME, partner.getData().getString(SpaySdk.EXTRA_ISSUER_NAME));
                    added = new Card(opc.getString("tokenReferenceId"), Card.ACTIVE, cardInfo);
                    ShadowSamsungPay.cards.add(added);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            added = null; // not an OPC
        }
        Card card = added;
        ShadowSamsungPay.onMainThread(() -> {
            if (card != null) listener.onSuccess(SpaySdk.ERROR_NONE, card);
            else listener.onFail(CardManager.ERROR_INVALID_CARD, new Bundle());
        });
    }
}

/*
 * Models a free-form bank document or offer, built either from server JSON or from a Parcel, that
 * extends Document and can also be shown as a small offer banner. The JSON constructor reads
 * offer-only fields (images, remaining days, validity dates) only when the offer flag is set. It
 * parses a parent document recursively, links that parent back through childDoc, and collects the
 * response actions. Status methods combine fromBank, answered and remainDays to decide whether the
 * document is inactive, whether it can be answered, and which colored deadline label to show. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model.freedoc;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.BannerSmall;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.ui.ColoredText;
import ru.taltavia.faktura.multibank.ui.fragment.FreeDocDetailFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.StringUtils;

public class FreeDoc extends Document implements BannerSmall {

    public static final String DOC_ID = "free_doc_id";

    public static final String DOC_HAS_SENT = "free_doc_is_answered";

    /**
     * Returns null for null input, so a missing parentDoc object ends the recursive parsing in the
     * constructor.
     */
    public static FreeDoc parse(JSONObject json) {

        if (json == null) {
            return null;
        }
        return new FreeDoc(DocKind.FREE_DOC, json);
    }

    private String imageId;
    private String image2Id;
    // Id онлайн-заявки или предложения; если не задан, getAnyId использует id документа
    private String onlineOfferId;
    private String validTo;
    private String validFrom;
    private String type;
    private String content;
    private FreeDoc parentDoc;
    private FreeDoc childDoc;
    private Long remainDays;
    private boolean hasAttach;
    private boolean unread;
    private boolean urgent;
    private boolean offer;
    private boolean answered;
    private boolean showExpanded;
    private ArrayList<Item> actions;

    private FreeDoc(DocKind kind, JSONObject json) {
        super(kind, json);

        onlineOfferId = JsonParser.getNullableString(json, "onlineOfferId");
        offer = JsonParser.getBoolean(json, "offer");
        // For non-offers the image ids, dates and remainDays stay null, so isNotActive and
        // canAnswered treat such a document as having no deadline.
        if (offer) {
            imageId = JsonParser.getNullableString(json, "imageId");
            image2Id = JsonParser.getNullableString(json, "image2Id");
            remainDays = JsonParser.getNullableLong(json, "remainDays");
            validFrom = JsonParser.getNullableString(json, "validFromS");
            validTo = JsonParser.getNullableString(json, "validToS");
        }
        answered = JsonParser.getBoolean(json, "answered");
        showExpanded = JsonParser.getBoolean(json, "showExpanded");
        content = JsonParser.getNullableString(json, "content");

        // The type label comes from the nested object's name; without that object type is null,
        // and it is only used as the fallback name when subject is empty.
        JSONObject typeObject = json.optJSONObject("type");
        type = typeObject == null ? null : JsonParser.getNullableString(typeObject, "name");

        unread = JsonParser.getBoolean(json, "unread");
        urgent = JsonParser.getBoolean(json, "urgent");

        hasAttach = JsonParser.getBoolean(json, "hasAttach");

        // The parent goes through the same constructor, so a chain of parents is parsed to its
        // end; each parent's childDoc is pointed back here so the chain can be walked in both
        // directions.
        parentDoc = FreeDoc.parse(json.optJSONObject("parentDoc"));
        if (parentDoc != null) {
            parentDoc.childDoc = this;
        }

        JSONArray jsonArray = json.optJSONArray("actions");
        // When the array is missing or empty, actions stays null rather than an empty list, which
        // is why the action methods check for null.
        int actionsCount = jsonArray == null ? 0 : jsonArray.length();
        if (actionsCount > 0) {
            actions = new ArrayList<>(actionsCount);
            for (int i = 0; i < actionsCount; i++) {
                JSONObject actionObject = jsonArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (actionObject != null) {
                    Item action = new Item(
                            JsonParser.getNotNullableLong(actionObject, "docTypeId"),
                            JsonParser.getNullableString(actionObject, "name")
                    );
                    action.setDefault(actionObject.optBoolean("def"));
                    actions.add(action);
                }
            }
        }
    }

    public String getAnyId() {
        // Example: with onlineOfferId null and id 42 the result is "42"; with onlineOfferId "A7"
        // it is "A7".
        return TextUtils.isEmpty(onlineOfferId) ? String.valueOf(id) : onlineOfferId;
    }

    public boolean isOnlineOffer() {
        return !TextUtils.isEmpty(onlineOfferId);
    }

    public boolean isNewOffer() {
        return !TextUtils.isEmpty(image2Id);
    }

    public String getOnlineOfferId() {
        return onlineOfferId;
    }

    @Override
    public String getProductName() {
        return subject;
    }

    @Override
    public String getListName(Context ctx) {
        return TextUtils.isEmpty(subject) ? type : subject;
    }

    @Override
    public String getName(Context context) {
        return TextUtils.isEmpty(subject) ? type : subject;
    }

    @Override
    public boolean hasImageInList() {
        // Only offers that came from the bank show an image in the list.
        return fromBank && offer;
    }

    @Override
    public boolean isUnread() {
        return unread;
    }

    @Override
    public boolean isNotActive() {
        // Only bank documents can be inactive: either already answered or with remainDays below 1,
        // so 0 or a negative count means expired; a null remainDays alone never makes it inactive.
        return fromBank && (answered || (remainDays != null && remainDays < 1));
    }

    @Override
    public boolean hasAttach() {
        return hasAttach;
    }

    @Override
    public boolean isUrgent() {
        return urgent;
    }

    // Если в поле пришла строка - вернуть иначе null
    @Override
    public String getImageId() {
        return imageId;
    }

    public String getImage2Id() {
        return image2Id;
    }

    @Override
    public FreeDoc getParentDoc() {
        return parentDoc;
    }

    @Override
    public ColoredText getFormattedRemainDays(boolean isDetails) {
        // Labels exist only for bank offers, and the checks run in priority order: answered, then
        // an explicit end date, then the day count, then a start date.
        if (!(fromBank && offer)) {
            return null;
        }
        Context ctx = FakturaApp.getContext();
        if (answered) {
            return isDetails ? new ColoredText(ctx, R.string.you_answered, R.color.credit_color) : null;
        }
        // Example: validTo set and remainDays 5 gives the "valid to" label; remainDays 2 skips it
        // and falls through to the countdown, so the last two days are shown as a count.
        if (!TextUtils.isEmpty(validTo) && (remainDays == null || remainDays > 2)) {
            return new ColoredText(ctx.getString(R.string.valid_to, validTo), R.color.accent_text);
        }
        if (remainDays != null) {
            // remainDays 0 or negative shows the expired text; 1 or 2 (or more without validTo) is
            // formatted by StringUtils in the debit color.
            if (remainDays < 1) {
                return new ColoredText(ctx, R.string.period_has_expired, R.color.schedule_fact_text);
            }
            return new ColoredText(StringUtils.formatLimitDays(ctx, remainDays), R.color.debit_color);
        }
        // Reached only when remainDays is null and validTo is empty; the start date shows in the
        // details view for offers without a second image, preferring the document date over
        // validFrom.
        if (isDetails && TextUtils.isEmpty(image2Id)) {
            return new ColoredText(ctx.getString(R.string.from_date, !TextUtils.isEmpty(date) ? date : validFrom),
                    R.color.schedule_fact_text);
        }
        return null;
    }

    public boolean isOffer() {
        return offer;
    }

    public boolean canAnswered() {
        // Uses the same cutoff as isNotActive: remainDays 1 still allows an answer, 0 does not,
        // and at least one action must exist.
        return !answered && fromBank && actions != null && !actions.isEmpty() && (remainDays == null || remainDays > 0);
    }

    public boolean answered() {
        return answered && fromBank;
    }

    /**
     * Возвращает первоначальный документ, который пользователь может создать для данного документа.
     * Формат этого документа (для онлайн-заявки, предложения и т.п.) сообщается с сервера в списке actions в
     * качестве {@link Item} с флагом isDefault
     */
    public Item getDefaultAction() {
        // A single action is returned even if its default flag is unset; with several, the first
        // flagged one wins, and none flagged gives null.
        if (actions == null)
            return null;
        if (actions.size() == 1)
            return actions.get(0);
        for (Item item : actions) {
            if (item.isDefault())
                return item;
        }
        return null;
    }

    public boolean hasSecondaryActions() {
        // True only with two or more actions where one is flagged default; a lone action always
        // gives false.
        if (actions != null && actions.size() > 1) {
            for (Item item : actions) {
                if (item.isDefault())
                    return true;
            }
        }
        return false;
    }

    public String getContent() {
        // Never returns null, so callers can use the text directly.
        return content == null ? "" : content;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public FreeDoc getChildDoc() {
        return childDoc;
    }

    public ArrayList<Item> getActions() {
        return actions;
    }

    // BannerSmall

    @Override
    public int getBannerType() {
        return OFFER;
    }

    @Override
    public String bannerImageRef() {
        return imageId;
    }

    @Override
    public int bannerImageRes() {
        // Returns 0 instead of a resource id; the banner image is supplied by bannerImageRef as
        // imageId.
        return 0;
    }

    @Override
    public boolean bannerCloseable() {
        return true;
    }

    @Override
    public String bannerText(Context ctx) {
        return getListName(ctx);
    }

    @Override
    public Fragment getBannerDetailPage() {
        // The detail page receives this document itself, including its parent and actions.
        return FreeDocDetailFragment.newInstance(this);
    }

    public boolean isShowExpanded() {
        return showExpanded;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    private FreeDoc(Parcel in) {
        super(in);

        onlineOfferId = in.readString();
        offer = in.readByte() == 1;
        // remainDays travels through writeValue/readValue so that null survives the round trip,
        // which the deadline logic depends on.
        remainDays = (Long) in.readValue(null);
        validFrom = in.readString();
        validTo = in.readString();
        answered = in.readByte() == 1;
        showExpanded = in.readByte() == 1;
        content = in.readString();
        type = in.readString();
        unread = in.readByte() == 1;
        urgent = in.readByte() == 1;
        hasAttach = in.readByte() == 1;
        imageId = in.readString();
        image2Id = in.readString();
        // The parent is restored through CREATOR, which runs this constructor again; childDoc is
        // not stored, so the back-link is rebuilt here.
        parentDoc = in.readParcelable(FreeDoc.class.getClassLoader());
        if (parentDoc != null) {
            parentDoc.childDoc = this;
        }
        actions = in.createTypedArrayList(Item.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(onlineOfferId);
        dest.writeByte((byte) (offer ? 1 : 0));
        dest.writeValue(remainDays);
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeByte((byte) (answered ? 1 : 0));
        dest.writeByte((byte) (showExpanded ? 1 : 0));
        dest.writeString(content);
        dest.writeString(type);
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeByte((byte) (urgent ? 1 : 0));
        dest.writeByte((byte) (hasAttach ? 1 : 0));
        dest.writeString(imageId);
        dest.writeString(image2Id);
        // Only the parent link is written, recursively; childDoc is left out to avoid an endless
        // cycle and is restored on read.
        dest.writeParcelable(parentDoc, flags);
        dest.writeTypedList(actions);
    }

    /**
     * Android uses this creator to rebuild a FreeDoc from a Parcel and to size typed arrays.
     */
    public static final Creator<FreeDoc> CREATOR = new Creator<FreeDoc>() {
        @Override
        public FreeDoc createFromParcel(Parcel in) {
            return new FreeDoc(in);
        }

        @Override
        public FreeDoc[] newArray(int size) {
            return new FreeDoc[size];
        }
    };
}

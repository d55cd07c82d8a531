// Stand-in for the bank's server (not the bank's real server): the calls of the finances list's actions, accounts, cards, issuing and binding cards, wallets.
package bankserver;

import static bankserver.Bank.SERVER_MESSAGE;
import static bankserver.Bank.find;
import static bankserver.Bank.string;
import static bankserver.Bank.with;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProductCalls {
    /** The app's product ids: "AC_<account>", "AC_<account>#<card aux code>", "DP_<deposit>", "LN_<loan>", "BC_<other bank's card>". */
    static final Pattern PRODUCT = Pattern.compile("(AC|DP|LN|BC)_(\\d+)(?:#(\\w+))?");

    private final Bank bank;
    /** The cards' PINs set by json/changeCardPin, by the app's card id (not shown to the app). */
    private final Map<String, String> cardPins = new HashMap<>();

    private ProductCalls(Bank bank) {
        this.bank = bank;
    }

    static void register(Bank bank) {
        ProductCalls calls = new ProductCalls(bank);
        bank.sessionCalls.put("json/setProductVisibility", calls::setProductVisibility);
        bank.sessionCalls.put("json/changeProductName", calls::changeProductName);
        bank.sessionCalls.put("json/deleteMPICard", calls::deleteMPICard);
        bank.sessionCalls.put("json/accountCloseForm", calls::accountCloseForm);
        bank.sessionCalls.put("json/closeAccount", calls::closeAccount);
        bank.sessionCalls.put("json/changeCardPin", calls::changeCardPin);
        bank.sessionCalls.put("json/cardReissueForm", calls::cardReissueForm);
        bank.sessionCalls.put("json/sendCardReissueApplication", calls::sendCardReissueApplication);
        bank.sessionCalls.put("json/getCardLimitsAndTransactionalScheme", calls::getCardLimitsAndTransactionalScheme);
        bank.sessionCalls.put("json/setCardLimitsAndTransactionalScheme", calls::setCardLimitsAndTransactionalScheme);
        registerCardBindingAndWallets(bank);
    }

    /**
     * The calls of another bank's card bound on the MPI page (json/mpiCardPage: the page's form, json/addCard) and of
     * a card added to a wallet (json/getAndroidOpc).
     */
    static void registerCardBindingAndWallets(Bank bank) {
        ProductCalls calls = new ProductCalls(bank);
        Map<String, JsonObject> pageBindings = new HashMap<>(); // the page's order id -> the card entered there
        bank.publicCalls.put("json/mpiCardPage", call -> mpiCardPage(bank, pageBindings, call));
        bank.sessionCalls.put("json/addCard", call -> addCard(bank, pageBindings, call));
        bank.sessionCalls.put("json/getAndroidOpc", calls::getAndroidOpc);
    }

    /**
     * The MPI page (bankInfo's mpiSettings.url, which the app's CardWebViewFragment opens with "merchant", "rnd" and
     * "backurl"): its form sent with the card's "pan", "expiry" (MM/YY) and "cvc". The card is checked and held under
     * a new order id; the answer's "location" is where the page sends the browser: the back URL with the order id and
     * the card's masked number.
     */
    static JsonElement mpiCardPage(Bank bank, Map<String, JsonObject> pageBindings, Call call) throws BankError {
        JsonObject mpi = bank.bankInfo.getAsJsonObject("settings").getAsJsonObject("mpiSettings");
        String pan = Bank.text(call.param("pan")).replace(" ", "");
        String backUrl = Bank.text(call.param("backurl"));
        if (mpi == null || !Objects.equals(string(mpi, "merchantId"), call.param("merchant"))) {
            throw new BankError(SERVER_MESSAGE, "Магазин " + call.param("merchant") + " не найден");
        } else if (backUrl.isEmpty() || Bank.text(call.param("rnd")).isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Страница открыта без адреса возврата");
        } else if (!pan.matches("\\d{16,19}") || !luhn(pan)) {
            throw new BankError(SERVER_MESSAGE, "Неверный номер карты");
        }
        Matcher expiry = Pattern.compile("(0[1-9]|1[0-2])/(\\d{2})").matcher(Bank.text(call.param("expiry")));
        if (!expiry.matches() || LocalDate.of(2000 + Integer.parseInt(expiry.group(2)), Integer.parseInt(expiry.group(1)), 1)
                .plusMonths(1).isBefore(LocalDate.now().plusDays(1))) {
            throw new BankError(SERVER_MESSAGE, "Неверный срок действия карты");
        } else if (!Bank.text(call.param("cvc")).matches("\\d{3}")) {
            throw new BankError(SERVER_MESSAGE, "Неверный код CVC");
        }
        String orderId = String.valueOf(1_000_000 + pageBindings.size() + 1);
        JsonObject card = with("pan", new JsonPrimitive(pan));
        card.addProperty("rnd", call.param("rnd"));
        pageBindings.put(orderId, card);
        String panMask = pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        return with("location", new JsonPrimitive(backUrl + (backUrl.contains("?") ? "&" : "?") + "orderId=" + orderId + "&panmask=" + panMask));
    }

    /**
     * Parsed by AddOtherCardRequest (B2PCard.parse): the card bound on the MPI page, whose back URL ("params") names
     * its order id, with the "rnd" the page was opened with, becomes the user's other bank's card (one that pays if
     * "writeOff"), listed in the finances' b2pCards.
     */
    static JsonElement addCard(Bank bank, Map<String, JsonObject> pageBindings, Call call) throws BankError {
        Matcher orderId = Pattern.compile("[?&]orderId=(\\d+)").matcher(Bank.text(call.param("params")));
        JsonObject bound = orderId.find() ? pageBindings.get(orderId.group(1)) : null;
        if (bound == null || !Objects.equals(string(bound, "rnd"), call.param("rnd"))) {
            throw new BankError(SERVER_MESSAGE, "Карта не привязана: повторите ввод карты");
        }
        pageBindings.remove(orderId.group(1));
        String pan = string(bound, "pan");
        JsonArray b2pCards = bank.data.getAsJsonArray("b2pCards");
        long cardId = 0;
        for (JsonElement card : b2pCards) {
            cardId = Math.max(cardId, card.getAsJsonObject().get("cardId").getAsLong());
        }
        JsonObject card = with("cardId", new JsonPrimitive(cardId + 1));
        card.addProperty("alias", pan.startsWith("4") ? "Visa" : pan.startsWith("2") ? "Мир" : pan.startsWith("5") ? "Mastercard" : null);
        card.addProperty("panTail", pan.substring(pan.length() - 4));
        card.addProperty("canPay", Boolean.parseBoolean(call.param("writeOff")));
        card.addProperty("ownBank", false);
        b2pCards.add(card);
        return card;
    }

    /**
     * Parsed by GetAndroidOpcRequest / GetSamsungOpcRequest (CardTokenizationData.parse): the opaque payment card
     * ("jwe", base64 of its JSON) that adds the user's working card "cardId" to the wallet "walletAccountId" of the
     * device "deviceId" ("payType" Google Pay or Samsung Pay, the app's "appId" and "walletProvider"), naming the
     * token the bank approves (listed in the card's androidPayCardTokens for Google Pay); with the user's address if
     * "needAddress".
     */
    JsonElement getAndroidOpc(Call call) throws BankError {
        bank.checkBank(call);
        String cardId = call.param("cardId");
        String payType = Bank.text(call.param("payType"));
        if (cardId == null || !cardId.contains("#")) {
            throw new BankError(SERVER_MESSAGE, "Карта " + cardId + " не найдена");
        } else if (!payType.equals("Google Pay") && !payType.equals("Samsung Pay")) {
            throw new BankError(SERVER_MESSAGE, "Кошелёк " + payType + " не поддерживается");
        }
        JsonObject card = product(cardId);
        if (!"WORK".equals(string(card, "status"))) {
            throw new BankError(SERVER_MESSAGE, "Карта «" + string(card, "name") + "» заблокирована");
        } else if (!Bank.bool(card, "canAddToAndroidPay")) {
            throw new BankError(SERVER_MESSAGE, "Карту «" + string(card, "name") + "» нельзя добавить в " + payType);
        }
        for (String required : List.of("walletAccountId", "deviceId", "appId", "walletProvider")) {
            if (Bank.text(call.param(required)).isEmpty()) {
                throw new BankError(SERVER_MESSAGE, payType + ": не указан " + required);
            }
        }
        StringBuilder tokenReferenceId = new StringBuilder("DNITHE");
        SecureRandom random = new SecureRandom();
        while (tokenReferenceId.length() < 26) {
            tokenReferenceId.append(random.nextInt(10));
        }
        String number = string(card, "num");
        JsonObject opc = with("tokenReferenceId", new JsonPrimitive(tokenReferenceId.toString()));
        for (String param : List.of("walletAccountId", "deviceId", "appId", "walletProvider")) {
            opc.addProperty(param, call.param(param));
        }
        opc.addProperty("lastDigits", number.substring(number.length() - 4));
        opc.addProperty("expiry", string(card, "expireDateForCard"));
        opc.addProperty("cardholderName", string(card, "cardHolderName"));
        if (payType.equals("Google Pay")) {
            if (!card.has("androidPayCardTokens")) {
                card.add("androidPayCardTokens", new JsonArray());
            }
            card.getAsJsonArray("androidPayCardTokens").add(with("tokenReferenceId", new JsonPrimitive(tokenReferenceId.toString())));
        }
        JsonObject answer = with("jwe", new JsonPrimitive(Base64.getUrlEncoder().encodeToString(opc.toString().getBytes(StandardCharsets.UTF_8))));
        if (Boolean.parseBoolean(call.param("needAddress"))) {
            answer.add("address", bank.user.get("address"));
        }
        return answer;
    }

    /** The card number's check digit (Luhn) is right. */
    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    // ---- the finances list's actions

    /**
     * Parsed by ProductVisibilityRequest: hides the "product" or shows it again ("show"); a card shown again shows its
     * hidden account too, named as "parentProduct"; an account hidden hides its cards.
     */
    JsonElement setProductVisibility(Call call) throws BankError {
        bank.checkBank(call);
        boolean show = Boolean.parseBoolean(call.param("show"));
        JsonObject product = product(call.param("product"));
        JsonObject answer = new JsonObject();
        product.addProperty("hidden", !show);
        Matcher id = PRODUCT.matcher(call.param("product"));
        id.matches();
        if (id.group(1).equals("AC")) {
            JsonObject account = bank.account(call.param("product"));
            if (id.group(3) != null && show && Bank.bool(account, "hidden")) {
                account.addProperty("hidden", false);
                answer.addProperty("parentProduct", "AC_" + string(account, "id"));
            } else if (id.group(3) == null && !show) {
                for (JsonObject card : cards(account)) {
                    card.addProperty("hidden", true);
                }
            }
        }
        return answer;
    }

    /** Parsed by ChangeProductNameRequest (only the result): the "product"'s new "name". */
    JsonElement changeProductName(Call call) throws BankError {
        bank.checkBank(call);
        String name = Bank.text(call.param("name"));
        if (name.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите название продукта");
        } else if (name.length() > 100) {
            throw new BankError(SERVER_MESSAGE, "Название длиннее 100 знаков");
        }
        String productId = call.param("product");
        JsonObject product = product(productId);
        String type = productId.substring(0, 2);
        product.addProperty(type.equals("BC") ? "alias" : type.equals("AC") ? "name" : "productName", name);
        return null;
    }

    /** Parsed by DeleteMPICardRequest (only the result): the other bank's card "cardId" is unbound. */
    JsonElement deleteMPICard(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject card = product("BC_" + call.param("cardId"));
        bank.data.getAsJsonArray("b2pCards").remove(card);
        return null;
    }

    // ---- accounts

    /** The requisites' QR code of the account (GOST R 56042 "ST00012" payment string), as Account.parse reads "qrCode". */
    static String qrCode(JsonObject account, JsonObject bankInfo) {
        return "ST00012|Name=" + string(account.getAsJsonObject("details"), "ownerFio") + "|PersonalAcc=" + string(account, "number")
                + "|BankName=" + string(bankInfo, "fullName") + "|BIC=" + string(bankInfo, "bic")
                + "|CorrespAcc=" + string(bankInfo, "corAccount") + "|PayeeINN=" + string(bankInfo, "inn");
    }

    /**
     * Parsed by AccountCloseFormRequest (AccountCloseForm.parse): where the rest of the account "accountId" can go:
     * to another open account of the user in its currency (OWN, the app's ids) or in cash at the bank (CASH).
     */
    JsonElement accountCloseForm(Call call) throws BankError {
        JsonObject account = closingAccount(call);
        JsonArray own = new JsonArray();
        for (JsonElement id : bank.accountIds(Bank.currencyCode(account), "creditAvailable")) {
            if (!id.getAsString().equals("AC_" + string(account, "id"))) {
                own.add(id);
            }
        }
        JsonArray directions = new JsonArray();
        JsonObject toOwn = with("direction", new JsonPrimitive("OWN"));
        toOwn.add("accounts", own);
        directions.add(toOwn);
        directions.add(with("direction", new JsonPrimitive("CASH")));
        return with("accounts", directions);
    }

    /**
     * Parsed by CloseAccountRequest (only the result): closes the account "accountId" today; its rest goes to the
     * user's account "payeeProduct" (transferDirection OWN, booked on both) or is paid out in cash (CASH).
     */
    JsonElement closeAccount(Call call) throws BankError {
        JsonObject account = closingAccount(call);
        String direction = call.param("transferDirection");
        BigDecimal rest = account.get("balance").getAsBigDecimal();
        String now = LocalDateTime.now().format(Bank.DATE_TIME);
        if ("OWN".equals(direction)) {
            JsonObject to = bank.ownAccount(call.param("payeeProduct"), Bank.currencyCode(account), "creditAvailable", "Выберите счёт для остатка");
            if (to == account) {
                throw new BankError(SERVER_MESSAGE, "Выберите другой счёт для остатка");
            }
            if (rest.signum() > 0) {
                to.addProperty("balance", to.get("balance").getAsBigDecimal().add(rest));
                bank.operation(account, null, rest.negate(), "TRANSFERS", now, "Перевод остатка при закрытии счёта").add("payeeAccountNumber", to.get("number"));
                bank.operation(to, null, rest, "TRANSFERS", now, "Перевод остатка при закрытии счёта").add("payerAccount", account.get("number"));
                bank.operations.sort(Bank.NEWEST_FIRST);
            }
        } else if (!"CASH".equals(direction)) {
            throw new BankError(SERVER_MESSAGE, "Выберите, куда перевести остаток");
        }
        account.addProperty("balance", BigDecimal.ZERO);
        account.addProperty("closeDateS", LocalDate.now().format(Bank.DATE));
        return null;
    }

    /** The open account "accountId" the user may close (the bank's closeAccountEnabled, its permission closeEnabled). */
    JsonObject closingAccount(Call call) throws BankError {
        if (!Bank.bool(bank.bankInfo.getAsJsonObject("settings"), "closeAccountEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Закрытие счетов в мобильном банке недоступно");
        }
        JsonObject account = bank.account("AC_" + call.param("accountId"));
        if (!Bank.permitted(account, "closeEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Счёт «" + string(account, "name") + "» закрывается только в офисе банка");
        }
        return account;
    }

    // ---- cards

    /** Parsed by CardChangePinRequest (only the result): the new four-digit "pin" of the card "cardId" (the app's id) that allows it. */
    JsonElement changeCardPin(Call call) throws BankError {
        bank.checkBank(call);
        String cardId = call.param("cardId");
        if (cardId == null || !cardId.contains("#")) {
            throw new BankError(SERVER_MESSAGE, "Карта " + cardId + " не найдена");
        }
        JsonObject card = product(cardId);
        String pin = Bank.text(call.param("pin"));
        if (!Bank.bool(card, "changePinEnabled") || !"WORK".equals(string(card, "status"))) {
            throw new BankError(SERVER_MESSAGE, "Смена ПИН-кода карты недоступна");
        } else if (!pin.matches("\\d{4}")) {
            throw new BankError(SERVER_MESSAGE, "ПИН-код - четыре цифры");
        }
        cardPins.put(cardId, pin);
        return null;
    }

    /**
     * Parsed by GetCardPermissionsRequest (CardSecurity.parseToList): the card "product"'s operations allowed
     * ("permission", switched by the user if transSchemesAvailable) and its limits per category and period, as
     * bank.json's card holds them in "cardLimits".
     */
    JsonElement getCardLimitsAndTransactionalScheme(Call call) throws BankError {
        bank.checkBank(call);
        return limitedCard(call.param("product")).get("cardLimits");
    }

    /**
     * Parsed by ControlCardLimitRequest (only the result): of the card "product", the "permissions" listed are on,
     * the others off (if the card's scheme may be changed); the "limits" changed (categoryCode, code, periodCode,
     * value) take their new value, each one the user may set and within its maximum.
     */
    JsonElement setCardLimitsAndTransactionalScheme(Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        bank.checkBank(call);
        JsonObject cardLimits = limitedCard(string(request, "product")).getAsJsonObject("cardLimits");
        JsonArray securities = cardLimits.getAsJsonArray("securities");
        List<JsonObject> changed = new ArrayList<>();
        JsonArray limits = request.has("limits") && request.get("limits").isJsonArray() ? request.getAsJsonArray("limits") : new JsonArray();
        for (JsonElement element : limits) {
            JsonObject change = element.getAsJsonObject();
            JsonObject limit = null;
            for (JsonElement security : securities) {
                JsonObject category = security.getAsJsonObject().getAsJsonObject("category");
                if (category != null && Objects.equals(string(category, "code"), string(change, "categoryCode"))) {
                    limit = find(category.getAsJsonArray("limits"), "periodCode", string(change, "periodCode"));
                }
            }
            if (limit == null || !Objects.equals(string(limit, "code"), string(change, "code"))) {
                throw new BankError(SERVER_MESSAGE, "Лимит " + string(change, "code") + " не найден");
            } else if (!Bank.bool(limit, "canInputAmount")) {
                throw new BankError(SERVER_MESSAGE, "Лимит «" + string(change, "code") + "» меняется только в офисе банка");
            } else if (!change.has("value") || change.get("value").getAsBigDecimal().signum() < 0) {
                throw new BankError(SERVER_MESSAGE, "Укажите сумму лимита");
            } else if (change.get("value").getAsBigDecimal().compareTo(limit.get("maxLimitValue").getAsBigDecimal()) > 0) {
                throw new BankError(SERVER_MESSAGE, "Лимит больше максимального: " + limit.get("maxLimitValue").getAsBigDecimal().toPlainString());
            }
            changed.add(limit);
        }
        if (Bank.bool(cardLimits, "transSchemesAvailable") && request.has("permissions") && request.get("permissions").isJsonArray()) {
            JsonArray on = request.getAsJsonArray("permissions");
            for (JsonElement security : securities) {
                JsonObject permission = security.getAsJsonObject().getAsJsonObject("permission");
                if (permission != null) {
                    permission.addProperty("active", on.contains(permission.get("id")));
                }
            }
        }
        for (int i = 0; i < changed.size(); i++) {
            changed.get(i).add("setLimitValue", limits.get(i).getAsJsonObject().get("value"));
        }
        return null;
    }

    /** The card (the app's id) whose limits and operations the user may see and set (showLimitsAndTransScheme or showTransSchemes). */
    JsonObject limitedCard(String cardId) throws BankError {
        if (cardId == null || !cardId.contains("#")) {
            throw new BankError(SERVER_MESSAGE, "Карта " + cardId + " не найдена");
        }
        JsonObject card = product(cardId);
        if (!(Bank.bool(card, "showLimitsAndTransScheme") || Bank.bool(card, "showTransSchemes")) || !card.has("cardLimits")) {
            throw new BankError(SERVER_MESSAGE, "Лимиты карты «" + string(card, "name") + "» в мобильном банке недоступны");
        }
        return card;
    }

    /** Parsed by CardReissueRequest (CardReissueForm.parse): bank.json's reasons, the offices to take the new card at, whether the card can be blocked now. */
    JsonElement cardReissueForm(Call call) throws BankError {
        JsonObject card = reissuedCard(call);
        JsonObject answer = with("reasons", bank.data.get("cardReissueReasons"));
        answer.add("branches", bank.data.get("offices"));
        answer.addProperty("abilityBlockedCard", Bank.bool(card, "canLock"));
        return answer;
    }

    /**
     * Parsed by CardReissueRequest (only the result): the application to reissue the card "product" for the reason
     * "reasonId" (its "description" if the reason needs one), delivered to the office "officeId"; the card is blocked
     * now if "abilityBlockCard" is true. The card then shows the application's state.
     */
    JsonElement sendCardReissueApplication(Call call) throws BankError {
        JsonObject card = reissuedCard(call);
        JsonObject reason = find(bank.data.getAsJsonArray("cardReissueReasons"), "id", call.param("reasonId"));
        if (reason == null) {
            throw new BankError(SERVER_MESSAGE, "Укажите причину перевыпуска");
        } else if (Bank.bool(reason, "needClarify") && Bank.text(call.param("description")).isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Уточните причину перевыпуска");
        } else if (find(bank.data.getAsJsonArray("offices"), "id", call.param("officeId")) == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите офис получения карты");
        }
        if (Boolean.parseBoolean(call.param("abilityBlockCard"))) {
            card.addProperty("status", "LOCKED");
        }
        card.addProperty("cardReissueEnabled", false); // one application at a time
        JsonObject application = with("reasonId", reason.get("id"));
        application.addProperty("officeId", call.param("officeId"));
        application.addProperty("dateS", LocalDate.now().format(Bank.DATE));
        card.add("reissueApplication", application);
        return null;
    }

    /** The card "product" that the user may reissue (the bank's cardReissueEnabled, the card's own). */
    JsonObject reissuedCard(Call call) throws BankError {
        bank.checkBank(call);
        String cardId = call.param("product");
        if (!Bank.bool(bank.bankInfo.getAsJsonObject("settings"), "cardReissueEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Перевыпуск карт в мобильном банке недоступен");
        } else if (cardId == null || !cardId.contains("#")) {
            throw new BankError(SERVER_MESSAGE, "Карта " + cardId + " не найдена");
        }
        JsonObject card = product(cardId);
        if (!Bank.bool(card, "cardReissueEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Карту «" + string(card, "name") + "» перевыпускают только в офисе банка");
        }
        return card;
    }

    // ---- helpers

    /** The user's product (account, card, deposit, loan, other bank's card) of the app's id, or a BankError. */
    JsonObject product(String productId) throws BankError {
        Matcher id = PRODUCT.matcher(productId == null ? "" : productId);
        JsonObject product = null;
        if (!id.matches()) {
            throw new BankError(SERVER_MESSAGE, "Продукт " + productId + " не найден");
        } else if (id.group(1).equals("AC")) {
            JsonObject account = bank.findAccount(productId);
            product = account == null || id.group(3) == null ? account : card(account, id.group(3));
        } else {
            String list = id.group(1).equals("DP") ? "deposits" : id.group(1).equals("LN") ? "loans" : "b2pCards";
            product = find(bank.data.getAsJsonArray(list), id.group(1).equals("BC") ? "cardId" : "id", id.group(2));
        }
        if (product == null) {
            throw new BankError(SERVER_MESSAGE, "Продукт " + productId + " не найден");
        }
        return product;
    }

    /** The account's cards. */
    static List<JsonObject> cards(JsonObject account) {
        List<JsonObject> cards = new ArrayList<>();
        JsonArray limits = account.getAsJsonArray("limits");
        for (JsonElement limit : limits == null ? new JsonArray() : limits) {
            for (JsonElement card : limit.getAsJsonObject().getAsJsonArray("cards")) {
                cards.add(card.getAsJsonObject());
            }
        }
        return cards;
    }

    /** The account's card of the aux code, or null. */
    static JsonObject card(JsonObject account, String auxInfoCode) {
        for (JsonObject card : cards(account)) {
            if (auxInfoCode.equals(string(card, "auxInfoCode"))) {
                return card;
            }
        }
        return null;
    }
}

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
import java.math.RoundingMode;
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
        registerCardIssue(bank);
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
        JsonObject card = with("cardId", new JsonPrimitive(Bank.nextId(b2pCards, "cardId")));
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
     * device "deviceId" ("payType" Google Pay or Samsung Pay, the app's "appId" and the pay type's "walletProvider":
     * GOOGLE or SAMSUNG), naming the token the bank approves (listed in the card's androidPayCardTokens for Google
     * Pay); with the user's address if "needAddress".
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
        if (!call.param("walletProvider").equals(payType.equals("Google Pay") ? "GOOGLE" : "SAMSUNG")) {
            throw new BankError(SERVER_MESSAGE, payType + ": неизвестный кошелёк " + call.param("walletProvider"));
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
     * user's account "payeeProduct" (transferDirection OWN, booked on both) or is paid out in cash (CASH). Its signed
     * document goes to Free docs.
     */
    JsonElement closeAccount(Call call) throws BankError {
        JsonObject account = closingAccount(call);
        String direction = call.param("transferDirection");
        BigDecimal rest = account.get("balance").getAsBigDecimal();
        String now = LocalDateTime.now().format(Bank.DATE_TIME);
        JsonObject document = with("accountName", account.get("name"));
        document.add("accountCloseBankId", bank.bankInfo.get("id"));
        document.add("accNumber", account.get("number"));
        document.add("currency", account.get("currency"));
        document.addProperty("cashless", "OWN".equals(direction));
        if ("OWN".equals(direction)) {
            JsonObject to = bank.ownAccount(call.param("payeeProduct"), Bank.currencyCode(account), "creditAvailable", "Выберите счёт для остатка");
            if (to == account) {
                throw new BankError(SERVER_MESSAGE, "Выберите другой счёт для остатка");
            }
            document.add("payeeAccount", to.get("number"));
            document.add("payeeBank", bank.bankInfo.get("fullName"));
            document.add("payeeName", bank.user.get("name"));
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
        HistoryCalls.addDocument(bank, "ACCOUNT_CLOSE", "Закрытие счёта", document);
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
     * now if "abilityBlockCard" is true. The card then shows the application's state; the signed application goes to
     * Free docs.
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
        String number = string(card, "num");
        JsonObject document = with("cardName", new JsonPrimitive(string(card, "name") + " *" + number.substring(number.length() - 4)));
        document.add("accountNumber", bank.account(call.param("product")).get("number"));
        document.add("bank", bank.bankInfo.get("fullName"));
        document.addProperty("blockCard", Boolean.parseBoolean(call.param("abilityBlockCard")));
        document.add("officeTO", find(bank.data.getAsJsonArray("offices"), "id", call.param("officeId")));
        HistoryCalls.addDocument(bank, "CARD_REISSUE", "Перевыпуск карты", document);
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

    // ---- issuing cards

    static void registerCardIssue(Bank bank) {
        ProductCalls calls = new ProductCalls(bank);
        bank.sessionCalls.put("json/getCardIssueProducts", calls::getCardIssueProducts);
        bank.sessionCalls.put("json/getCityFilials", calls::getCityFilials);
        bank.sessionCalls.put("json/issueCard", calls::issueCard);
        bank.sessionCalls.put("json/vCardIssueForm", calls::vCardIssueForm);
        bank.sessionCalls.put("json/vCardIssueCommission", calls::vCardIssueCommission);
        bank.sessionCalls.put("json/vCardIssue", calls::vCardIssue);
    }

    /**
     * Parsed by GetCardIssueProductsRequest (CardProduct of each "products", the "cities" as names): bank.json's
     * cardIssue products (their currencies by code) and the cities of the bank's offices, where a card is received.
     */
    JsonElement getCardIssueProducts(Call call) throws BankError {
        JsonObject cardIssue = cardIssue(call);
        JsonArray products = new JsonArray();
        for (JsonElement element : cardIssue.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject().deepCopy();
            product.add("bankId", bank.bankInfo.get("id"));
            product.remove("account");
            product.remove("accountName");
            if (product.has("currencies")) {
                JsonArray currencies = new JsonArray();
                for (JsonElement code : product.getAsJsonArray("currencies")) {
                    currencies.add(bank.data.getAsJsonObject("currencies").get(code.getAsString()));
                }
                product.add("currencies", currencies);
            }
            products.add(product);
        }
        JsonArray cities = new JsonArray();
        for (JsonElement office : bank.data.getAsJsonArray("offices")) {
            JsonPrimitive city = new JsonPrimitive(city(office.getAsJsonObject()));
            if (!cities.contains(city)) {
                cities.add(city);
            }
        }
        JsonObject answer = with("products", products);
        answer.add("cities", cities);
        return answer;
    }

    /**
     * Parsed by GetCityFilialsRequest (FilialOffice of each "fillials"): the bank's offices in the "city" (its address
     * "г. <city>, ..."), where a card (section CARD_ISSUE), a credit card (CREDIT_APPLICATION) or cash (FREE_DOC) is received.
     */
    JsonElement getCityFilials(Call call) throws BankError {
        bank.checkBank(call);
        String city = Bank.text(call.param("city"));
        if (city.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Выберите город");
        }
        JsonArray filials = new JsonArray();
        for (JsonElement office : bank.data.getAsJsonArray("offices")) {
            if (city.equals(city(office.getAsJsonObject()))) {
                filials.add(office);
            }
        }
        return with("fillials", filials);
    }

    /**
     * Parsed by IssueCardRequest (only the result): a card of the product "id" in the "currency", of the payment system
     * "cardType" and design "plasticType", on a new card account; the "holderName" (Latin letters) if the product lets
     * the user write it, the "codeword" if it needs one, the office "filialId" to receive it at unless it is a
     * "digitalCard" (no plastic). The card works at once; the plastic one is delivered to the office.
     */
    JsonElement issueCard(Call call) throws BankError {
        JsonObject product = find(cardIssue(call).getAsJsonArray("products"), "id", call.param("id"));
        if (product == null || Bank.bool(product, "virtual") || product.has("creditProduct")) {
            throw new BankError(SERVER_MESSAGE, "Карта " + call.param("id") + " не выпускается");
        }
        String currency = call.param("currency");
        if (currency == null || !product.getAsJsonArray("currencies").contains(new JsonPrimitive(currency))) {
            throw new BankError(SERVER_MESSAGE, "Выберите валюту карты");
        }
        JsonObject cardType = find(product.getAsJsonArray("cardTypes"), "code", call.param("cardType"));
        if (cardType == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите платёжную систему");
        } else if (find(cardType.getAsJsonArray("plasticTypes"), "code", call.param("plasticType")) == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите дизайн карты");
        }
        String holderName = Bank.bool(product, "canEditHolderName") ? Bank.text(call.param("holderName")) : string(product, "holderName");
        if (holderName == null || !holderName.matches("[A-Za-z]+([ .\\-'][A-Za-z]+)*")) {
            throw new BankError(SERVER_MESSAGE, "Укажите имя и фамилию держателя латинскими буквами");
        } else if (Bank.bool(product, "needCodeword") && !Bank.text(call.param("codeword")).matches("[A-Za-zА-Яа-яЁё0-9]+")) {
            throw new BankError(SERVER_MESSAGE, "Укажите кодовое слово: буквы и цифры");
        }
        boolean digital = Boolean.parseBoolean(call.param("digitalCard"));
        if (digital && !Bank.bool(product, "digitalCard")) {
            throw new BankError(SERVER_MESSAGE, "Карта «" + string(product, "name") + "» выпускается только пластиковой");
        } else if (!digital && Bank.bool(product, "needOffice") && find(bank.data.getAsJsonArray("offices"), "id", call.param("filialId")) == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите офис получения карты");
        }
        JsonObject account = newAccount(currency, string(product, "accountName"), product.getAsJsonObject("account"));
        JsonObject card = newCard(account, string(cardType, "code"), string(product, "name"), holderName.toUpperCase());
        card.addProperty("status", "WORK");
        card.addProperty("digitalCard", digital);
        card.addProperty("plasticType", call.param("plasticType"));
        card.addProperty("smsInforming", Boolean.parseBoolean(call.param("smsInforming")));
        if (!digital) {
            card.addProperty("filialId", call.param("filialId"));
        }
        return null;
    }

    /**
     * Parsed by VCardIssueFormRequest (VCardIssueForm.parse): the user's rouble accounts a virtual card can be linked
     * to (or a new account, if openAccountEnabled), those its first sum and the bank's commission are paid from, and
     * bank.json's cardIssue.virtualCard sums and agreement.
     */
    JsonElement vCardIssueForm(Call call) throws BankError {
        JsonObject virtualCard = cardIssue(call).getAsJsonObject("virtualCard");
        JsonObject answer = with("accounts", bank.accountIds(HistoryCalls.ROUBLES, "canPay"));
        answer.add("accountsForDebiting", bank.accountIds(HistoryCalls.ROUBLES, "debitAvailable"));
        for (String key : new String[]{"openAccountEnabled", "minSum", "maxSum", "agreement"}) {
            answer.add(key, virtualCard.get(key));
        }
        return answer;
    }

    /** Parsed by VCardIssueRequest (Commission.parse): the bank's commission for a virtual card funded with "amount", and the total to pay. */
    JsonElement vCardIssueCommission(Call call) throws BankError {
        JsonObject virtualCard = cardIssue(call).getAsJsonObject("virtualCard");
        BigDecimal amount = vCardAmount(virtualCard, call.param("amount"));
        BigDecimal commission = vCardCommission(virtualCard, amount);
        JsonElement roubles = bank.data.getAsJsonObject("currencies").get(HistoryCalls.ROUBLES);
        JsonObject answer = with("commissionAmount", new JsonPrimitive(commission));
        answer.add("commissionCurrency", roubles);
        answer.addProperty("totalAmount", amount.add(commission));
        answer.add("totalCurrency", roubles);
        return answer;
    }

    /**
     * Parsed by VCardIssueRequest (only the result): a virtual card on the rouble account "accountId" (or on a new
     * account, "openAccount"), funded with "amount"; the amount and the commission ("commissionAmount", "totalAmount"
     * as the bank counted them) are paid from the account "accountIdForDebit". The card works at once; its signed
     * document goes to Free docs.
     */
    JsonElement vCardIssue(Call call) throws BankError {
        JsonObject virtualCard = cardIssue(call).getAsJsonObject("virtualCard");
        BigDecimal amount = vCardAmount(virtualCard, call.param("amount"));
        BigDecimal commission = vCardCommission(virtualCard, amount);
        BigDecimal total = amount.add(commission);
        boolean openAccount = Boolean.parseBoolean(call.param("openAccount"));
        if (openAccount && !Bank.bool(virtualCard, "openAccountEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Выберите счёт для карты");
        }
        JsonObject account = openAccount ? null : bank.ownAccount("AC_" + call.param("accountId"), HistoryCalls.ROUBLES, "canPay", "Выберите счёт для карты");
        JsonObject from = bank.ownAccount("AC_" + call.param("accountIdForDebit"), HistoryCalls.ROUBLES, "debitAvailable", "Выберите счёт списания");
        if (!shows(call.param("commissionAmount"), commission) || !shows(call.param("totalAmount"), total)) {
            throw new BankError(SERVER_MESSAGE, "Комиссия изменилась: " + commission.toPlainString() + " руб., проверьте сумму");
        } else if (total.compareTo(from.get("balance").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Недостаточно средств на счёте «" + string(from, "name") + "»");
        }
        if (openAccount) {
            account = newAccount(HistoryCalls.ROUBLES, string(virtualCard, "accountName"), virtualCard.getAsJsonObject("account"));
        }
        JsonObject card = newCard(account, string(virtualCard, "typeId"), string(virtualCard, "name"), null);
        card.addProperty("virtual", true);
        card.addProperty("status", "WORK");
        String now = LocalDateTime.now().format(Bank.DATE_TIME);
        from.addProperty("balance", from.get("balance").getAsBigDecimal().subtract(total));
        account.addProperty("balance", account.get("balance").getAsBigDecimal().add(amount));
        if (account != from) {
            bank.operation(account, string(card, "auxInfoCode"), amount, "TRANSFERS", now, "Пополнение виртуальной карты").add("payerAccount", from.get("number"));
            bank.operation(from, null, amount.negate(), "TRANSFERS", now, "Пополнение виртуальной карты").add("payeeAccountNumber", account.get("number"));
        }
        if (commission.signum() > 0) {
            bank.operation(from, null, commission.negate(), "TRANSFERS", now, "Комиссия за выпуск виртуальной карты");
        }
        bank.operations.sort(Bank.NEWEST_FIRST);
        JsonObject document = with("linkToAccount", account.get("number"));
        document.addProperty("amount", amount);
        document.addProperty("commissionAmount", commission);
        document.addProperty("totalAmount", total);
        document.add("accountDebitNumber", from.get("number"));
        HistoryCalls.addDocument(bank, "VCARD_ISSUE", "Выпуск виртуальной карты", document);
        return null;
    }

    /** bank.json's cardIssue, if the bank issues cards in the mobile bank (cardIssueEnabled). */
    JsonObject cardIssue(Call call) throws BankError {
        bank.checkBank(call);
        if (!Bank.bool(bank.bankInfo.getAsJsonObject("settings"), "cardIssueEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Выпуск карт в мобильном банке недоступен");
        }
        return bank.data.getAsJsonObject("cardIssue");
    }

    /** A virtual card's first sum, within the bank's minimum and maximum. */
    static BigDecimal vCardAmount(JsonObject virtualCard, String amount) throws BankError {
        BigDecimal sum = Bank.sum(new JsonPrimitive(Bank.text(amount)));
        if (sum.compareTo(virtualCard.get("minSum").getAsBigDecimal()) < 0 || sum.compareTo(virtualCard.get("maxSum").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Сумма от " + virtualCard.get("minSum").getAsBigDecimal().toPlainString()
                    + " до " + virtualCard.get("maxSum").getAsBigDecimal().toPlainString() + " руб.");
        }
        return sum;
    }

    /** Whether the sum the form shows ("5 100.00") is the bank's sum. */
    static boolean shows(String shown, BigDecimal sum) {
        try {
            return new BigDecimal(Bank.text(shown).replaceAll("[\\s\u00a0]", "").replace(',', '.')).compareTo(sum) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The bank's commission for a virtual card: its percent of the sum, not less than its minimum. */
    static BigDecimal vCardCommission(JsonObject virtualCard, BigDecimal amount) {
        JsonObject commission = virtualCard.getAsJsonObject("commission");
        BigDecimal percent = amount.multiply(commission.get("percent").getAsBigDecimal()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return percent.max(commission.get("minAmount").getAsBigDecimal());
    }

    /** A new account of the user in the currency, of the permissions of the product's "account", without money; added to the user's accounts. */
    JsonObject newAccount(String currency, String name, JsonObject product) {
        JsonArray accounts = bank.data.getAsJsonArray("accounts");
        long id = Bank.nextId(accounts, "id");
        JsonObject account = with("id", new JsonPrimitive(id));
        account.add("bankId", bank.bankInfo.get("id"));
        account.addProperty("number", bank.productNumber("40817", currency, id));
        account.addProperty("name", name);
        account.add("currency", bank.data.getAsJsonObject("currencies").get(currency));
        account.addProperty("balance", BigDecimal.ZERO);
        account.addProperty("show", true);
        JsonObject details = with("openDate", new JsonPrimitive(LocalDate.now().format(Bank.DATE)));
        details.add("ownerFio", bank.user.get("name"));
        account.add("details", details);
        account.add("permissions", product.getAsJsonObject("permissions").deepCopy());
        JsonObject setting = new JsonObject();
        for (String key : new String[]{"cardsForServiceDt", "cardsForOwnDt", "cardsForOwnKt", "cardsForPhoneTransfer"}) {
            setting.add(key, with("mode", new JsonPrimitive("WITHOUT_CARDS")));
        }
        account.add("setting", setting);
        account.add("limits", new JsonArray());
        accounts.add(account);
        return account;
    }

    /** A new card of the account (its number's last digits the account's id), valid three years, added to the account's cards. */
    JsonObject newCard(JsonObject account, String typeId, String name, String holderName) {
        List<JsonObject> cards = cards(account);
        String id = string(account, "id");
        JsonObject card = with("auxInfoCode", new JsonPrimitive("C" + id + (cards.size() + 1)));
        card.addProperty("typeId", typeId);
        card.addProperty("num", ("MIR".equals(typeId) ? "2200" : "VISA".equals(typeId) ? "4276" : "5469") + " **** **** "
                + String.format("%02d%02d", Long.parseLong(id) % 100, cards.size() + 1));
        card.addProperty("name", name);
        if (holderName != null) {
            card.addProperty("cardHolderName", holderName);
        }
        LocalDate expiry = LocalDate.now().plusYears(3);
        card.addProperty("expireDateS", expiry.format(Bank.DATE));
        card.addProperty("expireDateForCard", String.format("%02d/%02d", expiry.getMonthValue(), expiry.getYear() % 100));
        card.addProperty("allowStatement", true);
        JsonArray limits = account.getAsJsonArray("limits");
        if (limits.size() == 0) {
            limits.add(with("cards", new JsonArray()));
        }
        limits.get(0).getAsJsonObject().getAsJsonArray("cards").add(card);
        return card;
    }

    /** The city of the office's address, "г. <city>, ...". */
    static String city(JsonObject office) {
        String address = string(office, "address");
        return address.substring(address.startsWith("г. ") ? 3 : 0, address.contains(",") ? address.indexOf(',') : address.length());
    }
}

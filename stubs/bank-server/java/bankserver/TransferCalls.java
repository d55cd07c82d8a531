// Stand-in for the bank's server (not the bank's real server): the calls of exchange, transfers by requisites, budget, abroad, Zolotaya Korona, card to card, fast payments, QR, 3-D Secure.
package bankserver;

import static bankserver.Bank.DATE;
import static bankserver.Bank.SERVER_MESSAGE;
import static bankserver.Bank.currencyCode;
import static bankserver.Bank.permitted;
import static bankserver.Bank.shortName;
import static bankserver.Bank.string;
import static bankserver.Bank.sum;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

final class TransferCalls {
    static final String RUB = "RUR"; // the currency the bank's rates are quoted in

    private final Bank bank;

    private TransferCalls(Bank bank) {
        this.bank = bank;
    }

    static void register(Bank bank) {
        TransferCalls calls = new TransferCalls(bank);
        registerBonusAndCardTransfers(bank);
        bank.sessionCalls.put("json/getOnlineRate", calls::onlineRate);
        Bank.Handler ownTransfer = bank.sessionCalls.get("json/transferRequest");
        bank.sessionCalls.put("json/transferRequest", call -> calls.isExchange(call) ? calls.exchange(call) : ownTransfer.answer(call));
        bank.sessionCalls.put("json/getNetworkBanks", calls::networkBanks);
        bank.sessionCalls.put("json/getUserByAccountNumber", calls::userByAccountNumber);
        bank.sessionCalls.put("json/findRequisites", calls::findRequisites);
        bank.sessionCalls.put("json/findKbk104", call -> calls.budgetCodes(call, "kbk"));
        bank.sessionCalls.put("json/findOktmo105", call -> calls.budgetCodes(call, "oktmo"));
        bank.sessionCalls.put("json/budgetPayFormChangeEvent", calls::budgetPayFormChangeEvent);
        bank.sessionCalls.put("json/payBudget", calls::payBudget);
        bank.sessionCalls.put("json/getDpCountryAndCity", calls::dpCountryAndCity);
        bank.sessionCalls.put("json/getDpCommission", calls::dpCommission);
        bank.sessionCalls.put("json/transferDp", calls::transferDp);
        bank.sessionCalls.put("json/getDpTransferState", calls::dpTransferState);
        bank.sessionCalls.put("json/changeDpTransfer", calls::changeDpTransfer);
        bank.sessionCalls.put("json/fpsPayeeBanks", calls::fpsPayeeBanks);
        bank.sessionCalls.put("json/fpsTransfer", calls::fpsTransfer);
        bank.sessionCalls.put("json/pingFpsTransferStatus", calls::pingFpsTransferStatus);
        bank.sessionCalls.put("json/findCountry", calls::findCountry);
        bank.sessionCalls.put("json/findBank", calls::findBank);
        bank.sessionCalls.put("json/curTransfer", calls::curTransfer);
        bank.sessionCalls.put("json/qrFormParams", calls::qrFormParams);
        registerQrCash(bank);
        Bank.Handler organizationTransfer = bank.sessionCalls.get("json/transferToOtherAccount");
        bank.sessionCalls.put("json/transferToOtherAccount", call -> call.requestObject != null
                && "OTHER_ACC_OWN_BANK".equals(string(call.requestObject, "section")) ? calls.transferToClient(call) : organizationTransfer.answer(call));
    }

    /** The calls of bonus transfers, card to card transfers and 3-D Secure. */
    static void registerBonusAndCardTransfers(Bank bank) {
        TransferCalls calls = new TransferCalls(bank);
        bank.sessionCalls.put("json/getLoyaltyBonusValidator", calls::loyaltyBonusValidator);
        bank.sessionCalls.put("json/loyaltyBonusTransfer", calls::loyaltyBonusTransfer);
        bank.sessionCalls.put("json/getUserByCard", calls::userByCard);
        bank.sessionCalls.put("json/cardToCardTransfer", calls::cardToCardTransfer);
        bank.sessionCalls.put("json/b2pCardToCardTransfer", calls::b2pCardToCardTransfer);
        bank.sessionCalls.put("json/3dsVerify", calls::verify3ds);
    }

    // ---- bonus transfer: a card's bonuses of its loyalty program (bank.json's loyalty) credited in roubles to a product

    /** The user's card "cardId" whose bonuses may be transferred (canChooseBonusTransfer, a loyalty program's). */
    JsonObject bonusCard(String cardId) throws BankError {
        JsonObject card = LoyaltyCalls.card(bank, cardId);
        if (!Bank.bool(card, "canChooseBonusTransfer") || !card.has("loyaltyId")) {
            throw new BankError(SERVER_MESSAGE, "С карты «" + string(card, "name") + "» бонусы не переводятся");
        }
        return card;
    }

    /** The limits and the worth of a bonus transfer of the card's program. */
    JsonObject bonusTransfer(JsonObject card) throws BankError {
        return LoyaltyCalls.program(bank, string(card, "loyaltyId")).getAsJsonObject("bonusTransfer");
    }

    /**
     * Parsed by CardBonusRequest (BonusCardValidate: "minAmount", "maxAmount"): the bonuses the card "cardId" may transfer
     * at once, its program's minimum to its maximum, no more than the card has (0 when it has fewer than the minimum).
     */
    JsonElement loyaltyBonusValidator(Call call) throws BankError {
        JsonObject card = bonusCard(call.param("cardId"));
        JsonObject limits = bonusTransfer(card);
        BigDecimal bonuses = card.get("bonusBalance").getAsBigDecimal();
        BigDecimal min = limits.get("minAmount").getAsBigDecimal();
        BigDecimal max = limits.get("maxAmount").getAsBigDecimal().min(bonuses);
        JsonObject answer = Bank.with("minAmount", new JsonPrimitive(min));
        answer.addProperty("maxAmount", max.compareTo(min) < 0 ? BigDecimal.ZERO : max);
        return answer;
    }

    /**
     * Parsed by CardBonusRequest (the answer's message, shown): "amount" bonuses of the card "fromCardId", within the
     * validator's limits, transferred to "toCardId" (a product of the accounts' cardsForBonusTransfer setting): the card's
     * bonuses (and the user's of the program, bonusBalances) go down, the product's account gets their roubles.
     */
    JsonElement loyaltyBonusTransfer(Call call) throws BankError {
        JsonObject card = bonusCard(call.param("fromCardId"));
        JsonObject limits = bonusTransfer(card);
        BigDecimal amount = sum(new JsonPrimitive(String.valueOf(call.param("amount"))));
        BigDecimal bonuses = card.get("bonusBalance").getAsBigDecimal();
        if (amount.compareTo(limits.get("minAmount").getAsBigDecimal()) < 0) {
            throw new BankError(SERVER_MESSAGE, "Можно перевести не меньше " + limits.get("minAmount").getAsString() + " бонусов");
        } else if (amount.compareTo(limits.get("maxAmount").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Можно перевести не больше " + limits.get("maxAmount").getAsString() + " бонусов");
        } else if (amount.compareTo(bonuses) > 0) {
            throw new BankError(SERVER_MESSAGE, "Недостаточно бонусов: на карте " + bonuses.toPlainString());
        }
        String toId = call.param("toCardId");
        JsonObject payee = bank.account(toId);
        JsonObject setting = payee.getAsJsonObject("setting").getAsJsonObject("cardsForBonusTransfer");
        String aux = toId.contains("#") ? toId.substring(toId.indexOf('#') + 1) : null;
        boolean allowed = setting != null && (aux == null ? "WITHOUT_CARDS".equals(string(setting, "mode"))
                : "WITH_CARDS".equals(string(setting, "mode")) && setting.getAsJsonArray("cardInfoCodes").contains(new JsonPrimitive(aux)));
        if (!allowed || toId.equals(call.param("fromCardId"))) {
            throw new BankError(SERVER_MESSAGE, "На этот продукт бонусы не переводятся");
        }
        String loyaltyId = string(card, "loyaltyId");
        card.addProperty("bonusBalance", bonuses.subtract(amount));
        JsonObject balances = bank.data.getAsJsonObject("bonusBalances");
        if (balances.has(loyaltyId)) {
            balances.addProperty(loyaltyId, balances.get(loyaltyId).getAsBigDecimal().subtract(amount).max(BigDecimal.ZERO));
        }
        BigDecimal roubles = amount.multiply(limits.get("roublesPerBonus").getAsBigDecimal());
        payee.addProperty("balance", payee.get("balance").getAsBigDecimal().add(roubles));
        String name = aux == null ? string(payee, "name") : string(LoyaltyCalls.card(bank, toId), "name");
        bank.operation(payee, aux, roubles, "INCOME", LocalDateTime.now().format(Bank.DATE_TIME),
                "Перевод бонусов с карты «" + string(card, "name") + "»: " + amount.toPlainString() + " бонусов");
        call.message = "Переведено " + amount.toPlainString() + " бонусов на «" + name + "»";
        return null;
    }

    // ---- card to card: from the user's card to a card of another bank, one bound (b2pCards) or entered on the bank's card page

    /** A card payment waiting for its 3-D Secure confirmation: the call and its payee card. */
    private record Waiting3ds(Call call, String payee) {
    }

    /** The card payments waiting for their 3-D Secure confirmation, by their MD. */
    private final Map<String, Waiting3ds> waiting3ds = new HashMap<>();

    /**
     * Parsed by UserByCardRequest ("maskedCardPayeeName"): the name of the payee of the card "cardId" (an account of the
     * user's, or a card of another bank the user has bound: the user's own), none for a card the bank does not know.
     */
    JsonElement userByCard(Call call) throws BankError {
        bank.checkBank(call.param("bankId"));
        String cardId = Bank.text(call.param("cardId"));
        if (bank.findAccount("AC_" + cardId) == null && Bank.find(bank.data.getAsJsonArray("b2pCards"), "cardId", cardId) == null) {
            return new JsonObject();
        }
        String[] name = string(bank.user, "name").split(" ");
        return Bank.with("maskedCardPayeeName", new JsonPrimitive(name[1] + " " + name[2] + " " + name[0].charAt(0) + "."));
    }

    /**
     * Parsed by CardToCardTransferRequest (PayRequest: CompletedOperation): "amount" from the user's card "from" (its
     * account's cardToCardForOtherBank setting, the card's CVV after it) to the card entered on the bank's card page:
     * "params", the page's back URL, carries the card's "panmask" and the "rnd" the app gave the page (the same as the
     * call's "rnd"), for the merchant of the bank's otherBankC2CSettings. Over cardToCard's threeDsAbove it waits for 3-D Secure.
     */
    JsonElement cardToCardTransfer(Call call) throws BankError {
        JsonObject settings = bank.bankInfo.getAsJsonObject("settings").getAsJsonObject("otherBankC2CSettings");
        if (settings == null || !string(settings, "merchant").equals(call.param("merchant"))) {
            throw new BankError(SERVER_MESSAGE, "Перевод с карты на карту недоступен");
        }
        Map<String, String> page = query(Bank.text(call.param("params")));
        String panmask = page.getOrDefault("panmask", "").replace(" ", "");
        if (call.param("rnd") == null || !call.param("rnd").equals(page.get("rnd")) || !panmask.matches("\\d{6}\\*{2,9}\\d{4}")) {
            throw new BankError(SERVER_MESSAGE, "Карта получателя не введена: введите её номер ещё раз");
        }
        paramsAsRequest(call);
        return cardToCard(call, "*" + panmask.substring(panmask.length() - 4), false);
    }

    /**
     * Parsed by B2pCardToCardTransferRequest (CompletedOperation): "amount" from the user's card "from" to the card of
     * another bank the user has bound, "to" (BC_ and its b2pCards cardId). Over cardToCard's threeDsAbove it waits for 3-D Secure.
     */
    JsonElement b2pCardToCardTransfer(Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        String to = Bank.text(string(request, "to"));
        JsonObject card = to.startsWith("BC_") ? Bank.find(bank.data.getAsJsonArray("b2pCards"), "cardId", to.substring(3)) : null;
        if (card == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите карту получателя");
        }
        return cardToCard(call, string(card, "alias") + " *" + string(card, "panTail"), false);
    }

    /**
     * The card to card payment of the call to the card named payee, booked (see Bank.submit) or, over the threshold and
     * not yet confirmed, waiting for 3-D Secure: code 2 with the "url" of its card's bank's page (PaReq, MD, TermUrl).
     */
    JsonElement cardToCard(Call call, String payee, boolean confirmed) throws BankError {
        JsonObject request = call.requestObject;
        String[] card = Bank.text(string(request, "from")).split("#"); // AC_(account)#(card)#(its CVV)
        if (card.length != 3 || !card[2].matches("\\d{3}")) {
            throw new BankError(SERVER_MESSAGE, "Введите CVV карты списания");
        }
        String from = card[0] + "#" + card[1];
        JsonObject form = bank.paymentForm("CARD2CARD_EXTERNAL", null);
        JsonObject payer = bank.payer(form, from);
        JsonObject setting = payer.getAsJsonObject("setting").getAsJsonObject("cardToCardForOtherBank");
        if (setting == null || !setting.getAsJsonArray("cardInfoCodes").contains(new JsonPrimitive(card[1]))) {
            throw new BankError(SERVER_MESSAGE, "С этой карты перевод на карту другого банка недоступен");
        }
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("from", from);
        orderForm.addProperty("toCard", payee);
        orderForm.addProperty("sum", sum(request.get("amount")));
        JsonObject threeDs = bank.data.getAsJsonObject("cardToCard");
        if (orderForm.get("sum").getAsBigDecimal().compareTo(threeDs.get("threeDsAbove").getAsBigDecimal()) > 0
                && !confirmed && string(request, "commissionType") == null && !Bank.flag(request, "onlySaveTemplate")
                && orderForm.get("sum").getAsBigDecimal().compareTo(payer.get("balance").getAsBigDecimal()) <= 0) {
            String md = Bank.newId();
            waiting3ds.put(md, new Waiting3ds(call, payee));
            throw new BankError(2, "Подтвердите платёж на странице банка, выпустившего карту", Bank.with("url", new JsonPrimitive(
                    string(threeDs, "acsUrl") + "?PaReq=" + md.hashCode() + "&MD=" + md + "&TermUrl=backUrl")));
        }
        return bank.submit(call, form, orderForm, payer, null, payee, string(form, "details") + " " + payee, payee);
    }

    /**
     * Parsed as the call it confirms (Verify3DsRequest): the card payment waiting under "MD" booked, once its card's bank
     * has confirmed it ("PaRes", the answer of its 3-D Secure page); an unknown MD is refused.
     */
    JsonElement verify3ds(Call call) throws BankError {
        Waiting3ds payment = waiting3ds.get(Bank.text(call.param("MD")));
        if (payment == null) {
            throw new BankError(SERVER_MESSAGE, "Платёж для подтверждения не найден");
        } else if (Bank.text(call.param("PaRes")).isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Банк, выпустивший карту, не подтвердил платёж");
        }
        waiting3ds.remove(call.param("MD"));
        return cardToCard(payment.call(), payment.payee(), true);
    }

    // ---- currency exchange between the user's own accounts, at the bank's cashless rates of the day (bank.json's courses)

    /** An exchange: json/transferRequest between own accounts in two currencies. */
    boolean isExchange(Call call) {
        JsonObject request = call.requestObject;
        if (request == null) {
            return false;
        }
        JsonObject from = bank.findAccount(string(request, "from"));
        JsonObject to = bank.findAccount(string(request, "to"));
        return from != null && to != null && !currencyCode(from).equals(currencyCode(to));
    }

    /**
     * Parsed by GetOnlineRateRequest (OnlineRate.parse): the rate of the exchange "from" → "to" for the amount given in
     * either currency ("sumFrom" or "sumTo"): both amounts, the one calculated, and the rate as "fromValue" of the
     * debited currency for "toValue" of the credited one.
     */
    JsonElement onlineRate(Call call) throws BankError {
        bank.checkBank(call.param("bankID"));
        JsonObject from = exchangeAccount(call.param("from"), "debitAvailable");
        JsonObject to = exchangeAccount(call.param("to"), "creditAvailable");
        Exchange exchange = new Exchange(from, to, call.param("sumFrom"), call.param("sumTo"));
        JsonObject answer = new JsonObject();
        answer.addProperty("sumFrom", exchange.sumFrom);
        answer.addProperty("sumTo", exchange.sumTo);
        answer.addProperty("calculatedSum", exchange.calculated);
        answer.add("calculatedCurrency", (exchange.byDebit ? to : from).get("currency"));
        answer.add("fromCurrency", from.get("currency"));
        answer.add("toCurrency", to.get("currency"));
        answer.addProperty("fromValue", exchange.fromValue);
        answer.addProperty("toValue", exchange.toValue);
        answer.addProperty("rateComment", "Курс банка на " + LocalDate.now().format(DATE) + " для операций в мобильном банке");
        answer.addProperty("exchangeRateExpireTime", 0); // the rate of the day holds until the bank's next table
        return answer;
    }

    /**
     * Parsed by TransferRequest: the exchange of "sumFrom" (or for "sumTo") from one own account to another in another
     * currency at the rate of json/getOnlineRate: the debit booked as a transfer between own accounts (see Bank.submit),
     * the converted amount credited.
     */
    JsonElement exchange(Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        bank.checkBank(string(request, "bankID"));
        JsonObject form = bank.paymentForm("TRANSFER_OWN_INSIDE_BANK", null);
        JsonObject payer = bank.payer(form, string(request, "from"));
        JsonObject from = exchangeAccount(string(request, "from"), "debitAvailable");
        JsonObject payee = exchangeAccount(string(request, "to"), "creditAvailable");
        Exchange exchange = new Exchange(from, payee, string(request, "sumFrom"), string(request, "sumTo"));
        BigDecimal warnAbove = bank.data.getAsJsonObject("exchange").get("warnAbove").getAsBigDecimal();
        if (exchange.roubles.compareTo(warnAbove) > 0 && !"true".equals(call.param("sure"))) { // the user confirms a large exchange
            JsonObject warning = Bank.with("message", new JsonPrimitive("Сумма обмена больше " + warnAbove.toPlainString()
                    + " ₽. Курс банка для неё может отличаться от курса ЦБ. Продолжить обмен?"));
            JsonArray buttons = new JsonArray();
            JsonObject proceed = Bank.with("type", new JsonPrimitive("PROCEED"));
            proceed.addProperty("title", "CONFIRM");
            buttons.add(proceed);
            JsonObject cancel = Bank.with("type", new JsonPrimitive("CANCEL"));
            cancel.addProperty("title", "REFUSE");
            buttons.add(cancel);
            warning.add("buttons", buttons);
            JsonArray warnings = new JsonArray();
            warnings.add(warning);
            throw new BankError(5, "Подтвердите обмен", Bank.with("warnings", warnings));
        }
        JsonObject orderForm = new JsonObject();
        orderForm.add("from", request.get("from"));
        orderForm.add("to", request.get("to"));
        orderForm.addProperty("sum", exchange.sumFrom);
        String details = "Обмен валюты: " + exchange.sumFrom.toPlainString() + " " + currencyCode(from) + " → "
                + exchange.sumTo.toPlainString() + " " + currencyCode(payee);
        JsonObject answer = bank.submit(call, form, orderForm, payer, null, string(bank.user, "name"), details, shortName(payee)).getAsJsonObject();
        if (answer.has("amount")) { // paid: the converted amount credited
            JsonObject debit = Bank.find(bank.operations, "orderId", answer.get("orderId").getAsString());
            debit.add("payeeAccountNumber", payee.get("number"));
            payee.addProperty("balance", payee.get("balance").getAsBigDecimal().add(exchange.sumTo));
            JsonObject credit = bank.operation(payee, null, exchange.sumTo, string(debit, "category"), string(debit, "operDate"), details);
            credit.add("payerName", bank.user.get("name"));
            credit.add("payerAccount", payer.get("number"));
            bank.operations.sort(Bank.NEWEST_FIRST);
        }
        return answer;
    }

    // ---- transfers by requisites: to another client's account in the bank, the organization of an INN

    /** Parsed by GetNetworkBanksRequest (SelectItem.parseArray "items" by "bic"): the banks of the bank's network, this one. */
    JsonElement networkBanks(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject item = new JsonObject();
        item.add("id", bank.bankInfo.get("id"));
        item.add("name", bank.bankInfo.get("fullName"));
        item.add("bic", bank.bankInfo.get("bic"));
        JsonArray items = new JsonArray();
        items.add(item);
        return Bank.with("items", items);
    }

    /** The bank's other client whose account has the number, or a BankError. */
    JsonObject clientByAccount(String accountNumber, String bic) throws BankError {
        if (bic != null && !bic.isEmpty() && !bic.equals(string(bank.bankInfo, "bic"))) {
            throw new BankError(SERVER_MESSAGE, "Банк с БИК " + bic + " не входит в сеть " + string(bank.bankInfo, "name"));
        }
        String number = accountNumber == null ? "" : accountNumber.replaceAll("[\\s.]", "");
        if (!number.matches("\\d{20}")) {
            throw new BankError(SERVER_MESSAGE, "Счёт получателя — 20 цифр");
        }
        JsonObject client = Bank.find(bank.data.getAsJsonArray("clients"), "account", number);
        if (client == null) {
            throw new BankError(SERVER_MESSAGE, "Счёт " + number + " в " + string(bank.bankInfo, "name") + " не найден");
        }
        return client;
    }

    /** Parsed by GetUserByAccountNumber: {"bankBic","maskedPayeeName"} of the bank's client with the account number. */
    JsonElement userByAccountNumber(Call call) throws BankError {
        JsonObject client = clientByAccount(call.param("accountNumber"), call.param("bankBic"));
        JsonObject answer = Bank.with("bankBic", bank.bankInfo.get("bic"));
        answer.add("maskedPayeeName", client.get("shortName"));
        return answer;
    }

    /** Parsed by FindRequisites (SearchRequisitesResult): {"name","kpp"} of the organization of the "inn" (bank.json's organizations). */
    JsonElement findRequisites(Call call) throws BankError {
        String inn = call.param("inn") == null ? "" : call.param("inn").trim();
        if (!inn.matches("\\d{10}|\\d{12}")) {
            throw new BankError(SERVER_MESSAGE, "ИНН — 10 или 12 цифр");
        }
        JsonObject organization = Bank.find(bank.data.getAsJsonArray("organizations"), "inn", inn);
        if (organization == null) {
            throw new BankError(SERVER_MESSAGE, "Организация с ИНН " + inn + " не найдена");
        }
        JsonObject answer = Bank.with("name", organization.get("name"));
        answer.add("kpp", organization.get("kpp"));
        return answer;
    }

    /**
     * Parsed by TransferToOtherAccountRequest (section OTHER_ACC_OWN_BANK, the form's reqKeys): a transfer from "from"
     * of "amount" to the account "payeeAccountNumber" of the bank's client (clients' "account") named "payeeName" (as
     * json/getUserByAccountNumber masks it, or in full), with the "purpose"; see Bank.submit.
     */
    JsonElement transferToClient(Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        JsonObject form = bank.paymentForm("TRANSFER_OTHER_INSIDE_BANK", null);
        JsonObject payer = bank.payer(form, string(request, "from"));
        JsonObject client = clientByAccount(string(request, "payeeAccountNumber"), null);
        String name = Bank.text(string(request, "payeeName"));
        if (!name.equals(string(client, "shortName")) && !name.equalsIgnoreCase(string(client, "name"))) {
            throw new BankError(SERVER_MESSAGE, "Получатель не совпадает с владельцем счёта " + string(client, "account"));
        }
        String purpose = Bank.text(string(request, "purpose"));
        if (purpose.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите назначение платежа");
        }
        JsonObject orderForm = new JsonObject();
        orderForm.add("from", request.get("from"));
        orderForm.add("toAccNumber", client.get("account"));
        orderForm.add("toName", client.get("name"));
        orderForm.addProperty("purpose", purpose);
        orderForm.addProperty("sum", sum(request.get("amount")));
        return bank.submit(call, form, orderForm, payer, null, string(client, "name"), string(form, "details"), string(client, "shortName"));
    }

    // ---- budget payments: to the treasury account of a tax authority, with the budget codes of bank.json's budget

    /**
     * Parsed by SearchRequest (findKbk104 / findOktmo105: SelectItem of each "items" {"id","name"}): the budget
     * classification codes (KBK) or municipal codes (OKTMO) of bank.json's budget whose code or name has the searchString.
     */
    JsonElement budgetCodes(Call call, String kind) throws BankError {
        bank.checkBank(call);
        String search = Bank.text(call.param("searchString")).toLowerCase(java.util.Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonObject("budget").getAsJsonArray(kind)) {
            JsonObject code = element.getAsJsonObject();
            if (string(code, "id").contains(search) || string(code, "name").toLowerCase(java.util.Locale.ROOT).contains(search)) {
                items.add(code);
            }
        }
        return Bank.with("items", items);
    }

    /**
     * Parsed by BudgetRequest (BudgetForm.parse): the payer's and payment's fields of the budget form (bank.json's
     * budget "form"), each with the value the form sent ("defValue"), after the field "lastParamName" changed.
     */
    JsonElement budgetPayFormChangeEvent(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = bank.paymentForm("BUDGET", null).getAsJsonObject("formParams").getAsJsonObject("budgetForm").deepCopy();
        for (String fields : new String[]{"payerFields", "paymentFields"}) {
            for (JsonElement element : form.getAsJsonArray(fields)) {
                JsonObject field = element.getAsJsonObject();
                String value = call.param(string(field, "reqKey"));
                if (value != null && !value.isEmpty()) {
                    field.addProperty("defValue", value);
                }
            }
        }
        return form;
    }

    /**
     * Parsed by BudgetRequest (PayRequest: CompletedOperation): a budget payment from "from" of "amount" to the treasury
     * account "payeeAccountNumber" at the bank "payeeBankId" (its BIC, with "ks"), the authority "payeeName", "payeeInn",
     * "payeeKpp", the codes "payeeKbk104" and "payeeOktmo105" of bank.json's budget, the "purpose" and the fields of
     * the budget form (each checked by its validators and values); see Bank.submit.
     */
    JsonElement payBudget(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = bank.paymentForm("BUDGET", null);
        JsonObject payer = bank.payer(form, call.param("from"));
        JsonObject budget = bank.data.getAsJsonObject("budget");
        String accountNumber = Bank.text(call.param("payeeAccountNumber")).replaceAll("[\\s.]", "");
        JsonObject payeeBank = Bank.find(bank.data.getAsJsonArray("otherBanks"), "bic", call.param("payeeBankId"));
        String name = Bank.text(call.param("payeeName"));
        String inn = Bank.text(call.param("payeeInn"));
        String kpp = Bank.text(call.param("payeeKpp"));
        JsonObject kbk = Bank.find(budget.getAsJsonArray("kbk"), "id", call.param("payeeKbk104"));
        JsonObject oktmo = Bank.find(budget.getAsJsonArray("oktmo"), "id", call.param("payeeOktmo105"));
        String purpose = Bank.text(call.param("purpose"));
        if (!accountNumber.matches("\\d{20}")) {
            throw new BankError(SERVER_MESSAGE, "Счёт получателя — 20 цифр");
        } else if (payeeBank == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите банк получателя");
        } else if (!inn.matches("\\d{10}") || name.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите получателя: ИНН из 10 цифр и наименование");
        } else if (!kpp.matches("\\d{4}[\\dA-Z]{2}\\d{3}")) {
            throw new BankError(SERVER_MESSAGE, "КПП получателя — 9 знаков");
        } else if (kbk == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите КБК из справочника");
        } else if (oktmo == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите ОКТМО из справочника");
        } else if (purpose.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите назначение платежа");
        }
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("from", call.param("from"));
        orderForm.addProperty("toAccNumber", accountNumber);
        orderForm.add("toBank", Bank.shownBank(payeeBank));
        orderForm.addProperty("toName", name);
        orderForm.addProperty("toInn", inn);
        orderForm.addProperty("toKpp", kpp);
        orderForm.add("toKbk104", kbk);
        orderForm.add("toOktmo105", oktmo);
        JsonObject fields = form.getAsJsonObject("formParams").getAsJsonObject("budgetForm");
        for (String group : new String[]{"payerFields", "paymentFields"}) {
            for (JsonElement element : fields.getAsJsonArray(group)) {
                JsonObject field = element.getAsJsonObject();
                String value = call.param(string(field, "reqKey"));
                Bank.checkField(field, value);
                if (field.has("values") && Bank.find(field.getAsJsonArray("values"), "id", value) == null) {
                    throw new BankError(SERVER_MESSAGE, string(field, "name") + ": выберите значение из списка");
                }
                orderForm.addProperty(string(field, "reqKey"), value);
            }
        }
        orderForm.addProperty("purpose", purpose);
        orderForm.addProperty("sum", sum(new JsonPrimitive(Bank.text(call.param("amount")))));
        paramsAsRequest(call);
        return bank.submit(call, form, orderForm, payer, null, name, string(form, "details") + ": " + string(kbk, "name"), name);
    }

    /** The parameters of the link's query ("a=1&b=2"). */
    static Map<String, String> query(String link) {
        Map<String, String> params = new HashMap<>();
        int start = link.indexOf('?');
        BankServer.addForm(params, start < 0 ? null : link.substring(start + 1));
        return params;
    }

    /** The parameters of a call sent as parameters (a PayRequest) as its request object, which Bank.submit reads. */
    static void paramsAsRequest(Call call) {
        if (call.requestObject == null) {
            call.requestObject = new JsonObject();
            call.params.forEach(call.requestObject::addProperty);
        }
    }

    // ---- Zolotaya Korona: money sent to a person to be paid out in a town abroad (bank.json's zolotayaKorona)

    /**
     * Parsed by SearchRequest (getDpCountryAndCity: DpCountryAndCity.parse of each "items"): the countries whose name has
     * the searchString, or, with a "countryCode", that country's towns, each {"code","name","currencies":[Currency]}.
     */
    JsonElement dpCountryAndCity(Call call) throws BankError {
        String search = Bank.text(call.param("searchString")).toLowerCase(java.util.Locale.ROOT);
        String countryCode = call.param("countryCode");
        JsonArray countries = bank.data.getAsJsonObject("zolotayaKorona").getAsJsonArray("countries");
        JsonArray places = countries;
        if (countryCode != null && !countryCode.isEmpty()) {
            JsonObject country = Bank.find(countries, "code", countryCode);
            if (country == null) {
                throw new BankError(SERVER_MESSAGE, "Страна " + countryCode + " не найдена");
            }
            places = country.getAsJsonArray("cities");
        }
        JsonArray items = new JsonArray();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            if (string(place, "name").toLowerCase(java.util.Locale.ROOT).contains(search)) {
                JsonObject item = Bank.with("code", place.get("code"));
                item.add("name", place.get("name"));
                if (place.has("currencies")) { // the codes of bank.json's currencies
                    JsonArray currencies = new JsonArray();
                    for (JsonElement code : place.getAsJsonArray("currencies")) {
                        currencies.add(bank.data.getAsJsonObject("currencies").get(code.getAsString()));
                    }
                    item.add("currencies", currencies);
                }
                items.add(item);
            }
        }
        return Bank.with("items", items);
    }

    /** The town of the country and city codes, or a BankError. */
    JsonObject dpCity(String countryCode, String cityCode) throws BankError {
        JsonObject country = Bank.find(bank.data.getAsJsonObject("zolotayaKorona").getAsJsonArray("countries"), "code", countryCode);
        JsonObject city = country == null ? null : Bank.find(country.getAsJsonArray("cities"), "code", cityCode);
        if (city == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите страну и город получения перевода");
        }
        return city;
    }

    /** The bank's commission of a transfer of the amount: its percent, not less than its minimum. */
    BigDecimal dpCommissionOf(BigDecimal amount) {
        JsonObject tariff = bank.data.getAsJsonObject("zolotayaKorona").getAsJsonObject("commission");
        BigDecimal commission = amount.multiply(tariff.get("percent").getAsBigDecimal()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return commission.max(tariff.get("min").getAsBigDecimal());
    }

    /** The transfer's account, town and amount, checked: paid out in the account's currency, one the town pays. */
    JsonObject dpPayer(Call call, JsonObject form) throws BankError {
        JsonObject payer = bank.payer(form, call.param("from"));
        JsonObject city = dpCity(call.param("countryCode"), call.param("cityCode"));
        String currency = call.param("currency");
        if (currency == null || !city.getAsJsonArray("currencies").contains(new JsonPrimitive(currency))) {
            throw new BankError(SERVER_MESSAGE, "В городе " + string(city, "name") + " переводы в " + currency + " не выплачиваются");
        } else if (!currencyCode(payer).equals(currency)) {
            throw new BankError(SERVER_MESSAGE, "Перевод в " + currency + " — со счёта в той же валюте");
        }
        return payer;
    }

    /** Parsed by TransferDpRequest (Commission.parse): the "commissionAmount" and "totalAmount" of the transfer, with their currency. */
    JsonElement dpCommission(Call call) throws BankError {
        JsonObject payer = dpPayer(call, bank.paymentForm("TRANSFER_DP", null));
        BigDecimal amount = sum(new JsonPrimitive(Bank.text(call.param("amount"))));
        return dpCommissionAnswer(payer, amount);
    }

    JsonObject dpCommissionAnswer(JsonObject payer, BigDecimal amount) {
        BigDecimal commission = dpCommissionOf(amount);
        JsonObject answer = new JsonObject();
        answer.addProperty("commissionAmount", commission);
        answer.add("commissionCurrency", payer.get("currency"));
        answer.addProperty("totalAmount", amount.add(commission));
        answer.add("totalCurrency", payer.get("currency"));
        return answer;
    }

    /**
     * Parsed by TransferDpRequest (PayRequest: CompletedOperation): a transfer from "from" of "amount" in "currency" to
     * "payeeName" (name and surname) with "payeePhoneNumber", paid out in the town "cityCode" of "countryCode"; the
     * "commissionAmount" shown must be the bank's (else code 6 with the commission); the amount and the commission
     * debited (see Bank.submit); the transfer's state kept for json/getDpTransferState.
     */
    JsonElement transferDp(Call call) throws BankError {
        JsonObject form = bank.paymentForm("TRANSFER_DP", null);
        JsonObject payer = dpPayer(call, form);
        JsonObject city = dpCity(call.param("countryCode"), call.param("cityCode"));
        BigDecimal amount = sum(new JsonPrimitive(Bank.text(call.param("amount"))));
        String name = Bank.text(call.param("payeeName"));
        String phone = Bank.text(call.param("payeePhoneNumber")).replaceAll("[^+\\d]", "");
        if (!name.contains(" ")) {
            throw new BankError(SERVER_MESSAGE, "Укажите фамилию и имя получателя");
        } else if (phone.replace("+", "").length() < 8) {
            throw new BankError(SERVER_MESSAGE, "Укажите телефон получателя");
        }
        JsonObject commission = dpCommissionAnswer(payer, amount);
        String shown = call.param("commissionAmount");
        if (shown == null || shown.isBlank() || sum(new JsonPrimitive(shown)).compareTo(commission.get("commissionAmount").getAsBigDecimal()) != 0) {
            throw new BankError(6, "Комиссия изменилась");
        }
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("from", call.param("from"));
        orderForm.addProperty("toName", name);
        orderForm.addProperty("toPhoneNumber", phone);
        orderForm.addProperty("toCurrencyCode", call.param("currency"));
        orderForm.addProperty("toSum", amount);
        orderForm.addProperty("commission", commission.get("commissionAmount").getAsBigDecimal());
        orderForm.addProperty("sum", commission.get("totalAmount").getAsBigDecimal());
        paramsAsRequest(call);
        JsonObject answer = bank.submit(call, form, orderForm, payer, null, name, string(form, "details") + " в " + string(city, "name"), name).getAsJsonObject();
        if (answer.has("amount")) { // the success screen shows the amount sent and the commission
            answer.addProperty("amount", amount);
            answer.add("commission", commission.get("commissionAmount"));
            JsonObject debit = Bank.find(bank.operations, "orderId", answer.get("orderId").getAsString());
            JsonObject transfer = Bank.with("state", new JsonPrimitive("Ожидает выплаты получателю"));
            transfer.addProperty("canChangeRequisites", true);
            transfer.addProperty("payeeName", name);
            transfer.addProperty("payeePhoneNumber", phone);
            dpTransfers.put(string(debit, "pfmOperationId"), transfer);
        }
        return answer;
    }

    /** The Zolotaya Korona transfers sent, by the pfmOperationId of their debit: {"state","canChangeRequisites","payeeName","payeePhoneNumber"}. */
    final Map<String, JsonObject> dpTransfers = new HashMap<>();

    JsonObject dpTransfer(Call call) throws BankError {
        JsonObject transfer = dpTransfers.get(call.param("pfmOperationId"));
        if (transfer == null) {
            throw new BankError(SERVER_MESSAGE, "Перевод «Золотая Корона» " + call.param("pfmOperationId") + " не найден");
        }
        return transfer;
    }

    /** Parsed by DpStateRequest (DpTransferState.parse): the state of the transfer of the operation "pfmOperationId". */
    JsonElement dpTransferState(Call call) throws BankError {
        return dpTransfer(call);
    }

    /**
     * Parsed by DpStateRequest (DpTransferState.parse): the transfer's payee changed to "payeeName" and
     * "payeePhoneNumber" while it is not paid out, after the SMS code; its state.
     */
    JsonElement changeDpTransfer(Call call) throws BankError {
        JsonObject transfer = dpTransfer(call);
        String name = Bank.text(call.param("payeeName"));
        String phone = Bank.text(call.param("payeePhoneNumber")).replaceAll("[^+\\d]", "");
        if (!Bank.bool(transfer, "canChangeRequisites")) {
            throw new BankError(SERVER_MESSAGE, "Перевод уже выплачен");
        } else if (!name.contains(" ") || phone.replace("+", "").length() < 8) {
            throw new BankError(SERVER_MESSAGE, "Укажите фамилию и имя получателя и его телефон");
        }
        String code = call.param("verificationCode");
        if (code == null) {
            throw new BankError(Bank.VERIFY_CODE, "Введите код из SMS, отправленного на " + Bank.maskedPhone(Bank.phone(string(bank.user, "phone"))));
        } else if (!code.trim().equals(string(bank.user, "confirmationCode"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный код подтверждения");
        }
        transfer.addProperty("payeeName", name);
        transfer.addProperty("payeePhoneNumber", phone);
        return transfer;
    }

    // ---- fast payments (SBP) by phone number to a person at another bank (bank.json's fps)

    /** The person of the fast payments system with that phone number, or a BankError. */
    JsonObject fpsPerson(String phoneNumber) throws BankError {
        String phone = Bank.phone(phoneNumber);
        for (JsonElement element : bank.data.getAsJsonObject("fps").getAsJsonArray("persons")) {
            if (phone.equals(Bank.phone(string(element.getAsJsonObject(), "phone")))) {
                return element.getAsJsonObject();
            }
        }
        throw new BankError(SERVER_MESSAGE, "Получатель с номером " + Bank.shownPhone(phone) + " не найден в Системе быстрых платежей");
    }

    /**
     * Parsed by FpsPayeeBanksRequest (FpsPayeeBanks.parse): {"payeeBanks":[{"id","name"}],"defaultPayeeBank"}, the banks
     * of the fast payments system where the person with the "phoneNumber" takes transfers, and the one they chose.
     */
    JsonElement fpsPayeeBanks(Call call) throws BankError {
        bank.checkBank(call);
        bank.payer(bank.paymentForm("TRANSFER_OTHER_OTHER_BANK_PHONE", null), call.param("from"));
        JsonObject person = fpsPerson(call.param("phoneNumber"));
        JsonArray banks = new JsonArray();
        for (JsonElement id : person.getAsJsonArray("banks")) {
            banks.add(Bank.find(bank.data.getAsJsonObject("fps").getAsJsonArray("banks"), "id", id.getAsString()));
        }
        JsonObject answer = Bank.with("payeeBanks", banks);
        answer.add("defaultPayeeBank", person.get("defaultBank"));
        return answer;
    }

    /** The fast payments sent and being processed, by id: the answer of json/pingFpsTransferStatus when it is done. */
    final Map<String, JsonObject> fpsTransfers = new HashMap<>();

    /**
     * Parsed by FpsTransferRequest: a fast payment from "from" of "amount" to the person of "phoneNumber" at the bank
     * "payeeBankId" with the "comment". Asked first without the commission: code 6 with the payee's name as the system
     * shows it ("pam") and the commission; then with it: after the SMS code, booked (see Bank.submit) and sent, code 17
     * ({"sleepTime","id"}) while the system processes it, polled by json/pingFpsTransferStatus.
     */
    JsonElement fpsTransfer(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = bank.paymentForm("TRANSFER_OTHER_OTHER_BANK_PHONE", null);
        JsonObject payer = bank.payer(form, call.param("from"));
        JsonObject person = fpsPerson(call.param("phoneNumber"));
        String payeeBankId = call.param("payeeBankId");
        if (payeeBankId == null || !person.getAsJsonArray("banks").contains(new JsonPrimitive(payeeBankId))) {
            throw new BankError(SERVER_MESSAGE, "Выберите банк получателя");
        }
        JsonObject payeeBank = Bank.find(bank.data.getAsJsonObject("fps").getAsJsonArray("banks"), "id", payeeBankId);
        BigDecimal amount = sum(new JsonPrimitive(Bank.text(call.param("amount"))));
        JsonObject commission = new JsonObject(); // the bank charges none for fast payments
        commission.addProperty("commissionAmount", BigDecimal.ZERO);
        commission.add("commissionCurrency", payer.get("currency"));
        commission.addProperty("totalAmount", amount);
        commission.add("totalCurrency", payer.get("currency"));
        String shown = call.param("commissionAmount");
        if (shown == null || shown.isBlank()) {
            JsonObject details = Bank.with("pam", person.get("pam"));
            details.add("commission", commission);
            throw new BankError(6, "Проверьте получателя и сумму перевода", details);
        }
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("from", call.param("from"));
        orderForm.addProperty("toPhoneNumber", "+7" + Bank.phone(call.param("phoneNumber")));
        orderForm.add("toName", person.get("pam"));
        orderForm.add("toBank", payeeBank);
        String comment = Bank.text(call.param("comment"));
        if (!comment.isEmpty()) {
            orderForm.addProperty("toMessage", comment);
        }
        orderForm.addProperty("sum", amount);
        paramsAsRequest(call);
        JsonObject answer = bank.submit(call, form, orderForm, payer, null, string(person, "pam"),
                string(form, "details") + ", " + string(payeeBank, "name"), string(person, "pam")).getAsJsonObject();
        if (!answer.has("amount")) {
            return answer;
        }
        String id = answer.get("orderId").getAsString();
        fpsTransfers.put(id, answer);
        JsonObject processing = Bank.with("sleepTime", new JsonPrimitive(bank.data.getAsJsonObject("fps").get("processingMillis").getAsLong()));
        processing.addProperty("id", Long.parseLong(id));
        throw new BankError(17, "Перевод обрабатывается", processing);
    }

    /** Parsed by PingFpsTransferStatusRequest (PayRequest: CompletedOperation): the fast payment "id", done. */
    JsonElement pingFpsTransferStatus(Call call) throws BankError {
        JsonObject answer = fpsTransfers.get(call.param("id"));
        if (answer == null) {
            throw new BankError(SERVER_MESSAGE, "Перевод " + call.param("id") + " не найден");
        }
        return answer;
    }

    // ---- currency transfers abroad (SWIFT): to a person's account at a foreign bank (bank.json's currencyTransfer)

    /** Parsed by SearchRequest (findCountry: SelectItem {"id","name"} of each "items"): the countries whose name has the searchString. */
    JsonElement findCountry(Call call) throws BankError {
        bank.checkBank(call);
        String search = Bank.text(call.param("searchString")).toLowerCase(java.util.Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonObject("currencyTransfer").getAsJsonArray("countries")) {
            if (string(element.getAsJsonObject(), "name").toLowerCase(java.util.Locale.ROOT).contains(search)) {
                items.add(element);
            }
        }
        return Bank.with("items", items);
    }

    /**
     * Parsed by SearchRequest (findBank: CurrencyBankSelectItem of each "items" {"name","bicOrSwift","corAccount",
     * "country","city","street"}): the foreign banks whose SWIFT code starts with the searchString ("byBicOrSwift") or
     * whose name has it.
     */
    JsonElement findBank(Call call) throws BankError {
        bank.checkBank(call);
        String search = Bank.text(call.param("searchString")).toUpperCase(java.util.Locale.ROOT);
        boolean bySwift = "true".equals(call.param("byBicOrSwift"));
        JsonArray items = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonObject("currencyTransfer").getAsJsonArray("banks")) {
            JsonObject foreignBank = element.getAsJsonObject();
            if (bySwift ? string(foreignBank, "bicOrSwift").startsWith(search) : string(foreignBank, "name").toUpperCase(java.util.Locale.ROOT).contains(search)) {
                items.add(foreignBank);
            }
        }
        return Bank.with("items", items);
    }

    /**
     * Parsed by CurrencyTransferRequest (PayRequest: CompletedOperation): a transfer from "from" of "amount" in
     * "currency" (converted at the bank's rate where the account's currency differs) to "payeeName" (latin letters),
     * account "payeeAccountNumber", of the country "payeeCountryId", "payeeCity", "payeeStreet", at the bank of SWIFT
     * "payeeBankBicOrSwift", with the purpose "purpose0".."purpose3"; see Bank.submit.
     */
    JsonElement curTransfer(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = bank.paymentForm("TRANSFER_CUR", null);
        JsonObject payer = bank.payer(form, call.param("from"));
        JsonObject transfers = bank.data.getAsJsonObject("currencyTransfer");
        String name = Bank.text(call.param("payeeName"));
        String accountNumber = Bank.text(call.param("payeeAccountNumber")).replaceAll("\\s", "");
        JsonObject country = Bank.find(transfers.getAsJsonArray("countries"), "id", call.param("payeeCountryId"));
        JsonObject payeeBank = Bank.find(transfers.getAsJsonArray("banks"), "bicOrSwift", call.param("payeeBankBicOrSwift"));
        String currency = call.param("currency");
        StringBuilder purpose = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            purpose.append(' ').append(Bank.text(call.param("purpose" + i)));
        }
        if (!name.matches("[A-Za-z][A-Za-z .,'-]*")) {
            throw new BankError(SERVER_MESSAGE, "Имя получателя — латинскими буквами");
        } else if (!accountNumber.matches("[A-Z0-9]{5,34}")) {
            throw new BankError(SERVER_MESSAGE, "Счёт получателя — до 34 латинских букв и цифр");
        } else if (country == null || Bank.text(call.param("payeeCity")).isEmpty() || Bank.text(call.param("payeeStreet")).isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите адрес получателя");
        } else if (payeeBank == null) {
            throw new BankError(SERVER_MESSAGE, "Банк с SWIFT " + call.param("payeeBankBicOrSwift") + " не найден");
        } else if (purpose.toString().isBlank()) {
            throw new BankError(SERVER_MESSAGE, "Укажите назначение перевода");
        } else if (currency == null || !bank.data.getAsJsonObject("currencies").has(currency) || RUB.equals(currency)) {
            throw new BankError(SERVER_MESSAGE, "Переводы за рубеж — в иностранной валюте");
        }
        BigDecimal amount = sum(new JsonPrimitive(Bank.text(call.param("amount"))));
        BigDecimal debited = amount;
        if (!currencyCode(payer).equals(currency)) { // the bank sells the currency of the transfer for the account's
            JsonObject bought = Bank.with("currency", bank.data.getAsJsonObject("currencies").get(currency));
            debited = new Exchange(exchangeAccount(call.param("from"), "debitAvailable"), bought, null, amount.toPlainString()).sumFrom;
        }
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("from", call.param("from"));
        orderForm.addProperty("toName", name);
        orderForm.addProperty("toAccNumber", accountNumber);
        orderForm.addProperty("toCurrencyCode", currency);
        orderForm.addProperty("toSum", amount);
        orderForm.addProperty("purpose", purpose.toString().trim());
        orderForm.addProperty("sum", debited);
        paramsAsRequest(call);
        String details = string(form, "details") + ": " + amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + " " + currency + ", " + string(payeeBank, "name");
        JsonObject answer = bank.submit(call, form, orderForm, payer, null, name, details, name).getAsJsonObject();
        if (answer.has("amount")) { // the success screen shows the amount sent
            answer.addProperty("amount", amount);
        }
        return answer;
    }

    // ---- payment by a QR code: the payment's requisites in the form of the Russian standard (GOST R 56042-2014)

    /**
     * Parsed by QrFormParamsRequest (QrFormParams: FormParams with its "orderFormType"): the form of a transfer to the
     * organization whose requisites the QR code "qrInfo" carries ("ST00012|Name=..|PersonalAcc=..|BIC=..|PayeeINN=..|
     * KPP=..|Purpose=..|Sum=" in kopecks), its orderForm filled in; the payment itself is the organization's transfer.
     */
    JsonElement qrFormParams(Call call) throws BankError {
        bank.checkBank(call);
        String qrInfo = Bank.text(call.param("qrInfo"));
        String[] parts = qrInfo.split("\\|");
        if (!parts[0].matches("ST0001[12]")) {
            throw new BankError(SERVER_MESSAGE, "QR-код не содержит реквизитов платежа");
        }
        Map<String, String> requisites = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                requisites.put(parts[i].substring(0, equals), parts[i].substring(equals + 1).trim());
            }
        }
        String account = requisites.getOrDefault("PersonalAcc", "");
        JsonObject payeeBank = Bank.find(bank.data.getAsJsonArray("otherBanks"), "bic", requisites.get("BIC"));
        String inn = requisites.getOrDefault("PayeeINN", "");
        if (!account.matches("\\d{20}") || payeeBank == null || requisites.getOrDefault("Name", "").isEmpty() || !inn.matches("\\d{10}|\\d{12}")) {
            throw new BankError(SERVER_MESSAGE, "QR-код не содержит реквизитов платежа");
        }
        JsonObject form = bank.paymentForm("TRANSFER_ORG", null);
        JsonObject answer = form.getAsJsonObject("formParams").deepCopy();
        answer.addProperty("orderFormType", "TRANSFER_ORG");
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("toAccNumber", account);
        orderForm.add("toBank", Bank.shownBank(payeeBank));
        orderForm.addProperty("toName", requisites.get("Name"));
        orderForm.addProperty("toInn", inn);
        orderForm.addProperty("toKpp", requisites.get("KPP"));
        orderForm.addProperty("purpose", requisites.get("Purpose"));
        if (requisites.containsKey("Sum")) {
            orderForm.addProperty("sum", new BigDecimal(requisites.get("Sum")).movePointLeft(2));
        }
        answer.add("orderForm", orderForm);
        return answer;
    }

    JsonObject exchangeAccount(String productId, String permission) throws BankError {
        JsonObject account = bank.account(productId);
        if (!permitted(account, permission)) {
            throw new BankError(SERVER_MESSAGE, "Обмен валюты по счёту «" + string(account, "name") + "» недоступен");
        }
        return account;
    }

    /** The amounts of an exchange at the bank's cashless rates of the day: the bank buys "from" and sells "to". */
    final class Exchange {
        final BigDecimal sumFrom;
        final BigDecimal sumTo;
        final BigDecimal calculated;
        final boolean byDebit; // the amount given is the debited one
        final BigDecimal fromValue;
        final BigDecimal toValue;
        final BigDecimal roubles; // what the amount debited is worth in roubles

        Exchange(JsonObject from, JsonObject to, String sumFrom, String sumTo) throws BankError {
            String fromCode = currencyCode(from);
            String toCode = currencyCode(to);
            if (fromCode.equals(toCode)) {
                throw new BankError(SERVER_MESSAGE, "Выберите счета в разных валютах");
            }
            byDebit = sumFrom != null && !sumFrom.isBlank();
            BigDecimal given = sum(new JsonPrimitive(byDebit ? sumFrom : sumTo == null ? "" : sumTo));
            BigDecimal buy = rate(fromCode, "buy", byDebit ? given : null); // roubles the bank pays for one unit of "from"
            BigDecimal sale = rate(toCode, "sale", byDebit ? null : given); // roubles it takes for one unit of "to"
            if (byDebit) {
                this.sumFrom = given.setScale(2, RoundingMode.HALF_UP);
                this.sumTo = given.multiply(buy).divide(sale, 2, RoundingMode.DOWN);
                calculated = this.sumTo;
            } else {
                this.sumTo = given.setScale(2, RoundingMode.HALF_UP);
                this.sumFrom = given.multiply(sale).divide(buy, 2, RoundingMode.UP);
                calculated = this.sumFrom;
            }
            roubles = this.sumFrom.multiply(buy);
            if (fromCode.equals(RUB)) {
                fromValue = sale;
                toValue = BigDecimal.ONE;
            } else {
                fromValue = BigDecimal.ONE;
                toValue = buy.divide(sale, 4, RoundingMode.DOWN).stripTrailingZeros();
            }
        }

        /** The cashless rate of the currency in roubles (1 for roubles); the one of the largest bound the amount reaches. */
        BigDecimal rate(String code, String side, BigDecimal amount) throws BankError {
            if (code.equals(RUB)) {
                return BigDecimal.ONE;
            }
            JsonObject table = null;
            for (JsonElement element : bank.data.getAsJsonObject("courses").getAsJsonArray("tables")) {
                LocalDate date = LocalDate.parse(string(element.getAsJsonObject(), "date"), DATE);
                if (!date.isAfter(LocalDate.now()) && (table == null || date.isAfter(LocalDate.parse(string(table, "date"), DATE)))) {
                    table = element.getAsJsonObject();
                }
            }
            JsonObject chosen = null;
            JsonObject rate = table == null ? null : Bank.find(table.getAsJsonArray("rates"), "code", code);
            for (JsonElement element : rate == null ? new JsonArray() : rate.getAsJsonArray("values")) {
                JsonObject value = element.getAsJsonObject();
                BigDecimal bound = value.has("loBoundValue") ? value.get("loBoundValue").getAsBigDecimal() : BigDecimal.ZERO;
                if (Bank.bool(value, "cashless") && (amount == null ? bound.signum() == 0 : bound.compareTo(amount) <= 0)
                        && (chosen == null || bound.compareTo(chosen.has("loBoundValue") ? chosen.get("loBoundValue").getAsBigDecimal() : BigDecimal.ZERO) > 0)) {
                    chosen = value;
                }
            }
            if (chosen == null) {
                throw new BankError(SERVER_MESSAGE, "Обмен валюты " + code + " сейчас недоступен");
            }
            return chosen.get(side).getAsBigDecimal().divide(chosen.get("unit").getAsBigDecimal(), 6, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    // ---- cash withdrawal by an ATM's QR code, and payment to an organization by its QR code of the fast payments system

    /** The ATM's QR code and the organization's SBP code (NSPK link) after the payment QR codes (ST00012) of json/qrFormParams. */
    static void registerQrCash(Bank bank) {
        QrCashCalls calls = new QrCashCalls(bank);
        Bank.Handler paymentQr = bank.sessionCalls.get("json/qrFormParams");
        bank.sessionCalls.put("json/qrFormParams", call -> {
            String qrInfo = Bank.text(call.param("qrInfo"));
            if (qrInfo.startsWith(QrCashCalls.ATM_LINK)) {
                return calls.atmForm(call, qrInfo);
            } else if (qrInfo.startsWith(QrCashCalls.NSPK_LINK)) {
                return calls.fpsOrganizationForm(call, qrInfo);
            }
            return paymentQr.answer(call);
        });
        Bank.Handler servicePayment = bank.sessionCalls.get("json/elfPayService");
        bank.sessionCalls.put("json/elfPayService", call -> call.requestObject != null
                && calls.cashServiceId().equals(string(call.requestObject, "serviceId")) ? calls.cashWithdrawal(call) : servicePayment.answer(call));
        bank.sessionCalls.put("json/fpsTransferOrg", calls::fpsTransferOrg);
    }

    static final class QrCashCalls {
        static final String ATM_LINK = "https://expressbank.example/atm?";
        static final String NSPK_LINK = "https://qr.nspk.ru/";

        private final Bank bank;
        /** The organization's SBP code each session scanned last: {"code" (of bank.json's fps.qrCodes), "dynamic", "sum"}. */
        private final Map<String, JsonObject> scannedFpsCodes = new HashMap<>();

        QrCashCalls(Bank bank) {
            this.bank = bank;
        }

        String cashServiceId() {
            return string(bank.data.getAsJsonObject("atmCashWithdrawal"), "serviceId");
        }

        /** The ATM of bank.json's atmCashWithdrawal whose screen shows the session's code now, or a BankError. */
        JsonObject atm(String atmId, String session) throws BankError {
            JsonObject atm = Bank.find(bank.data.getAsJsonObject("atmCashWithdrawal").getAsJsonArray("atms"), "id", atmId);
            if (atm == null) {
                throw new BankError(SERVER_MESSAGE, "Банкомат " + atmId + " не выдаёт наличные по QR-коду");
            } else if (session == null || !atm.getAsJsonArray("sessions").contains(new JsonPrimitive(session))) {
                throw new BankError(SERVER_MESSAGE, "QR-код банкомата устарел: отсканируйте новый код с экрана банкомата");
            }
            return atm;
        }

        /**
         * Parsed by QrFormParamsRequest (QrFormParams of a BillingForm): the ATM's QR code "qrInfo" (ATM_LINK with "id"
         * and "session") gives the cash withdrawal's service form (paymentForms' of atmCashWithdrawal's serviceId), the
         * ATM and its session's code filled in, the ATM's address above.
         */
        JsonElement atmForm(Call call, String qrInfo) throws BankError {
            bank.checkBank(call);
            Map<String, String> params = query(qrInfo);
            JsonObject atm = atm(params.get("id"), params.get("session"));
            JsonObject form = bank.paymentForm(null, cashServiceId());
            JsonObject answer = form.getAsJsonObject("formParams").deepCopy();
            answer.add("orderFormType", form.get("orderFormType"));
            for (JsonElement element : answer.getAsJsonObject("billingForm").getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();
                if ("atm".equals(string(field, "reqKey"))) {
                    field.add("defValue", atm.get("id"));
                } else if ("session".equals(string(field, "reqKey"))) {
                    field.addProperty("defValue", params.get("session"));
                }
            }
            answer.add("infoBlock", Bank.with("topInfoBlock", new JsonPrimitive("Банкомат " + string(atm, "id") + ": " + string(atm, "address"))));
            return answer;
        }

        /**
         * Parsed by ServiceRequest (pay): the cash withdrawal's form ("fields" [{"reqKey","value"}]: "from", "atm",
         * "session", the sum) checked as its definition says, the ATM's session open and the sum in its notes; the sum
         * debited (see Bank.submit) and the session's code used.
         */
        JsonElement cashWithdrawal(Call call) throws BankError {
            JsonObject request = Bank.requestObject(call);
            JsonObject form = bank.paymentForm(null, cashServiceId());
            Map<String, String> values = new HashMap<>();
            JsonElement fields = request.get("fields");
            for (JsonElement field : fields != null && fields.isJsonArray() ? fields.getAsJsonArray() : new JsonArray()) {
                values.put(string(field.getAsJsonObject(), "reqKey"), string(field.getAsJsonObject(), "value"));
            }
            String sum = null;
            for (JsonElement element : form.getAsJsonObject("formParams").getAsJsonObject("billingForm").getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();
                Bank.checkField(field, values.get(string(field, "reqKey")));
                if ("sum".equals(Bank.fieldRole(field))) {
                    sum = values.get(string(field, "reqKey"));
                }
            }
            JsonObject atm = atm(values.get("atm"), values.get("session"));
            JsonObject payer = bank.payer(form, values.get("from"));
            BigDecimal amount = sum(new JsonPrimitive(sum));
            BigDecimal note = bank.data.getAsJsonObject("atmCashWithdrawal").get("note").getAsBigDecimal();
            if (amount.remainder(note).signum() != 0) {
                throw new BankError(SERVER_MESSAGE, "Банкомат выдаёт купюры от " + note.toPlainString() + " руб.: укажите сумму, кратную " + note.toPlainString());
            }
            JsonObject orderForm = new JsonObject();
            orderForm.addProperty("from", values.get("from"));
            orderForm.addProperty("sum", amount);
            String name = "Банкомат " + string(atm, "id");
            JsonObject answer = bank.submit(call, form, orderForm, payer, null, name,
                    string(form, "details") + ": " + string(atm, "address"), name).getAsJsonObject();
            if (answer.has("amount")) { // the ATM gives the cash: its code is used
                atm.getAsJsonArray("sessions").remove(new JsonPrimitive(values.get("session")));
            }
            return answer;
        }

        /**
         * Parsed by QrFormParamsRequest (QrFormParams: FormParams with the "orderForm" of FpsTransferOrganizationFragment):
         * the organization's SBP code "qrInfo" (NSPK_LINK + id, with "type" 01, or 02 and its "sum" in kopecks, and
         * "cur") of bank.json's fps.qrCodes gives the payment's form: the shop ("toTSCName"), the organization
         * ("toName"), the sum of a dynamic code (read-only) and the commission; the code is kept for json/fpsTransferOrg.
         */
        JsonElement fpsOrganizationForm(Call call, String qrInfo) throws BankError {
            bank.checkBank(call);
            String id = qrInfo.substring(NSPK_LINK.length()).replaceAll("[?#].*", "");
            Map<String, String> params = query(qrInfo);
            JsonObject code = Bank.find(bank.data.getAsJsonObject("fps").getAsJsonObject("qrCodes").getAsJsonArray("codes"), "id", id);
            boolean dynamic = "02".equals(params.get("type"));
            if (code == null || !dynamic && !"01".equals(params.get("type")) || !code.get("bank").getAsString().equals(params.get("bank"))) {
                throw new BankError(SERVER_MESSAGE, "QR-код не найден в Системе быстрых платежей");
            } else if (params.containsKey("cur") && !"RUB".equals(params.get("cur"))) {
                throw new BankError(SERVER_MESSAGE, "Оплата по QR-коду СБП — в рублях");
            } else if (dynamic && Bank.bool(code, "paid")) {
                throw new BankError(SERVER_MESSAGE, "Этот QR-код уже оплачен");
            } else if (dynamic && !params.getOrDefault("sum", "").matches("\\d+")) {
                throw new BankError(SERVER_MESSAGE, "QR-код не содержит суммы оплаты");
            }
            JsonObject scanned = Bank.with("code", code);
            scanned.addProperty("dynamic", dynamic);
            JsonObject answer = bank.paymentForm("FPS_TRANSFER_ORG", null).getAsJsonObject("formParams").deepCopy();
            answer.addProperty("orderFormType", "FPS_TRANSFER_ORG");
            JsonObject orderForm = new JsonObject();
            orderForm.add("toTSCName", code.get("tscName"));
            orderForm.add("toName", code.get("orgName"));
            JsonObject commission = new JsonObject(); // the bank charges none for payments by SBP codes
            commission.addProperty("commissionAmount", BigDecimal.ZERO);
            commission.add("commissionCurrency", bank.data.getAsJsonObject("currencies").get(RUB));
            if (dynamic) {
                BigDecimal sum = new BigDecimal(params.get("sum")).movePointLeft(2);
                scanned.addProperty("sum", sum);
                orderForm.addProperty("sum", sum);
                orderForm.addProperty("readOnlySum", true);
                commission.addProperty("totalAmount", sum);
                commission.add("totalCurrency", bank.data.getAsJsonObject("currencies").get(RUB));
            }
            orderForm.add("commission", commission);
            answer.add("orderForm", orderForm);
            scannedFpsCodes.put(call.sessionId, scanned);
            return answer;
        }

        /**
         * Parsed by FpsTransferOrgRequest (PayRequest: CompletedOperation): the payment from "from" of "amount" to the
         * shop "tscName" of the SBP code this session scanned (a dynamic code's sum), after the SMS code (see Bank.submit).
         */
        JsonElement fpsTransferOrg(Call call) throws BankError {
            bank.checkBank(call);
            JsonObject scanned = scannedFpsCodes.get(call.sessionId);
            JsonObject code = scanned == null ? null : scanned.getAsJsonObject("code");
            if (code == null || !string(code, "tscName").equals(call.param("tscName"))) {
                throw new BankError(SERVER_MESSAGE, "Отсканируйте QR-код получателя");
            }
            BigDecimal amount = sum(new JsonPrimitive(Bank.text(call.param("amount"))));
            if (Bank.bool(scanned, "dynamic") && amount.compareTo(scanned.get("sum").getAsBigDecimal()) != 0) {
                throw new BankError(SERVER_MESSAGE, "Сумма оплаты — " + scanned.get("sum").getAsBigDecimal().toPlainString() + " руб., как в QR-коде");
            } else if (Bank.bool(scanned, "dynamic") && Bank.bool(code, "paid")) {
                throw new BankError(SERVER_MESSAGE, "Этот QR-код уже оплачен");
            }
            JsonObject form = bank.paymentForm("FPS_TRANSFER_ORG", null);
            JsonObject payer = bank.payer(form, call.param("from"));
            JsonObject orderForm = new JsonObject();
            orderForm.addProperty("from", call.param("from"));
            orderForm.add("toTSCName", code.get("tscName"));
            orderForm.add("toName", code.get("orgName"));
            String comment = Bank.text(call.param("additionalComment"));
            if (!comment.isEmpty()) {
                orderForm.addProperty("toMessage", comment);
            }
            orderForm.addProperty("sum", amount);
            paramsAsRequest(call);
            JsonObject answer = bank.submit(call, form, orderForm, payer, null, string(code, "orgName"),
                    string(form, "details") + ": " + string(code, "tscName"), string(code, "orgName")).getAsJsonObject();
            if (answer.has("amount") && Bank.bool(scanned, "dynamic")) { // a dynamic code pays once
                code.addProperty("paid", true);
            }
            return answer;
        }
    }
}

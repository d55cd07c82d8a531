// Stand-in for the bank's server (not the bank's real server): the calls of bonuses, bonus categories, cashback and offers.
package bankserver;

import static bankserver.Bank.DATE;
import static bankserver.Bank.DATE_TIME;
import static bankserver.Bank.INVALID_PARAMETERS;
import static bankserver.Bank.SERVER_MESSAGE;
import static bankserver.Bank.bool;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loyalty calls, from bank.json's "loyalty" (its "about" says what it holds) and the cards' loyalty fields:
 * the bonus totals of the finances page, a card's bonus categories and their choice, the program's page, the personal
 * cabinet and online cashback links of a card, the bonus operations of the tape, and the receipts scanned for cashback.
 */
final class LoyaltyCalls {
    /** A fiscal receipt's QR code: t=yyyyMMddTHHmm[ss]&s=sum&fn=..&i=..&fp=..&n=.. (any order). */
    static final DateTimeFormatter RECEIPT_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm[ss]");

    private LoyaltyCalls() {
    }

    static void register(Bank bank) {
        Bank.Handler financesPage = bank.sessionCalls.get("json/getMyFinancesPage");
        bank.sessionCalls.put("json/getMyFinancesPage", call -> withBonusTotals(bank, call, financesPage.answer(call)));
        Bank.Handler pfmTape = bank.sessionCalls.get("json/pfmTape");
        bank.sessionCalls.put("json/pfmTape", call -> call.param("loyaltyId") == null ? pfmTape.answer(call) : bonusOperations(bank, call));
        bank.sessionCalls.put("json/loyaltyInfo", call -> program(bank, call.param("loyaltyId")).get("info"));
        bank.sessionCalls.put("json/getLoyaltyCategories", call -> categories(bank, call));
        bank.sessionCalls.put("json/activateLoyaltyCategory", call -> activateCategory(bank, call));
        bank.sessionCalls.put("json/getPersonalLoyaltyCabinetInfo", call -> cardLink(bank, call, "availablePersonalLoyaltyCabinet", "cabinetUrl", "url"));
        bank.sessionCalls.put("json/onlineCashbackLink", call -> cardLink(bank, call, "availableOnlineCashback", "onlineCashbackUrl", "linkUrl"));
        bank.sessionCalls.put("json/admitadChequeList", call -> chequeList(bank, call));
        bank.sessionCalls.put("json/admitadQrCodeCashBack", call -> qrCodeCashBack(bank, call));
    }

    /** Parsed by AccountsInfo.parse: the finances page with "bonusTotals", the bonuses of the user's cards per program. */
    static JsonElement withBonusTotals(Bank bank, Call call, JsonElement answer) {
        if (answer == null || !answer.getAsJsonObject().has("accounts")) {
            return answer;
        }
        Map<Long, BigDecimal[]> totals = new HashMap<>();
        for (JsonObject card : cards(bank)) {
            if (card.has("loyaltyId") && card.has("bonusBalance")) {
                BigDecimal[] sums = totals.computeIfAbsent(card.get("loyaltyId").getAsLong(), id -> new BigDecimal[2]);
                sums[0] = add(sums[0], card.get("bonusBalance"));
                if (card.has("bonusAvailableBalance")) {
                    sums[1] = add(sums[1], card.get("bonusAvailableBalance"));
                }
            }
        }
        JsonArray bonusTotals = new JsonArray();
        for (Map.Entry<Long, BigDecimal[]> total : totals.entrySet()) {
            JsonObject bonusTotal = with("loyaltyId", new JsonPrimitive(total.getKey()));
            bonusTotal.addProperty("amount", total.getValue()[0]);
            if (total.getValue()[1] != null) {
                bonusTotal.addProperty("availableAmount", total.getValue()[1]);
            }
            bonusTotals.add(bonusTotal);
        }
        answer.getAsJsonObject().add("bonusTotals", bonusTotals);
        return answer;
    }

    static BigDecimal add(BigDecimal sum, JsonElement value) {
        return sum == null ? value.getAsBigDecimal() : sum.add(value.getAsBigDecimal());
    }

    /**
     * Parsed by PfmTapeRequest: the operations of the program "loyaltyId" on which bonuses were accrued ("accruedBonus")
     * or which bonuses can compensate ("cashbackAvailable"), newest first, a page after "lastOperationId".
     */
    static JsonElement bonusOperations(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        String loyaltyId = string(program(bank, call.param("loyaltyId")), "loyaltyId");
        boolean accrued = Boolean.parseBoolean(call.param("accruedBonus"));
        boolean cashback = Boolean.parseBoolean(call.param("cashbackAvailable"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject operation : bank.operations) {
            JsonObject bonus = operation.getAsJsonObject("bonus");
            if (bonus != null && loyaltyId.equals(string(bonus, "loyaltyId"))
                    && (accrued && bonus.has("bonusAmount") || cashback && bool(bonus, "bonusCashbackAvailable"))) {
                found.add(operation);
            }
        }
        int start = 0;
        String lastOperationId = call.param("lastOperationId");
        if (lastOperationId != null) {
            while (start < found.size() && !string(found.get(start), "pfmOperationId").equals(lastOperationId)) {
                start++;
            }
            start++;
        }
        int count = (int) Bank.longParam(call, "countForPage", Bank.PAGE_SIZE);
        List<JsonObject> page = start >= found.size() ? List.of() : found.subList(start, Math.min(found.size(), start + count));
        return with("operations", Bank.shownOperations(page));
    }

    /** Parsed by GetLoyaltyCategoriesRequest (LoyaltyCategories.parse): the card's chosen categories and those left to choose. */
    static JsonElement categories(Bank bank, Call call) throws BankError {
        JsonObject program = program(bank, call.param("loyaltyId"));
        return shownCategories(program, programCard(bank, program, call.param("cardId")));
    }

    /**
     * Parsed by ActivateLoyaltyCategoryRequest (LoyaltyCategories.parse): "categoryId" joins the card's chosen categories,
     * if the program has it, the card has not chosen it yet and has chosen fewer than the program allows.
     */
    static JsonElement activateCategory(Bank bank, Call call) throws BankError {
        JsonObject program = program(bank, call.param("loyaltyId"));
        JsonObject card = programCard(bank, program, call.param("cardId"));
        String code = call.param("categoryId");
        if (code == null || find(program.getAsJsonArray("categories"), "code", code) == null) {
            throw new BankError(INVALID_PARAMETERS, "Категория не найдена");
        }
        if (!card.has("bonusCategories")) {
            card.add("bonusCategories", new JsonArray());
        }
        JsonArray chosen = card.getAsJsonArray("bonusCategories");
        if (chosen.contains(new JsonPrimitive(code))) {
            throw new BankError(SERVER_MESSAGE, "Эта категория уже выбрана");
        } else if (chosen.size() >= program.get("choose").getAsInt()) {
            throw new BankError(SERVER_MESSAGE, "Все категории на этот месяц уже выбраны");
        }
        chosen.add(code);
        return shownCategories(program, card);
    }

    /** The card's chosen categories, valid to the end of this month, and, while it may choose more, the others. */
    static JsonObject shownCategories(JsonObject program, JsonObject card) {
        JsonArray chosen = card.has("bonusCategories") ? card.getAsJsonArray("bonusCategories") : new JsonArray();
        LocalDate today = LocalDate.now();
        JsonArray active = new JsonArray();
        JsonArray forChoose = new JsonArray();
        for (JsonElement element : program.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            if (chosen.contains(category.get("code"))) {
                category.addProperty("startDate", today.withDayOfMonth(1).format(DATE));
                category.addProperty("endDate", today.withDayOfMonth(today.lengthOfMonth()).format(DATE));
                active.add(category);
            } else if (chosen.size() < program.get("choose").getAsInt()) {
                forChoose.add(category);
            }
        }
        JsonObject answer = with("hint", program.get("hint"));
        answer.add("activeCategories", active);
        answer.add("forChooseCategories", forChoose);
        return answer;
    }

    /** {name: the program's page (urlKey) for the card "cardId"}, if the card has that page (flag). */
    static JsonElement cardLink(Bank bank, Call call, String flag, String urlKey, String name) throws BankError {
        JsonObject card = card(bank, call.param("cardId"));
        if (!bool(card, flag) || !card.has("loyaltyId")) {
            throw new BankError(SERVER_MESSAGE, "Для этой карты страница недоступна");
        }
        JsonObject program = program(bank, string(card, "loyaltyId"));
        return with(name, new JsonPrimitive(string(program, urlKey) + "?card=" + string(card, "auxInfoCode")));
    }

    /** Parsed by AdmitadChequeListRequest (AdmitadChequeList.parse): the receipts sent, newest first. */
    static JsonElement chequeList(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject admitad = bank.data.getAsJsonObject("loyalty").getAsJsonObject("admitad");
        JsonArray cheques = new JsonArray();
        JsonArray sent = admitad.getAsJsonArray("cheques");
        for (int i = sent.size() - 1; i >= 0; i--) {
            JsonObject cheque = sent.get(i).getAsJsonObject().deepCopy();
            cheque.remove("qr");
            cheques.add(cheque);
        }
        JsonObject answer = with("cheques", cheques);
        answer.add("accruedBonusText", admitad.get("accruedBonusText"));
        return answer;
    }

    /**
     * Parsed by AdmitadQrCodeCashBackRequest (the message only): the receipt of a fiscal QR code ("qrCode") joins the
     * cheques, to be checked, with the cashback percent of its sum; a receipt sent before, from the future or without
     * the receipt's fields is refused. The first one registers the client in the cashback program.
     */
    static JsonElement qrCodeCashBack(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject settings = bank.bankInfo.getAsJsonObject("settings").getAsJsonObject("admitadCashBackSettings");
        if (settings == null) {
            throw new BankError(SERVER_MESSAGE, "Кэшбэк за чеки недоступен");
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : String.valueOf(call.param("qrCode")).trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        LocalDateTime time;
        BigDecimal sum;
        try {
            time = LocalDateTime.parse(fields.getOrDefault("t", ""), RECEIPT_TIME);
            sum = new BigDecimal(fields.getOrDefault("s", ""));
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new BankError(SERVER_MESSAGE, "QR-код не похож на код кассового чека");
        }
        if (!fields.containsKey("fn") || !fields.containsKey("i") || !fields.containsKey("fp") || sum.signum() <= 0) {
            throw new BankError(SERVER_MESSAGE, "QR-код не похож на код кассового чека");
        } else if (time.isAfter(LocalDateTime.now())) {
            throw new BankError(SERVER_MESSAGE, "Дата чека ещё не наступила");
        }
        String receipt = fields.get("fn") + "/" + fields.get("i") + "/" + fields.get("fp");
        JsonObject admitad = bank.data.getAsJsonObject("loyalty").getAsJsonObject("admitad");
        JsonArray cheques = admitad.getAsJsonArray("cheques");
        if (find(cheques, "qr", receipt) != null) {
            throw new BankError(SERVER_MESSAGE, "Этот чек уже отправлен");
        }
        JsonObject cheque = with("qr", new JsonPrimitive(receipt));
        cheque.addProperty("date", time.format(DATE_TIME));
        JsonObject status = with("code", new JsonPrimitive("PROCESSED"));
        status.addProperty("comment", "Чек на проверке");
        cheque.add("status", status);
        cheque.addProperty("amount", sum);
        cheque.addProperty("amountForRepayment", sum.multiply(admitad.get("cashbackPercent").getAsBigDecimal())
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        cheques.add(cheque);
        settings.addProperty("clientStatus", "REGISTERED");
        return null;
    }

    /** The program of bank.json's loyalty by id. */
    static JsonObject program(Bank bank, String loyaltyId) throws BankError {
        JsonObject program = loyaltyId == null ? null
                : find(bank.data.getAsJsonObject("loyalty").getAsJsonArray("programs"), "loyaltyId", loyaltyId);
        if (program == null) {
            throw new BankError(INVALID_PARAMETERS, "Программа лояльности не найдена");
        }
        return program;
    }

    /** The card "cardId" of the program, which may choose bonus categories. */
    static JsonObject programCard(Bank bank, JsonObject program, String cardId) throws BankError {
        JsonObject card = card(bank, cardId);
        if (!string(program, "loyaltyId").equals(string(card, "loyaltyId")) || !bool(card, "canChooseBonusCategories")) {
            throw new BankError(SERVER_MESSAGE, "Для этой карты нельзя выбрать категории");
        }
        return card;
    }

    /** The user's card by its product id, AC_(account id)#(card aux code). */
    static JsonObject card(Bank bank, String cardId) throws BankError {
        JsonObject account = bank.findAccount(cardId);
        if (account != null && cardId.contains("#")) {
            String aux = cardId.substring(cardId.indexOf('#') + 1);
            for (JsonElement limit : account.getAsJsonArray("limits")) {
                JsonObject card = find(limit.getAsJsonObject().getAsJsonArray("cards"), "auxInfoCode", aux);
                if (card != null) {
                    return card;
                }
            }
        }
        throw new BankError(SERVER_MESSAGE, "Карта не найдена");
    }

    static List<JsonObject> cards(Bank bank) {
        List<JsonObject> cards = new ArrayList<>();
        for (JsonElement account : bank.data.getAsJsonArray("accounts")) {
            cards.addAll(ProductCalls.cards(account.getAsJsonObject()));
        }
        return cards;
    }
}

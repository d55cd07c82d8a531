// Stand-in for the bank's server (not the bank's real server): the calls of the operations history, spending analysis and the documents' actions.
package bankserver;

import static bankserver.Bank.INVALID_PARAMETERS;
import static bankserver.Bank.with;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class HistoryCalls {
    static final String ROUBLES = "RUR";
    static final int MAX_UPLOAD = 5 * 1024 * 1024;
    /** The documents' views (json/get<name>DocView of DocViewRequest) and the kind of document each shows. */
    static final Map<String, String> DOCUMENT_VIEWS = Map.of("AccountOpen", "ACCOUNT_OPEN", "AccountClose", "ACCOUNT_CLOSE",
            "DepositOpen", "DEPOSIT_OPEN", "DepositClose", "DEPOSIT_CLOSE", "LoanEarlyRepayment", "LOAN_EARLY_REPAY",
            "CardReissue", "CARD_REISSUE", "VCardIssue", "VCARD_ISSUE", "CardLock", "CARD_LOCK", "CardUnlock", "CARD_UNLOCK");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** The keys of SendPrintedFormByEmailRequest and the kind of document each names. */
    static final Map<String, String> DOCUMENT_KEYS = Map.of("depositOpenDocId", "DEPOSIT_OPEN",
            "depositCloseDocId", "DEPOSIT_CLOSE", "accountOpenDocId", "ACCOUNT_OPEN", "accountCloseDocId", "ACCOUNT_CLOSE",
            "loanEarlyRepayDocId", "LOAN_EARLY_REPAY", "vCardIssueDocId", "VCARD_ISSUE", "cardReissueDocId", "CARD_REISSUE");

    private HistoryCalls() {
    }

    static void register(Bank bank) {
        bank.sessionCalls.put("json/collect", call -> collect(bank, call));
        bank.sessionCalls.put("json/getPfmStats", call -> pfmStats(bank, call));
        bank.sessionCalls.put("json/setPfmCategory", call -> setPfmCategory(bank, call));
        bank.sessionCalls.put("json/sendPrintedFormByEmail", call -> sendPrintedFormByEmail(bank, call));
        bank.sessionCalls.put("json/revokeForm", call -> revokeForm(bank, call));
        bank.sessionCalls.put("json/revoke", call -> revoke(bank, call));
        bank.sessionCalls.put("json/loyaltyCashback", call -> loyaltyCashback(bank, call));
        bank.sessionCalls.put(BankServer.DOWNLOAD_CALL, call -> download(bank, call));
        bank.sessionCalls.put("file/upload/dsf", call -> upload(bank, call));
        for (Map.Entry<String, String> view : DOCUMENT_VIEWS.entrySet()) {
            bank.sessionCalls.put("json/get" + view.getKey() + "DocView", call -> documentView(bank, call, view.getValue()));
        }
    }

    /**
     * Parsed by GetPfmStats (PfmStats.parse): the expenses of the period ("from", "to") and product ("product", as in
     * json/pfmTape) summed by PFM category from the operations tape, biggest first, each a "legend" of the pie chart
     * (amount, percent of all expenses, the category's color and the category), and the totals of incoming and expenses.
     * The analysis is in roubles, as the app shows it.
     */
    static JsonElement pfmStats(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        String product = call.param("product");
        LocalDate from = Bank.dateParam(call, "from");
        LocalDate to = Bank.dateParam(call, "to");
        Map<String, BigDecimal> byCategory = new LinkedHashMap<>();
        BigDecimal incoming = BigDecimal.ZERO;
        BigDecimal expenses = BigDecimal.ZERO;
        for (JsonObject operation : bank.operations) {
            LocalDate date = Bank.operationTime(operation).toLocalDate();
            String productId = "AC_" + Bank.string(operation, "accountId");
            if ((product != null && !product.equals(productId) && !product.equals(productId + "#" + Bank.string(operation, "cardAux")))
                    || (from != null && date.isBefore(from)) || (to != null && date.isAfter(to))
                    || !ROUBLES.equals(Bank.currencyCode(operation))
                    || "revoked".equals(Bank.string(operation.getAsJsonObject("state"), "code"))) { // its money came back
                continue;
            }
            BigDecimal amount = operation.get("amount").getAsBigDecimal();
            if (amount.signum() > 0) {
                incoming = incoming.add(amount);
            } else {
                expenses = expenses.add(amount);
                byCategory.merge(Bank.string(operation, "category"), amount.negate(), BigDecimal::add);
            }
        }

        List<Map.Entry<String, BigDecimal>> sorted = new ArrayList<>(byCategory.entrySet());
        sorted.sort(Map.Entry.<String, BigDecimal>comparingByValue().reversed());
        JsonArray legends = new JsonArray();
        for (Map.Entry<String, BigDecimal> sum : sorted) {
            JsonObject category = bank.categories.get(sum.getKey());
            JsonObject legend = new JsonObject();
            legend.addProperty("amount", sum.getValue());
            legend.addProperty("percent", sum.getValue().multiply(BigDecimal.valueOf(100))
                    .divide(expenses.negate(), 2, RoundingMode.HALF_UP));
            legend.add("color", category.get("color"));
            JsonArray categories = new JsonArray();
            categories.add(category);
            legend.add("categories", categories);
            legends.add(legend);
        }
        JsonObject answer = with("legends", legends);
        answer.add("incoming", total(bank, incoming));
        answer.add("expenses", total(bank, expenses));
        return answer;
    }

    static JsonObject total(Bank bank, BigDecimal amount) {
        JsonObject total = new JsonObject();
        total.addProperty("amount", amount);
        total.add("currency", bank.data.getAsJsonObject("currencies").get(ROUBLES));
        return total;
    }

    /**
     * Parsed by SetPfmCategoryRequest (PfmIcon.parse): the operation ("pfmOperationId") whose category the user may
     * change gets the category ("pfmCategory"), so the tape and the analysis count it there; the answer is its new icon.
     */
    static JsonElement setPfmCategory(Bank bank, Call call) throws BankError {
        JsonObject operation = operation(bank, call.param("pfmOperationId"));
        JsonObject category = bank.categories.get(call.param("pfmCategory"));
        if (category == null) {
            throw new BankError(INVALID_PARAMETERS, "Неизвестная категория " + call.param("pfmCategory"));
        }
        if (!Bank.bool(operation, "canChangeCategory")) {
            throw new BankError(Bank.SERVER_MESSAGE, "Категорию этой операции изменить нельзя");
        }
        operation.addProperty("category", category.get("code").getAsString());
        operation.add("pfmCategoryTO", category);
        JsonObject icon = new JsonObject();
        icon.add("icon", category.get("icon"));
        icon.addProperty("iconColor", "FFFFFF");
        icon.add("backgroundColor", category.get("color"));
        return icon;
    }

    /**
     * Parsed by SendPrintedFormByEmailRequest (errors only): the printed form of a payment ("orderId") or of a signed
     * document (its kind's key, as SendPrintedFormByEmailRequest names them) sent to the address ("email"); the bank
     * keeps what it sent in "sentPrintedForms".
     */
    static JsonElement sendPrintedFormByEmail(Bank bank, Call call) throws BankError {
        String email = call.param("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new BankError(Bank.SERVER_MESSAGE, "Неверный адрес электронной почты");
        }
        JsonObject sent = new JsonObject();
        String orderId = call.param("orderId");
        if (orderId != null) {
            JsonObject operation = Bank.find(bank.operations, "orderId", orderId);
            if (operation == null || !Bank.bool(operation, "canSendPrintedForm")) {
                throw new BankError(Bank.SERVER_MESSAGE, "Платёж " + orderId + " не найден");
            }
            sent.addProperty("orderId", orderId);
        } else {
            JsonObject document = null;
            for (Map.Entry<String, String> key : DOCUMENT_KEYS.entrySet()) {
                if (call.param(key.getKey()) != null) {
                    document = document(bank, call.param(key.getKey()), key.getValue());
                }
            }
            if (document == null) {
                throw new BankError(INVALID_PARAMETERS, "Не указан документ");
            }
            sent.add("docId", document.get("id"));
        }
        sent.addProperty("email", email);
        sent.addProperty("date", LocalDateTime.now().format(Bank.DATE_TIME));
        if (!bank.data.has("sentPrintedForms")) {
            bank.data.add("sentPrintedForms", new JsonArray());
        }
        bank.data.getAsJsonArray("sentPrintedForms").add(sent);
        return null;
    }

    /**
     * Parsed by RevokeFormRequest: the bank's text and whether a reason is asked for, from bank.json's "revoke" of the
     * type ("type": a RevokeType), for a payment ("id": its pfmOperationId) or a document that may still be revoked.
     */
    static JsonElement revokeForm(Bank bank, Call call) throws BankError {
        revocable(bank, call);
        return bank.data.getAsJsonObject("revoke").get(call.param("type"));
    }

    /**
     * Parsed by RevokeRequest (errors only): revokes the payment or document: its state becomes revoked, with the
     * reason ("reason") in its "revokeInfo"; a revoked payment's money returns to its account.
     */
    static JsonElement revoke(Bank bank, Call call) throws BankError {
        JsonObject revocable = revocable(bank, call);
        String reason = call.param("reason") == null ? "" : call.param("reason").trim();
        JsonObject form = bank.data.getAsJsonObject("revoke").getAsJsonObject(call.param("type"));
        if (reason.isEmpty() && Bank.bool(form, "reasonRequired")) {
            throw new BankError(Bank.SERVER_MESSAGE, "Укажите причину отзыва");
        }
        if ("OPERATION".equals(call.param("type"))) {
            JsonObject account = bank.findAccount("AC_" + Bank.string(revocable, "accountId"));
            account.addProperty("balance", account.get("balance").getAsBigDecimal().subtract(revocable.get("amount").getAsBigDecimal()));
        }
        JsonObject state = new JsonObject();
        state.addProperty("code", "revoked");
        state.addProperty("name", "Отозван");
        revocable.add("state", state);
        revocable.addProperty("canRevoke", false);
        JsonObject status = new JsonObject();
        status.addProperty("code", "PROCESSED");
        status.addProperty("comment", "Отозван по вашему заявлению");
        JsonObject info = new JsonObject();
        info.addProperty("date", LocalDateTime.now().format(Bank.DATE_TIME));
        info.add("status", status);
        info.addProperty("reason", reason);
        revocable.add("revokeInfo", info);
        return null;
    }

    /**
     * Parsed by LoyaltyCashbackRequest (errors only): the purchase ("pfmOperationId") is paid back with the bonuses of
     * its loyalty program: the user's bonuses ("bonusBalances" by loyaltyId) go down by its bonusCashbackAmount and its
     * cashbackAmount comes to the account as a new operation; a purchase is compensated once.
     */
    static JsonElement loyaltyCashback(Bank bank, Call call) throws BankError {
        JsonObject operation = operation(bank, call.param("pfmOperationId"));
        JsonObject bonus = operation.getAsJsonObject("bonus");
        if (bonus == null || !Bank.bool(bonus, "bonusCashbackAvailable")) {
            throw new BankError(Bank.SERVER_MESSAGE, "Эту операцию нельзя компенсировать бонусами");
        }
        JsonObject balances = bank.data.getAsJsonObject("bonusBalances");
        String loyaltyId = Bank.string(bonus, "loyaltyId");
        BigDecimal points = balances.has(loyaltyId) ? balances.get(loyaltyId).getAsBigDecimal() : BigDecimal.ZERO;
        BigDecimal price = bonus.get("bonusCashbackAmount").getAsBigDecimal();
        if (points.compareTo(price) < 0) {
            throw new BankError(Bank.SERVER_MESSAGE, "Недостаточно бонусов: есть " + points.toPlainString() + ", нужно " + price.toPlainString());
        }
        balances.addProperty(loyaltyId, points.subtract(price));
        JsonObject account = bank.account("AC_" + Bank.string(operation, "accountId"));
        BigDecimal cashback = bonus.get("cashbackAmount").getAsBigDecimal();
        account.addProperty("balance", account.get("balance").getAsBigDecimal().add(cashback));
        bank.operation(account, null, cashback, "INCOME", LocalDateTime.now().format(Bank.DATE_TIME),
                "Компенсация бонусами: " + Bank.string(operation, "details"));
        bonus.addProperty("bonusCashbackAvailable", false);
        return null;
    }

    /** The payment or document of the call ("id", "type") that the user may still revoke. */
    static JsonObject revocable(Bank bank, Call call) throws BankError {
        String type = call.param("type");
        JsonObject revocable;
        if ("OPERATION".equals(type)) {
            revocable = operation(bank, call.param("id"));
        } else if ("LOAN_EARLY_REPAY".equals(type) || "VCARD_ISSUE".equals(type)) {
            revocable = document(bank, call.param("id"), type);
        } else {
            throw new BankError(INVALID_PARAMETERS, "Неизвестный тип отзыва " + type);
        }
        if (!Bank.bool(revocable, "canRevoke")) {
            throw new BankError(Bank.SERVER_MESSAGE, "Отозвать уже нельзя: банк его исполнил");
        }
        return revocable;
    }

    static JsonObject operation(Bank bank, String pfmOperationId) throws BankError {
        JsonObject operation = Bank.find(bank.operations, "pfmOperationId", pfmOperationId);
        if (operation == null) {
            throw new BankError(Bank.SERVER_MESSAGE, "Операция " + pfmOperationId + " не найдена");
        }
        return operation;
    }

    /**
     * Parsed by DocViewRequest (the DocView model of the kind): the signed document ("docId") of that kind, with the
     * states it went through (accepted by the bank, then its state now).
     */
    static JsonElement documentView(Bank bank, Call call, String kind) throws BankError {
        JsonObject view = document(bank, call.param("docId"), kind).deepCopy();
        JsonObject accepted = new JsonObject();
        accepted.addProperty("code", "processed");
        accepted.addProperty("name", "Принят банком");
        accepted.add("dateS", view.get("date"));
        JsonArray states = new JsonArray();
        states.add(accepted);
        states.add(view.get("state"));
        view.add("states", states);
        return view;
    }

    /**
     * A new signed document of the user, listed in Free docs and opened by its json/get…DocView: the kind (a
     * Document.DocKind), its subject and the fields of its list row and view (the names of its Document and DocView
     * models); for the parts of the bank where the user signs one (an account closed, a card reissued, ...).
     */
    static JsonObject addDocument(Bank bank, String kind, String subject, JsonObject fields) {
        JsonArray documents = bank.data.getAsJsonArray("documents");
        JsonObject document = fields.deepCopy();
        long id = Bank.nextId(documents, "id");
        String today = LocalDate.now().format(Bank.DATE);
        document.addProperty("id", id);
        document.addProperty("kind", kind);
        document.addProperty("fromBank", false);
        document.addProperty("number", String.valueOf(id));
        document.addProperty("date", today);
        document.addProperty("subject", subject);
        document.add("bankId", bank.bankInfo.get("id"));
        JsonObject state = new JsonObject();
        state.addProperty("code", "successes");
        state.addProperty("name", "Исполнен");
        state.addProperty("dateS", today);
        document.add("state", state);
        documents.add(document);
        return document;
    }

    /** The user's signed document of bank.json's "documents" of that id and kind (a Document.DocKind). */
    static JsonObject document(Bank bank, String id, String kind) throws BankError {
        JsonObject document = Bank.find(bank.data.getAsJsonArray("documents"), "id", id);
        if (document == null || !kind.equals(Bank.string(document, "kind"))) {
            throw new BankError(Bank.SERVER_MESSAGE, "Документ " + id + " не найден");
        }
        return document;
    }

    /**
     * Read by DownloadFile (parseIs: the file's bytes, which BankServer sends as they are): the file ("fileName", at
     * "index") attached to the user's letter or the bank's answer ("docType" FREE_DOC, "docId"), one of the letter's
     * "fileNames"; the bank keeps the letter's text, so the file holds its subject and text.
     */
    static JsonElement download(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        if (!"FREE_DOC".equals(call.param("docType"))) {
            throw new BankError(INVALID_PARAMETERS, "Неизвестный тип документа " + call.param("docType"));
        }
        JsonObject doc = bank.freeDoc(call.param("docId"));
        JsonArray names = doc.has("fileNames") ? doc.getAsJsonArray("fileNames") : new JsonArray();
        int index = (int) Bank.longParam(call, "index", 0);
        if (index < 0 || index >= names.size() || !names.get(index).getAsString().equals(call.param("fileName"))) {
            throw new BankError(Bank.SERVER_MESSAGE, "Файл " + call.param("fileName") + " не найден");
        }
        if (doc.has("fileContents")) { // a file the user uploaded with the letter
            return with("content", doc.getAsJsonArray("fileContents").get(index));
        }
        String text = Bank.string(doc, "subject") + "\n\n" + Bank.string(doc, "content") + "\n";
        return with("content", new JsonPrimitive(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Parsed by UploadFile: a file for a form's FileControl ("fileName", "fileContent" read by BankServer), kept by the
     * bank until the form is sent; the answer's "name" is the file's id on the server, the control's value.
     */
    static JsonElement upload(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        String content = call.param("fileContent");
        if (call.param("fileName") == null || content == null || content.isEmpty()) {
            throw new BankError(Bank.SERVER_MESSAGE, "Файл не получен");
        }
        if (Base64.getDecoder().decode(content).length > MAX_UPLOAD) {
            throw new BankError(Bank.SERVER_MESSAGE, "Файл больше 5 МБ");
        }
        if (!bank.data.has("uploads")) {
            bank.data.add("uploads", new JsonObject());
        }
        String id = Bank.newId();
        JsonObject file = with("name", new JsonPrimitive(call.param("fileName")));
        file.addProperty("content", content);
        bank.data.getAsJsonObject("uploads").add(id, file);
        return with("name", new JsonPrimitive(id));
    }

    /** The file uploaded by file/upload/dsf of that id ({"name","content"}), taken for the form that sends it. */
    static JsonObject uploaded(Bank bank, String id) throws BankError {
        JsonObject uploads = bank.data.has("uploads") ? bank.data.getAsJsonObject("uploads") : new JsonObject();
        if (!uploads.has(id)) {
            throw new BankError(Bank.SERVER_MESSAGE, "Файл не загружен, приложите его ещё раз");
        }
        return uploads.remove(id).getAsJsonObject();
    }

    /**
     * Parsed by CollectHelper.CollectRequest (errors only): the contacts and installed applications that the bank's
     * settings collectContactsRequired / collectApplicationsRequired ask for, kept as the bank's latest of the user.
     */
    static JsonElement collect(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject collected = bank.data.has("collected") ? bank.data.getAsJsonObject("collected") : new JsonObject();
        for (String key : new String[]{"contacts", "applications"}) {
            String value = call.param(key);
            if (value == null) {
                continue;
            }
            try {
                JsonArray list = JsonParser.parseString(value).getAsJsonArray();
                collected.add(key, list);
            } catch (JsonSyntaxException | IllegalStateException e) {
                throw new BankError(INVALID_PARAMETERS, "Неверный список " + key);
            }
        }
        if (collected.size() == 0) {
            throw new BankError(INVALID_PARAMETERS, "Нет ни контактов, ни приложений");
        }
        bank.data.add("collected", collected);
        return null;
    }
}

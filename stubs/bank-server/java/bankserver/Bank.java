// Stand-in for the bank's server (not the bank's real server): the in-memory bank loaded from bank.json and the
// answers to the app's calls, each built from that state and the call's parameters in the shape the app's
// request class parses.
package bankserver;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Bank {
    // result codes of the app's ErrorHandler
    private static final int SESSION_EXPIRED = 3;
    private static final int INSTANCE_ID_NOT_FOUND = -99;
    private static final int INVALID_PARAMETERS = -100;
    private static final int SERVER_MESSAGE = -101; // the app shows the message as it is

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** "@+N", "@-N" or "@N", optionally with " HH:mm": a date N days from the server's start. */
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)( \\d{2}:\\d{2})?");
    /** Operation fields that only the stand-in uses (filters of json/pfmTape). */
    private static final String[] INNER_OPERATION_KEYS = {"accountId", "cardAux", "category"};
    private static final int MAIN_PAGE_OPERATIONS = 15;
    private static final int PAGE_SIZE = 50;

    private interface Handler {
        JsonElement answer(Call call) throws BankError;
    }

    private final JsonObject data;
    private final JsonObject bankInfo;
    private final JsonObject user;
    private final List<JsonObject> operations = new ArrayList<>(); // newest first
    private final long timeoutMillis;
    private final Map<String, Long> sessions = new HashMap<>(); // session id -> time of its last call
    private final Set<String> instanceIds = new HashSet<>(); // devices that have logged in
    private final Map<String, Handler> publicCalls = new HashMap<>();
    private final Map<String, Handler> sessionCalls = new HashMap<>();

    static Bank load(Path file) throws IOException {
        return new Bank(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    private Bank(JsonObject data) {
        this.data = data;
        expand(null, data, LocalDate.now());
        Map<String, JsonObject> categories = new HashMap<>();
        for (JsonElement category : data.getAsJsonArray("pfmCategories")) {
            categories.put(category.getAsJsonObject().get("code").getAsString(), category.getAsJsonObject());
        }
        for (JsonElement element : data.getAsJsonArray("operations")) {
            JsonObject operation = element.getAsJsonObject();
            JsonObject category = categories.get(string(operation, "category"));
            if (category != null) {
                operation.add("pfmCategoryTO", category);
            }
            operations.add(operation);
        }
        operations.sort(Comparator.comparing(Bank::operationTime)
                .thenComparing(o -> o.get("pfmOperationId").getAsLong()).reversed());

        bankInfo = data.getAsJsonObject("bank");
        user = data.getAsJsonObject("user");
        timeoutMillis = data.get("sessionTimeout").getAsLong() * 1000;

        publicCalls.put("json/getCacheSettings", call -> data.get("cacheSettings"));
        publicCalls.put("json/objectsLocationUpdate", this::objectsLocationUpdate);
        publicCalls.put("json/changePushId", call -> null);
        publicCalls.put("json/login", this::login);
        publicCalls.put("json/logout", this::logout);
        publicCalls.put("json/getPfmCategories", call -> with("categories", data.get("pfmCategories")));
        publicCalls.put("json/getRegionsAndCategories", this::regionsAndCategories);
        publicCalls.put("json/courses", this::courses); // the courses screen opens before login too

        sessionCalls.put("json/getMainPage", this::mainPage);
        sessionCalls.put("json/templatesList", call -> with("templates", data.get("templates")));
        sessionCalls.put("json/pfmTape", this::pfmTape);
        sessionCalls.put("json/creditApplicationOnMain", this::creditApplicationOnMain);
        sessionCalls.put("json/getFirstOffers", this::firstOffers);
        sessionCalls.put("json/bannerList", call -> {
            checkBank(call);
            return with("banners", data.get("banners"));
        });
        sessionCalls.put("json/getMyFinancesPage", this::financesPage);
        sessionCalls.put("json/getFreeDocs", this::freeDocs);
        sessionCalls.put("json/getMessageHistory", this::messageHistory);
    }

    /** The object of the answer to the call, or a BankError with the result code and message. */
    synchronized JsonElement answer(Call call) throws BankError {
        Handler handler = publicCalls.get(call.name);
        if (handler == null) {
            handler = sessionCalls.get(call.name);
            if (handler == null) {
                throw new BankError(SERVER_MESSAGE, "Запрос " + call.name + " не поддерживается: not supported by the stand-in");
            }
            checkSession(call.sessionId);
        }
        return handler.answer(call);
    }

    private void checkSession(String sessionId) throws BankError {
        long now = System.currentTimeMillis();
        Long lastCall = sessionId == null ? null : sessions.get(sessionId);
        if (lastCall == null || now - lastCall > timeoutMillis) {
            if (sessionId != null) {
                sessions.remove(sessionId);
            }
            throw new BankError(SESSION_EXPIRED, "Сеанс завершён. Войдите снова");
        }
        sessions.put(sessionId, now);
    }

    // ---- calls without a session

    private JsonElement login(Call call) throws BankError {
        if (!string(user, "login").equals(call.param("login")) || !string(user, "password").equals(call.param("password"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный логин или пароль");
        }
        String instanceId = call.param("instanceId");
        if (instanceId == null) {
            instanceId = newId();
            instanceIds.add(instanceId);
        } else if (!instanceIds.contains(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        String sessionId = newId();
        sessions.put(sessionId, System.currentTimeMillis());
        call.newSessionId = sessionId;

        JsonObject session = new JsonObject();
        session.addProperty("sessionId", sessionId);
        session.addProperty("instanceId", instanceId);
        session.addProperty("timeout", timeoutMillis / 1000);
        JsonObject userInfo = new JsonObject();
        for (String key : new String[]{"userId", "regNumber", "name", "firstName", "phone"}) {
            userInfo.add(key, user.get(key));
        }
        JsonArray bankInfos = new JsonArray();
        bankInfos.add(bankInfo);

        JsonObject answer = with("session", session);
        answer.add("user", userInfo);
        answer.add("bankInfos", bankInfos);
        answer.add("login", user.get("login"));
        return answer;
    }

    private JsonElement logout(Call call) {
        if (call.sessionId != null) {
            sessions.remove(call.sessionId);
        }
        return null;
    }

    private JsonElement objectsLocationUpdate(Call call) throws BankError {
        JsonObject locations = data.getAsJsonObject("locations");
        long version = locations.get("version").getAsLong();
        boolean outdated = longParam(call, "versionOfBD", 0) < version;
        JsonArray updates = new JsonArray();
        if (outdated) { // the whole table anew
            for (JsonElement bank : locations.getAsJsonArray("banks")) {
                JsonObject update = bank.getAsJsonObject().deepCopy();
                for (JsonElement object : update.getAsJsonArray("objects")) {
                    object.getAsJsonObject().addProperty("action", "CREATED");
                }
                updates.add(update);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("fullUpdate", outdated); // must come before the updates (ObjectsLocationUpdate.readInnerObject)
        answer.addProperty("maxBDVersion", version);
        answer.add("mainUpdates", updates);
        return answer;
    }

    private JsonElement regionsAndCategories(Call call) {
        JsonObject regions = data.getAsJsonObject("regions");
        JsonObject bank = new JsonObject();
        bank.add("bankId", bankInfo.get("id"));
        bank.add("categories", regions.get("categories"));
        bank.add("towns", regions.get("towns"));
        bank.add("servicesOnMain", regions.get("servicesOnMain"));
        JsonArray banks = new JsonArray();
        banks.add(bank);
        JsonObject answer = with("banks", banks);
        if (Boolean.parseBoolean(call.param("needUserRegion"))) {
            answer.add("userRegion", user.get("regionId"));
        }
        return answer;
    }

    // ---- calls of a logged-in user

    private JsonElement mainPage(Call call) throws BankError {
        checkBank(call);
        Map<String, BigDecimal> balances = new LinkedHashMap<>();
        JsonArray accounts = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            BigDecimal balance = account.get("balance").getAsBigDecimal();
            if (bool(account, "show") && !bool(account, "hidden") && !account.has("closeDateS")) {
                balances.merge(currencyCode(account), balance, BigDecimal::add);
            }
            accounts.add(shownAccount(account));
        }

        Map<String, BigDecimal> payments = new LinkedHashMap<>();
        LocalDate nextPaymentDate = null;
        for (JsonElement element : data.getAsJsonArray("loans")) {
            JsonObject loan = element.getAsJsonObject();
            JsonObject payment = loan.getAsJsonObject("nextPayment");
            if (payment == null || bool(loan, "hidden") || loan.has("closeDateS")) {
                continue;
            }
            payments.merge(currencyCode(loan), payment.get("amount").getAsBigDecimal(), BigDecimal::add);
            LocalDate date = LocalDate.parse(string(payment, "dateS"), DATE);
            if (nextPaymentDate == null || date.isBefore(nextPaymentDate)) {
                nextPaymentDate = date;
            }
        }

        Map<String, BigDecimal> deposits = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("deposits")) {
            JsonObject deposit = element.getAsJsonObject();
            if (bool(deposit, "hidden") || deposit.has("closeDateS")) {
                continue;
            }
            for (JsonElement contractAccount : deposit.getAsJsonArray("contractAccounts")) {
                JsonObject c = contractAccount.getAsJsonObject();
                deposits.merge(currencyCode(c.getAsJsonObject("account")), c.get("currentAmount").getAsBigDecimal(), BigDecimal::add);
            }
        }

        JsonObject answer = with("totals", amounts(balances));
        answer.add("loanAmounts", amounts(payments));
        if (nextPaymentDate != null) {
            answer.addProperty("nextPaymentDate", nextPaymentDate.format(DATE));
        }
        answer.add("depositAmounts", amounts(deposits));
        if (!Boolean.parseBoolean(call.param("onlyTotals"))) {
            answer.add("accounts", accounts);
            answer.add("lastOperations", shownOperations(operations.subList(0, Math.min(MAIN_PAGE_OPERATIONS, operations.size()))));
        }
        return answer;
    }

    private JsonElement pfmTape(Call call) throws BankError {
        checkBank(call);
        String product = call.param("product"); // "AC_<account id>" or "AC_<account id>#<card aux code>"
        LocalDate from = dateParam(call, "from");
        LocalDate to = dateParam(call, "to");
        String type = call.param("type");
        double sumBegin = doubleParam(call, "sumBegin", 0);
        double sumEnd = doubleParam(call, "sumEnd", Double.MAX_VALUE);
        String category = call.param("pfmCategoryCode");
        String search = call.param("searchString");

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject operation : operations) {
            double amount = operation.get("amount").getAsDouble();
            LocalDate date = operationTime(operation).toLocalDate();
            String productId = "AC_" + string(operation, "accountId");
            boolean matches = (product == null || product.equals(productId)
                            || product.equals(productId + "#" + string(operation, "cardAux")))
                    && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))
                    && Math.abs(amount) >= sumBegin && Math.abs(amount) <= sumEnd
                    && (category == null || category.equals(string(operation, "category")))
                    && (type == null || hasType(operation, type, amount))
                    && (search == null || containsText(operation, search));
            if (matches) {
                found.add(operation);
            }
        }

        Map<String, BigDecimal> expenses = new LinkedHashMap<>();
        Map<String, BigDecimal> incoming = new LinkedHashMap<>();
        for (JsonObject operation : found) {
            BigDecimal amount = operation.get("amount").getAsBigDecimal();
            (amount.signum() < 0 ? expenses : incoming).merge(currencyCode(operation), amount, BigDecimal::add);
        }

        int start = 0;
        String lastOperationId = call.param("lastOperationId"); // the next page starts after this operation
        if (lastOperationId != null) {
            while (start < found.size() && !string(found.get(start), "pfmOperationId").equals(lastOperationId)) {
                start++;
            }
            start++;
        }
        int count = (int) longParam(call, "countForPage", PAGE_SIZE);
        List<JsonObject> page = start >= found.size() ? List.of() : found.subList(start, Math.min(found.size(), start + count));

        JsonObject answer = with("operations", shownOperations(page));
        answer.add("expenses", amounts(expenses));
        answer.add("incoming", amounts(incoming));
        return answer;
    }

    private JsonElement creditApplicationOnMain(Call call) throws BankError {
        checkBank(call);
        JsonArray applications = data.getAsJsonArray("creditApplications");
        return applications.size() == 0 ? null : applications.get(applications.size() - 1); // the latest one
    }

    private JsonElement firstOffers(Call call) throws BankError {
        checkBank(call);
        long count = longParam(call, "count", 5);
        JsonArray offers = new JsonArray();
        for (JsonElement offer : data.getAsJsonArray("offers")) {
            if (offers.size() < count && !bool(offer.getAsJsonObject(), "answered")) {
                offers.add(offer);
            }
        }
        return with("offers", offers);
    }

    /** Parsed by GetFinancesRequest (ProductsInfo.parse): the products of the type asked, from the same data as json/getMainPage. */
    private JsonElement financesPage(Call call) throws BankError {
        checkBank(call);
        String type = call.param("type") == null ? "ALL" : call.param("type"); // ProductsInfo.TypeMode
        if (!List.of("ALL", "ACCOUNTS", "LOANS", "DEPOSITS").contains(type)) {
            throw new BankError(INVALID_PARAMETERS, "Неизвестный тип продуктов " + type);
        }
        JsonObject answer = new JsonObject();
        if (type.equals("ALL") || type.equals("ACCOUNTS")) {
            JsonArray accounts = new JsonArray();
            for (JsonElement account : data.getAsJsonArray("accounts")) {
                accounts.add(shownAccount(account.getAsJsonObject()));
            }
            JsonObject accountList = with("accounts", accounts);
            accountList.add("b2pCards", new JsonArray()); // the user has added no other banks' cards
            answer.add("accounts", accountList);
        }
        if (type.equals("ALL") || type.equals("LOANS")) {
            answer.add("loanList", with("loans", data.get("loans")));
        }
        if (type.equals("ALL") || type.equals("DEPOSITS")) {
            answer.add("depositList", with("deposits", data.get("deposits")));
        }
        return answer;
    }

    /**
     * Parsed by PageRequest (getDocs: Document.parse of each): {"freeDocs":[..]}, the user's documents and the bank's
     * offers, newest first, of the kind asked (a Document.DocKind or ALL), one page of them. The app reads the answer
     * as plain JSON whatever "compress" says (PageRequest sets no zip content type), so it changes nothing here.
     */
    private JsonElement freeDocs(Call call) throws BankError {
        checkBank(call);
        String kind = call.param("kind") == null ? "ALL" : call.param("kind");
        List<JsonObject> found = new ArrayList<>();
        for (String list : new String[]{"freeDocs", "offers"}) {
            for (JsonElement doc : data.getAsJsonArray(list)) {
                if (kind.equals("ALL") || kind.equals(string(doc.getAsJsonObject(), "kind"))) {
                    found.add(doc.getAsJsonObject());
                }
            }
        }
        found.sort(Comparator.comparing((JsonObject doc) -> LocalDate.parse(string(doc, "date"), DATE))
                .thenComparing(doc -> doc.get("id").getAsLong()).reversed());
        JsonArray docs = new JsonArray();
        page(call, found).forEach(docs::add);
        return with("freeDocs", docs);
    }

    /** Parsed by PageRequest (getMessageHistory: Message.parse of each): {"messages":[..]}, newest first, one page of them. */
    private JsonElement messageHistory(Call call) throws BankError {
        checkBank(call);
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement message : data.getAsJsonArray("messages")) {
            messages.add(message.getAsJsonObject());
        }
        messages.sort(Comparator.comparing((JsonObject message) -> LocalDateTime.parse(string(message, "dateS"), DATE_TIME)).reversed());
        JsonArray page = new JsonArray();
        page(call, messages).forEach(page::add);
        return with("messages", page);
    }

    /**
     * Parsed by GetCoursesRequest (CurrencyRate.parse of each rate): {"rates":[..],"infoBlock":{..}}, the rates in
     * force on the date asked (the latest table not after it): the bank's buy/sale values for its bic, the central
     * bank's rate ("cb") without a bic.
     */
    private JsonElement courses(Call call) throws BankError {
        JsonObject courses = data.getAsJsonObject("courses");
        String bic = call.param("bic");
        if (bic != null && !bic.equals(string(bankInfo, "bic"))) {
            throw new BankError(SERVER_MESSAGE, "Курсы банка с БИК " + bic + " недоступны");
        }
        String currency = call.param("currency");
        if (currency != null && !currency.equalsIgnoreCase("rub")) { // the currency that the rates are quoted in
            throw new BankError(INVALID_PARAMETERS, "Курсы к валюте " + currency + " не публикуются");
        }
        LocalDate date = dateParam(call, "date");
        LocalDate day = date == null ? LocalDate.now() : date;
        JsonObject table = null;
        for (JsonElement element : courses.getAsJsonArray("tables")) {
            LocalDate tableDate = LocalDate.parse(string(element.getAsJsonObject(), "date"), DATE);
            if (!tableDate.isAfter(day) && (table == null || tableDate.isAfter(LocalDate.parse(string(table, "date"), DATE)))) {
                table = element.getAsJsonObject();
            }
        }
        JsonArray rates = new JsonArray();
        if (table != null) {
            for (JsonElement element : table.getAsJsonArray("rates")) {
                JsonObject rate = element.getAsJsonObject().deepCopy();
                rate.add("currency", courses.get("currency"));
                if (bic == null) {
                    rate.remove("values");
                } else {
                    rate.remove("cb");
                }
                rates.add(rate);
            }
        }
        JsonObject answer = with("rates", rates);
        if (Boolean.parseBoolean(call.param("isShowInfoBlocks"))) {
            answer.add("infoBlock", courses.get(bic == null ? "cbInfoBlock" : "infoBlock"));
        }
        return answer;
    }

    // ---- helpers

    private void checkBank(Call call) throws BankError {
        String bankId = call.param("bankId");
        if (bankId != null && !bankId.equals(string(bankInfo, "id"))) {
            throw new BankError(SERVER_MESSAGE, "Банк " + bankId + " не найден");
        }
    }

    /** The account as the app's Account.parse reads it: its balance as the sums shown. */
    private static JsonObject shownAccount(JsonObject account) {
        BigDecimal balance = account.get("balance").getAsBigDecimal();
        JsonObject shown = account.deepCopy();
        shown.remove("balance");
        shown.addProperty("showSum", balance);
        shown.addProperty("detailSum", balance);
        shown.addProperty("availableWhenPay", balance);
        return shown;
    }

    /** The page asked by "page" (from 1) and "countForPage" of the items. */
    private static List<JsonObject> page(Call call, List<JsonObject> items) throws BankError {
        long page = longParam(call, "page", 1);
        long count = longParam(call, "countForPage", PAGE_SIZE);
        if (page < 1 || count < 1) {
            throw new BankError(INVALID_PARAMETERS, "Неверная страница " + page + " по " + count);
        }
        long start = (page - 1) * count;
        return start >= items.size() ? List.of() : items.subList((int) start, (int) Math.min(items.size(), start + count));
    }

    private static boolean hasType(JsonObject operation, String type, double amount) throws BankError {
        switch (type) { // PfmFilter.OperationType
            case "INCOMES":
                return amount > 0;
            case "EXPENSES":
                return amount < 0;
            case "INTERNET_BANKING":
                return operation.has("orderFormType");
            case "CASH_WITHDRAWALS":
                return "CASH".equals(string(operation, "category"));
            case "CARD_PURCHASES":
                return amount < 0 && operation.has("cardAux") && !"CASH".equals(string(operation, "category"));
            default:
                throw new BankError(INVALID_PARAMETERS, "Неизвестный тип операций " + type);
        }
    }

    private static boolean containsText(JsonObject operation, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String key : new String[]{"details", "payeeName", "payerName", "purpose"}) {
            String value = string(operation, key);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(lower)) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray shownOperations(List<JsonObject> operations) {
        JsonArray shown = new JsonArray();
        for (JsonObject operation : operations) {
            JsonObject copy = operation.deepCopy();
            for (String key : INNER_OPERATION_KEYS) {
                copy.remove(key);
            }
            shown.add(copy);
        }
        return shown;
    }

    /** [{"amount":..,"currency":{..}}] of sums by currency code. */
    private JsonArray amounts(Map<String, BigDecimal> sums) {
        JsonArray amounts = new JsonArray();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            JsonObject amount = new JsonObject();
            amount.addProperty("amount", sum.getValue());
            amount.add("currency", data.getAsJsonObject("currencies").get(sum.getKey()));
            amounts.add(amount);
        }
        return amounts;
    }

    private static String currencyCode(JsonObject product) {
        return product.getAsJsonObject("currency").get("code").getAsString();
    }

    private static LocalDateTime operationTime(JsonObject operation) {
        return LocalDateTime.parse(string(operation, "operDate"), DATE_TIME);
    }

    /** Replaces relative dates, currency codes (of keys ending with "currency") and returns the element. */
    private JsonElement expand(String key, JsonElement element, LocalDate today) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                member.setValue(expand(member.getKey(), member.getValue(), today));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, expand(key, array.get(i), today));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            Matcher date = RELATIVE_DATE.matcher(value);
            JsonObject currencies = data.getAsJsonObject("currencies");
            if (date.matches()) {
                String day = today.plusDays(Long.parseLong(date.group(1))).format(DATE);
                return new JsonPrimitive(date.group(2) == null ? day : day + date.group(2));
            } else if (key != null && key.toLowerCase(Locale.ROOT).endsWith("currency") && currencies.has(value)) {
                return currencies.get(value);
            }
        }
        return element;
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.getAsBoolean();
    }

    private static long longParam(Call call, String key, long defaultValue) throws BankError {
        String value = call.param(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверное значение " + key + ": " + value);
        }
    }

    private static double doubleParam(Call call, String key, double defaultValue) throws BankError {
        String value = call.param(key);
        try {
            return value == null ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверное значение " + key + ": " + value);
        }
    }

    private static LocalDate dateParam(Call call, String key) throws BankError {
        String value = call.param(key);
        try {
            return value == null ? null : LocalDate.parse(value, DATE);
        } catch (DateTimeParseException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверная дата " + key + ": " + value);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}

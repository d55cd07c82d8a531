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
    private static final int VERIFY_CODE = 1; // the app asks for the confirmation code and sends the call again with it
    private static final int SESSION_EXPIRED = 3;
    private static final int CHANGE_TEMP_PASSWORD = 9; // LoginFragment opens ChangePasswordFragment
    private static final int USE_TRANSFERS_TO_OWN_ACCS = 10;
    private static final int PIN_CODE_NOT_SET = -98; // the app forgets the PIN and goes back to the password login
    private static final int INSTANCE_ID_NOT_FOUND = -99;
    private static final int REG_CLIENT_NOT_FOUND = -95; // RegistrationFormFragment offers the bank's contacts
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
    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator.comparing(Bank::operationTime)
            .thenComparing((JsonObject o) -> o.get("pfmOperationId").getAsLong()).reversed();
    /** The app's id of an account ("AC_<account id>") or of one of its cards ("AC_<account id>#<card aux code>"). */
    private static final Pattern PRODUCT_ID = Pattern.compile("AC_(\\d+)(?:#(\\w+))?");

    private interface Handler {
        JsonElement answer(Call call) throws BankError;
    }

    private final JsonObject data;
    private final JsonObject bankInfo;
    private final JsonObject user;
    private final Map<String, JsonObject> categories = new HashMap<>(); // PFM categories by code
    private final List<JsonObject> operations = new ArrayList<>(); // newest first
    private final long timeoutMillis;
    private final Map<String, Long> sessions = new HashMap<>(); // session id -> time of its last call
    private final Map<String, JsonObject> recipients = new HashMap<>(); // session id -> client found by json/findUserByPhone
    private final Set<String> instanceIds = new HashSet<>(); // devices that have logged in
    private final Map<String, String> sessionInstances = new HashMap<>(); // session id -> the device it was opened on
    private final Map<String, String> pins = new HashMap<>(); // device -> its PIN, set by json/setPin
    private final Map<String, Integer> pinTriesLeft = new HashMap<>(); // device -> wrong PINs it may still enter
    private final Map<String, JsonObject> registrations = new HashMap<>(); // session of json/registrationSettings -> its state
    private final Map<String, Handler> publicCalls = new HashMap<>();
    private final Map<String, Handler> sessionCalls = new HashMap<>();

    static Bank load(Path file) throws IOException {
        return new Bank(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    private Bank(JsonObject data) {
        this.data = data;
        expand(null, data, LocalDate.now());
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
        operations.sort(NEWEST_FIRST);
        for (Map.Entry<String, JsonElement> form : data.getAsJsonObject("paymentForms").entrySet()) {
            if (!form.getValue().getAsJsonObject().has("orderFormType")) { // a service's form names its own
                form.getValue().getAsJsonObject().addProperty("orderFormType", form.getKey());
            }
        }

        bankInfo = data.getAsJsonObject("bank");
        user = data.getAsJsonObject("user");
        timeoutMillis = data.get("sessionTimeout").getAsLong() * 1000;

        publicCalls.put("json/getCacheSettings", call -> data.get("cacheSettings"));
        publicCalls.put("json/objectsLocationUpdate", this::objectsLocationUpdate);
        publicCalls.put("json/changePushId", call -> null);
        publicCalls.put("json/login", this::login);
        publicCalls.put("json/logout", this::logout);
        publicCalls.put("json/loginByPin", this::loginByPin);
        publicCalls.put("json/deletePin", this::deletePin); // "forget the PIN" on the PIN screen, before login too
        publicCalls.put("json/getPfmCategories", call -> with("categories", data.get("pfmCategories")));
        publicCalls.put("json/getRegionsAndCategories", this::regionsAndCategories);
        publicCalls.put("json/courses", this::courses); // the courses screen opens before login too
        publicCalls.put("json/registrationSettings", this::registrationSettings); // "Forgot password?", registration
        publicCalls.put("json/register", this::register);
        publicCalls.put("json/registerLogin", this::registerLogin);
        publicCalls.put("json/loginAndChangePassword", this::loginAndChangePassword);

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
        sessionCalls.put("json/formParams", this::formParams);
        sessionCalls.put("json/transferRequest", this::transferRequest);
        sessionCalls.put("json/elfPayService", this::payService);
        sessionCalls.put("json/findUserByPhone", this::findUserByPhone);
        sessionCalls.put("json/transferByPhoneNumber", this::transferByPhoneNumber);
        sessionCalls.put("json/setPin", this::setPin);
        sessionCalls.put("json/verifyPin", this::verifyPin);
        sessionCalls.put("json/getFreeDocView", this::freeDocView);
        sessionCalls.put("json/offerIsRead", this::freeDocIsRead);
        sessionCalls.put("json/getNewFreeDocTypes", this::freeDocTypes);
        sessionCalls.put("json/getFreeDocForm", this::freeDocForm);
        sessionCalls.put("json/sendFreeDoc", this::sendFreeDoc);
        sessionCalls.put("json/paymentStates", this::paymentStates);
        sessionCalls.put("json/getServices", this::services);
        sessionCalls.put("json/accountProducts", this::accountProducts);
        sessionCalls.put("json/depositProductsFilter", this::depositProductsFilter);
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
                sessionInstances.remove(sessionId);
            }
            throw new BankError(SESSION_EXPIRED, "Сеанс завершён. Войдите снова");
        }
        sessions.put(sessionId, now);
    }

    // ---- calls without a session

    private JsonElement login(Call call) throws BankError {
        if (!string(user, "login").equals(call.param("login")) || !string(user, "password").equals(call.param("password"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный логин или пароль");
        } else if (bool(user, "mustChangePassword")) {
            throw new BankError(CHANGE_TEMP_PASSWORD, "Смените временный пароль");
        }
        String instanceId = call.param("instanceId");
        if (instanceId == null) {
            instanceId = newId();
            instanceIds.add(instanceId);
        } else if (!instanceIds.contains(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        return newSession(call, instanceId);
    }

    // ---- registration and recovery of the login: json/registrationSettings opens a registration session (not a
    // user's one); json/register recognises the user by a card, an account or the passport, with the SMS code;
    // json/registerLogin sets the login and the temporary password; json/loginAndChangePassword replaces it and logs in

    /** Parsed by RegistrationSettingsRequest (RegistrationSettings.parse): bank.json's registration settings and the registration session. */
    private JsonElement registrationSettings(Call call) throws BankError {
        checkBank(call);
        String sessionId = newId();
        JsonObject state = new JsonObject();
        state.addProperty("time", System.currentTimeMillis());
        registrations.put(sessionId, state);
        call.newSessionId = sessionId;
        JsonObject session = with("sessionId", new JsonPrimitive(sessionId));
        session.addProperty("timeout", timeoutMillis / 1000);
        JsonObject answer = data.getAsJsonObject("registration").getAsJsonObject("settings").deepCopy();
        answer.add("session", session);
        return answer;
    }

    /**
     * Parsed by RegisterRequest (RegistrationType, or the login answer if fastRegistration): the user recognised by the
     * last four digits of a card ("pan"), an account number ("accNumber") or the passport, each as the settings allow,
     * with the name ("fio") and phone; then the SMS code (answer 1 until "verificationCode" is the confirmationCode).
     */
    private JsonElement register(Call call) throws BankError {
        JsonObject state = registration(call);
        checkBank(call);
        JsonObject settings = data.getAsJsonObject("registration").getAsJsonObject("settings");
        boolean found = false;
        if (call.param("pan") != null && bool(settings, "registrationByCard")) {
            String pan = call.param("pan").trim();
            for (JsonElement account : data.getAsJsonArray("accounts")) {
                for (JsonElement limit : account.getAsJsonObject().getAsJsonArray("limits")) {
                    for (JsonElement card : limit.getAsJsonObject().getAsJsonArray("cards")) {
                        found |= pan.matches("\\d{4}") && string(card.getAsJsonObject(), "num").endsWith(pan);
                    }
                }
            }
        } else if (call.param("accNumber") != null && bool(settings, "registrationByAccNumber")) {
            found = find(data.getAsJsonArray("accounts"), "number", call.param("accNumber").replaceAll("\\D", "")) != null;
        } else if (call.param("passport") != null && bool(settings, "registrationByPassport")) {
            found = call.param("passport").replaceAll("[\\s-]", "").equalsIgnoreCase(string(user, "passport").replaceAll("[\\s-]", ""));
        } else {
            throw new BankError(INVALID_PARAMETERS, "Укажите карту, счёт или паспорт, как позволяет банк");
        }
        found &= personName(call.param("fio")).equals(personName(string(user, "name")));
        if (bool(settings, "showPhone")) {
            found &= call.param("phone") != null && call.param("phone").replaceAll("\\D", "").length() >= 10
                    && phone(call.param("phone")).equals(phone(string(user, "phone")));
        }
        if (bool(settings, "useKeyword")) {
            found &= string(user, "keyword") != null && string(user, "keyword").equalsIgnoreCase(String.valueOf(call.param("keyword")).trim());
        }
        if (!found) {
            throw new BankError(REG_CLIENT_NOT_FOUND, "Клиент с такими данными не найден");
        }
        String code = call.param("verificationCode");
        if (code == null) {
            throw new BankError(VERIFY_CODE, "Введите код из SMS, отправленного на " + maskedPhone(phone(string(user, "phone"))));
        } else if (!code.trim().equals(string(user, "confirmationCode"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный код подтверждения");
        }
        state.addProperty("recognised", true);
        if (bool(settings, "fastRegistration")) { // logged in at once, on a new device
            registrations.remove(call.sessionId);
            String instanceId = newId();
            instanceIds.add(instanceId);
            return newSession(call, instanceId);
        }
        return with("outerRegistration", new JsonPrimitive(false)); // the temporary password is sent by SMS
    }

    /**
     * Parsed by RegisterLoginRequest (only the result): the recognised user's new login, with the temporary password
     * that json/loginAndChangePassword replaces; the user's sessions and PINs are dropped.
     */
    private JsonElement registerLogin(Call call) throws BankError {
        JsonObject state = registration(call);
        JsonObject registration = data.getAsJsonObject("registration");
        if (!bool(state, "recognised")) {
            throw new BankError(SERVER_MESSAGE, "Сначала укажите свои данные и код из SMS");
        }
        String login = call.param("login") == null ? "" : call.param("login").trim();
        if (!login.matches(string(registration, "loginPattern"))) {
            throw new BankError(SERVER_MESSAGE, "Логин — от 3 до 35 латинских букв, цифр, точек, дефисов и подчёркиваний");
        }
        user.addProperty("login", login);
        user.add("password", registration.get("temporaryPassword"));
        user.addProperty("mustChangePassword", true);
        registrations.remove(call.sessionId);
        sessions.clear(); // the stand-in's only user: all its sessions and devices' PINs
        sessionInstances.clear();
        recipients.clear();
        pins.clear();
        pinTriesLeft.clear();
        return null;
    }

    /**
     * Parsed by LoginRequest (loginAndChangePassword: LoginResponse.parse): the login with the (temporary) password,
     * which "newPassword" (twice, matching bank.json's passwordPattern) replaces; then a new session as json/login's.
     */
    private JsonElement loginAndChangePassword(Call call) throws BankError {
        String password = call.param("password") != null ? call.param("password") : call.param("oldPassword");
        if (!string(user, "login").equals(call.param("login")) || !string(user, "password").equals(password)) {
            throw new BankError(SERVER_MESSAGE, "Неверный логин или пароль");
        }
        String newPassword = call.param("newPassword");
        if (newPassword == null || !newPassword.matches(string(data.getAsJsonObject("registration"), "passwordPattern"))) {
            throw new BankError(SERVER_MESSAGE, "Пароль — от 6 до 35 знаков, с латинскими буквами и цифрами");
        } else if (!newPassword.equals(call.param("newPassword2"))) {
            throw new BankError(SERVER_MESSAGE, "Пароли не совпадают");
        } else if (newPassword.equals(password)) {
            throw new BankError(SERVER_MESSAGE, "Новый пароль должен отличаться от прежнего");
        }
        user.addProperty("password", newPassword);
        user.remove("mustChangePassword");
        registrations.remove(call.sessionId);
        String instanceId = call.param("instanceId");
        if (instanceId == null || !instanceIds.contains(instanceId)) {
            instanceId = newId();
            instanceIds.add(instanceId);
        }
        return newSession(call, instanceId);
    }

    /** The state of the call's registration session, or SESSION_EXPIRED. */
    private JsonObject registration(Call call) throws BankError {
        JsonObject state = call.sessionId == null ? null : registrations.get(call.sessionId);
        long now = System.currentTimeMillis();
        if (state == null || now - state.get("time").getAsLong() > timeoutMillis) {
            registrations.remove(call.sessionId);
            throw new BankError(SESSION_EXPIRED, "Сеанс регистрации завершён. Начните заново");
        }
        state.addProperty("time", now);
        return state;
    }

    /** A person's name compared: lower case, "ё" as "е", single spaces. */
    private static String personName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /** Parsed by LoginByPinRequest (as json/login, LoginRequest.parseLoginResponse): a new session of the device by its PIN. */
    private JsonElement loginByPin(Call call) throws BankError {
        String instanceId = call.param("instanceId");
        if (instanceId == null || !instanceIds.contains(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        } else if (call.param("login") != null && !call.param("login").equals(string(user, "login"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный логин");
        }
        checkPin(instanceId, call.param("pin"));
        return newSession(call, instanceId);
    }

    /** Parsed by PinRequest (deletePin): the device's PIN forgotten; an unknown device answers -99. */
    private JsonElement deletePin(Call call) throws BankError {
        String instanceId = call.param("instanceId");
        if (instanceId == null || !instanceIds.contains(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        pins.remove(instanceId);
        pinTriesLeft.remove(instanceId);
        return null;
    }

    /** The login answer (LoginResponse.parse) of a new session of the device. */
    private JsonElement newSession(Call call, String instanceId) {
        String sessionId = newId();
        sessions.put(sessionId, System.currentTimeMillis());
        sessionInstances.put(sessionId, instanceId);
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
            sessionInstances.remove(call.sessionId);
            recipients.remove(call.sessionId);
        }
        return null;
    }

    /** Parsed by PinRequest (setPin): the PIN of the device that this session was opened on, for json/loginByPin. */
    private JsonElement setPin(Call call) throws BankError {
        String pin = call.param("pin");
        if (pin == null || !pin.matches("\\d{4}")) {
            throw new BankError(SERVER_MESSAGE, "PIN-код — четыре цифры");
        }
        String instanceId = sessionInstances.get(call.sessionId);
        pins.put(instanceId, pin);
        pinTriesLeft.put(instanceId, data.get("pinTries").getAsInt());
        return null;
    }

    /** Parsed by PinRequest (verifyPin): the PIN of this session's device checked, as json/loginByPin checks it. */
    private JsonElement verifyPin(Call call) throws BankError {
        String instanceId = sessionInstances.get(call.sessionId);
        if (call.param("instanceId") != null && !call.param("instanceId").equals(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        checkPin(instanceId, call.param("pin"));
        return null;
    }

    /** The device's PIN against the one entered: -98 if none is set; pinTries wrong ones in a row drop it. */
    private void checkPin(String instanceId, String pin) throws BankError {
        String set = pins.get(instanceId);
        if (set == null) {
            throw new BankError(PIN_CODE_NOT_SET, "PIN-код не установлен. Войдите по логину и паролю");
        } else if (set.equals(pin)) {
            pinTriesLeft.put(instanceId, data.get("pinTries").getAsInt());
            return;
        }
        int left = pinTriesLeft.merge(instanceId, -1, Integer::sum);
        if (left <= 0) {
            pins.remove(instanceId);
            pinTriesLeft.remove(instanceId);
            throw new BankError(PIN_CODE_NOT_SET, "PIN-код введён неверно " + data.get("pinTries").getAsInt()
                    + " раза подряд и сброшен. Войдите по логину и паролю");
        }
        throw new BankError(SERVER_MESSAGE, "Неверный PIN-код. Осталось попыток: " + left);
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

    /** Parsed by AccountProductsRequest (AccountProduct.parse of each): {"accountProducts":[..]}, bank.json's catalogue. */
    private JsonElement accountProducts(Call call) throws BankError {
        checkBank(call);
        if (!bool(bankInfo.getAsJsonObject("settings"), "openAccountEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Открытие счетов в мобильном банке недоступно");
        }
        return with("accountProducts", data.get("accountProducts"));
    }

    /**
     * Parsed by DepositProductsFilterRequest (DepositProductsFilter.parse): what the deposits of bank.json's catalogue
     * can be chosen by: their currencies, the periods (DepositProductsFilter.Period) within their terms, the features
     * some of them have, the capitalization ("ANY" if both ways) and its periods.
     */
    private JsonElement depositProductsFilter(Call call) throws BankError {
        checkBank(call);
        if (!bool(bankInfo.getAsJsonObject("settings"), "openDepositEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Открытие вкладов в мобильном банке недоступно");
        }
        Map<String, Integer> periodDays = new LinkedHashMap<>(); // DepositProductsFilter.Period
        String[] names = {"ON_CALL", "ONE_MONTH", "TWO_MONTHS", "THREE_MONTH", "SIX_MONTH", "ONE_YEAR", "ONE_YEAR_AND_HALF",
                "TWO_YEARS", "THREE_YEARS", "FIVE_YEARS"};
        int[] days = {0, 30, 60, 90, 180, 365, 545, 730, 1095, 1825};
        for (int i = 0; i < names.length; i++) {
            periodDays.put(names[i], days[i]);
        }
        Map<String, JsonElement> currencies = new LinkedHashMap<>();
        Set<String> periods = new HashSet<>();
        Set<String> capitalizations = new HashSet<>();
        Map<String, JsonElement> capitalizationPeriods = new LinkedHashMap<>();
        JsonObject answer = new JsonObject();
        for (String feature : new String[]{"reinforcement", "withdraw", "prolongation"}) {
            answer.addProperty(feature, false);
        }
        for (JsonElement element : data.getAsJsonArray("depositProducts")) {
            JsonObject product = element.getAsJsonObject();
            for (JsonElement term : product.getAsJsonArray("terms")) {
                JsonObject currency = term.getAsJsonObject().getAsJsonObject("currency");
                currencies.put(string(currency, "code"), currency);
            }
            for (Map.Entry<String, Integer> period : periodDays.entrySet()) {
                if (product.get("minPeriod").getAsInt() <= period.getValue() && period.getValue() <= product.get("maxPeriod").getAsInt()) {
                    periods.add(period.getKey());
                }
            }
            JsonObject features = product.getAsJsonObject("features");
            for (String feature : new String[]{"reinforcement", "withdraw", "prolongation"}) {
                answer.addProperty(feature, bool(answer, feature) || bool(features, feature));
            }
            capitalizations.add(string(features, "capitalization"));
            JsonObject capitalizationPeriod = features.getAsJsonObject("capitalizationPeriod");
            capitalizationPeriods.put(string(capitalizationPeriod, "id"), capitalizationPeriod);
        }
        JsonArray shownCurrencies = new JsonArray();
        currencies.values().forEach(shownCurrencies::add);
        answer.add("currencies", shownCurrencies);
        JsonArray shownPeriods = new JsonArray();
        periodDays.keySet().stream().filter(periods::contains).forEach(shownPeriods::add);
        answer.add("periods", shownPeriods);
        if (capitalizations.size() == 1) {
            answer.addProperty("capitalization", capitalizations.iterator().next());
        } else if (!capitalizations.isEmpty()) {
            answer.addProperty("capitalization", "ANY");
        }
        JsonArray shownCapitalizationPeriods = new JsonArray();
        capitalizationPeriods.values().forEach(shownCapitalizationPeriods::add);
        answer.add("capitalizationPeriods", shownCapitalizationPeriods);
        return answer;
    }

    /**
     * Parsed by GetFreeDocView (FreeDocView.parse): {"view":{"html"},"fileNames":[],"states":[..]}, the document as
     * HTML and, for the user's own, its states: sent, then the one it is in now.
     */
    private JsonElement freeDocView(Call call) throws BankError {
        JsonObject doc = freeDoc(call.param("freeDocId"));
        String html = "<h3>" + html(string(doc, "subject")) + "</h3><p>" + html(string(doc, "content")).replace("\n", "<br>") + "</p>";
        JsonObject answer = with("view", with("html", new JsonPrimitive(html)));
        answer.add("fileNames", doc.has("fileNames") ? doc.get("fileNames") : new JsonArray());
        JsonArray states = new JsonArray();
        if (!bool(doc, "fromBank")) {
            JsonObject sent = new JsonObject();
            sent.addProperty("code", "processed");
            sent.addProperty("name", "Отправлен в банк");
            sent.add("dateS", doc.get("date"));
            states.add(sent);
            if (doc.has("state")) {
                states.add(doc.get("state"));
            }
        }
        answer.add("states", states);
        return answer;
    }

    /** Parsed by FreeDocIsReadRequest (only the result): the document or offer ("offerId") no longer unread. */
    private JsonElement freeDocIsRead(Call call) throws BankError {
        if (call.param("onlineOfferId") != null) {
            throw new BankError(SERVER_MESSAGE, "Онлайн-предложение " + call.param("onlineOfferId") + " не найдено");
        }
        freeDoc(call.param("offerId")).addProperty("unread", false);
        return null;
    }

    /**
     * Parsed by GetFreeDocTypesRequest (FreeDocTypeGroupByFilial.parse of each): {"filials":[{"bankId","name","groups":
     * [{"id","name","types":[{"id","name"}]}]}]}, the kinds of letter the user can write of bank.json's freeDocTypes,
     * or only the one asked by freeDocTypeId.
     */
    private JsonElement freeDocTypes(Call call) throws BankError {
        checkBank(call);
        String only = call.param("freeDocTypeId");
        JsonArray groups = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("freeDocTypes")) {
            JsonObject group = element.getAsJsonObject();
            JsonArray types = new JsonArray();
            for (JsonElement type : group.getAsJsonArray("types")) {
                if (only == null || only.equals(string(type.getAsJsonObject(), "id"))) {
                    JsonObject shown = with("id", type.getAsJsonObject().get("id"));
                    shown.add("name", type.getAsJsonObject().get("name"));
                    types.add(shown);
                }
            }
            if (types.size() > 0) {
                JsonObject shown = with("id", group.get("id"));
                shown.add("name", group.get("name"));
                shown.add("types", types);
                groups.add(shown);
            }
        }
        if (only != null && groups.size() == 0) {
            throw new BankError(SERVER_MESSAGE, "Вид документа " + only + " не найден");
        }
        JsonObject filial = with("bankId", bankInfo.get("id"));
        filial.add("name", bankInfo.get("name"));
        filial.add("groups", groups);
        JsonArray filials = new JsonArray();
        filials.add(filial);
        return with("filials", filials);
    }

    /** Parsed by FreeDocFormRequest (FreeDocForm.parse): {"fields":[{"code","name","type","required","max",..]}] of the type. */
    private JsonElement freeDocForm(Call call) throws BankError {
        return with("fields", freeDocType(call.param("typeId")).get("fields"));
    }

    /**
     * Parsed by SendFreeDocRequest (only the result): the user's letter of the type ("typeId") with its form's values
     * (one parameter per field code), each checked against the field's required/max; then the first of json/getFreeDocs.
     */
    private JsonElement sendFreeDoc(Call call) throws BankError {
        checkBank(call);
        if (call.param("onlineOfferId") != null) {
            throw new BankError(SERVER_MESSAGE, "Онлайн-предложение " + call.param("onlineOfferId") + " не найдено");
        }
        JsonObject type = freeDocType(call.param("typeId"));
        String subject = string(type, "name");
        StringBuilder content = new StringBuilder();
        for (JsonElement element : type.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String value = call.param(string(field, "code"));
            value = value == null ? "" : value.trim();
            if (value.isEmpty() && bool(field, "required")) {
                throw new BankError(SERVER_MESSAGE, "Заполните поле «" + string(field, "name") + "»");
            } else if (field.has("max") && value.length() > field.get("max").getAsInt()) {
                throw new BankError(SERVER_MESSAGE, "Поле «" + string(field, "name") + "» — не длиннее " + string(field, "max") + " знаков");
            } else if ("subject".equals(string(field, "code")) && !value.isEmpty()) {
                subject = value;
            } else if (!value.isEmpty()) {
                content.append(content.length() == 0 ? "" : "\n")
                        .append("MEMO".equals(string(field, "type")) ? "" : string(field, "name") + ": ").append(value);
            }
        }
        String today = LocalDate.now().format(DATE);
        JsonArray docs = data.getAsJsonArray("freeDocs");
        long id = Math.max(nextId(docs, "id"), nextId(data.getAsJsonArray("offers"), "id"));
        JsonObject doc = new JsonObject();
        doc.addProperty("id", id);
        doc.addProperty("kind", "FREE_DOC");
        doc.addProperty("fromBank", false);
        doc.addProperty("number", String.valueOf(id));
        doc.addProperty("date", today);
        doc.addProperty("subject", subject);
        JsonObject docType = with("id", type.get("id"));
        docType.add("name", type.get("name"));
        doc.add("type", docType);
        doc.addProperty("content", content.toString());
        if (call.param("offerId") != null) { // the answer to a bank's offer
            JsonObject offer = freeDoc(call.param("offerId"));
            offer.addProperty("answered", true);
            JsonObject parent = offer.deepCopy();
            parent.remove("parentDoc");
            doc.add("parentDoc", parent);
        }
        JsonObject state = new JsonObject();
        state.addProperty("code", "processed");
        state.addProperty("name", "На рассмотрении");
        state.addProperty("dateS", today);
        doc.add("state", state);
        docs.add(doc);
        return null;
    }

    /** The user's document or the bank's offer of the id, or a BankError. */
    private JsonObject freeDoc(String id) throws BankError {
        for (String list : new String[]{"freeDocs", "offers"}) {
            JsonObject doc = find(data.getAsJsonArray(list), "id", id);
            if (doc != null) {
                return doc;
            }
        }
        throw new BankError(SERVER_MESSAGE, "Документ " + id + " не найден");
    }

    /** The type of bank.json's freeDocTypes of the id, or a BankError. */
    private JsonObject freeDocType(String id) throws BankError {
        for (JsonElement group : data.getAsJsonArray("freeDocTypes")) {
            JsonObject type = find(group.getAsJsonObject().getAsJsonArray("types"), "id", id);
            if (type != null) {
                return type;
            }
        }
        throw new BankError(SERVER_MESSAGE, "Вид документа " + id + " не найден");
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

    // ---- payments and transfers: the forms of bank.json's paymentForms, filled with the values of its orders (those of
    // the templates and past operations); each submission checked, then paid: the balances change, the order and its
    // operations are recorded

    /**
     * Parsed by FormParamsRequest (FormParams.parse): the "formParams" of the form asked (by orderFormType, or by the
     * serviceId of a billing service), or of the template's or the past operation's order with the order's values: the
     * "orderForm" of a transfer (OrderForm.parse), the "defValue" of the billing form's fields (BillingForm.parse).
     */
    private JsonElement formParams(Call call) throws BankError {
        checkBank(call);
        JsonObject source = null; // the template, or the past operation to repeat
        if (call.param("templateId") != null) {
            source = template(call.param("templateId"));
        } else if (call.param("pfmOperationId") != null) {
            source = find(operations, "pfmOperationId", call.param("pfmOperationId"));
            if (source == null) {
                throw new BankError(SERVER_MESSAGE, "Операция не найдена");
            }
        }
        JsonObject order = source == null ? null : find(data.getAsJsonArray("orders"), "orderId", string(source, "orderId"));
        String type = source == null ? call.param("orderFormType") : string(source, "orderFormType");
        JsonObject form = paymentForm(type, order == null ? call.param("serviceId") : string(order, "serviceId"));
        JsonObject answer = form.getAsJsonObject("formParams").deepCopy();
        if (order != null) {
            JsonObject values = order.getAsJsonObject("orderForm");
            JsonObject billingForm = answer.getAsJsonObject("billingForm");
            if (billingForm == null) {
                JsonObject orderForm = values.deepCopy();
                JsonObject account = findAccount(string(values, "from"));
                if (account != null) {
                    orderForm.add("currency", account.get("currency"));
                }
                answer.add("orderForm", orderForm);
            } else {
                for (JsonElement field : billingForm.getAsJsonArray("fields")) {
                    String role = fieldRole(field.getAsJsonObject());
                    if (role != null && values.has(role)) {
                        field.getAsJsonObject().add("defValue", values.get(role));
                    }
                }
            }
        }
        return answer;
    }

    /**
     * Parsed by GetServicesRequest: {"categories":[{"name","services":[{"id","name","provider","pfmIcon"}]}]}, the
     * groups of bank.json's services of the category ("orderFormType") with the services of the town ("townId").
     */
    private JsonElement services(Call call) throws BankError {
        checkBank(call);
        String type = call.param("orderFormType");
        JsonElement groups = data.getAsJsonObject("services").get(type == null ? "" : type);
        if (groups == null) {
            throw new BankError(SERVER_MESSAGE, "Платежи категории " + type + " недоступны");
        }
        String town = call.param("townId");
        if (find(data.getAsJsonObject("regions").getAsJsonArray("towns"), "id", town) == null) {
            throw new BankError(INVALID_PARAMETERS, "Город " + town + " не найден");
        }
        JsonArray categories = new JsonArray();
        for (JsonElement group : groups.getAsJsonArray()) {
            JsonArray services = new JsonArray();
            for (JsonElement element : group.getAsJsonObject().getAsJsonArray("services")) {
                JsonObject service = element.getAsJsonObject().deepCopy();
                JsonArray towns = (JsonArray) service.remove("towns");
                if (towns == null || towns.contains(new JsonPrimitive(Long.parseLong(town)))) {
                    services.add(service);
                }
            }
            if (services.size() > 0) {
                JsonObject category = with("name", group.getAsJsonObject().get("name"));
                category.add("services", services);
                categories.add(category);
            }
        }
        return with("categories", categories);
    }

    /** Parsed by TransferRequest: a transfer between the user's own accounts ("from", "to", "sumFrom"), see submit. */
    private JsonElement transferRequest(Call call) throws BankError {
        JsonObject request = requestObject(call);
        checkBank(string(request, "bankID"));
        JsonObject form = paymentForm("TRANSFER_OWN_INSIDE_BANK", null);
        JsonObject payer = payer(form, string(request, "from"));
        JsonObject payee = account(string(request, "to"));
        if (payer == payee) {
            throw new BankError(SERVER_MESSAGE, "Выберите разные счета списания и зачисления");
        } else if (!permitted(payee, "creditAvailable")) {
            throw new BankError(SERVER_MESSAGE, "Зачисление на счёт «" + string(payee, "name") + "» недоступно");
        } else if (!currencyCode(payer).equals(currencyCode(payee))) {
            throw new BankError(SERVER_MESSAGE, "Перевод между счетами в разных валютах недоступен");
        }
        JsonElement sum = request.get("sumFrom") == null || request.get("sumFrom").isJsonNull() ? request.get("sumTo") : request.get("sumFrom");
        JsonObject orderForm = new JsonObject();
        orderForm.add("from", request.get("from"));
        orderForm.add("to", request.get("to"));
        orderForm.addProperty("sum", sum(sum));
        return submit(call, form, orderForm, payer, payee, string(user, "name"), string(form, "details"), shortName(payee));
    }

    /**
     * Parsed by ServiceRequest (pay): the payment of a billing service, its "fields" [{"reqKey","value"}] being those
     * of the billing form of json/formParams, each checked against its definition's validators, see submit.
     */
    private JsonElement payService(Call call) throws BankError {
        JsonObject request = requestObject(call);
        JsonObject form = paymentForm(string(request, "orderFormType"), string(request, "serviceId"));
        JsonObject billingForm = form.getAsJsonObject("formParams").getAsJsonObject("billingForm");
        if (billingForm == null) {
            throw new BankError(INVALID_PARAMETERS, "Форма " + string(form, "orderFormType") + " не платёж за услугу");
        }
        Map<String, String> values = new HashMap<>();
        JsonElement fields = request.get("fields");
        for (JsonElement field : fields != null && fields.isJsonArray() ? fields.getAsJsonArray() : new JsonArray()) {
            values.put(string(field.getAsJsonObject(), "reqKey"), string(field.getAsJsonObject(), "value"));
        }
        JsonObject orderForm = new JsonObject();
        for (JsonElement element : billingForm.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String value = values.get(string(field, "reqKey"));
            checkField(field, value);
            String role = fieldRole(field);
            if (role != null && value != null && !value.isBlank()) {
                orderForm.addProperty(role, value);
            }
        }
        JsonObject payer = payer(form, string(orderForm, "from"));
        orderForm.addProperty("sum", sum(orderForm.get("sum")));
        String details = string(form, "details");
        String abonent = null;
        if (orderForm.has("toPhoneNumber")) {
            String phone = phone(string(orderForm, "toPhoneNumber"));
            orderForm.addProperty("toPhoneNumber", "+7" + phone);
            abonent = shownPhone(phone);
            details += " " + abonent;
        }
        for (JsonElement field : billingForm.getAsJsonArray("fields")) { // the payer's number at the provider
            if ("payerCode".equals(fieldRole(field.getAsJsonObject())) && orderForm.has("payerCode")) {
                String payerCode = string(orderForm, "payerCode").trim();
                orderForm.addProperty("payerCode", payerCode);
                abonent = string(field.getAsJsonObject(), "name") + " " + payerCode;
                details += ", " + abonent.substring(0, 1).toLowerCase(Locale.ROOT) + abonent.substring(1);
            }
        }
        return submit(call, form, orderForm, payer, null, string(form, "payeeName"), details, abonent);
    }

    /**
     * Parsed by FindUserByPhoneRequest: {"name"} of the bank's client with the phone number ("clients"), who is then
     * the recipient of json/transferByPhoneNumber in this session; the user's own number answers 10.
     */
    private JsonElement findUserByPhone(Call call) throws BankError {
        checkBank(call);
        recipients.remove(call.sessionId);
        String phone = phone(call.param("phoneNumber"));
        if (phone.equals(phone(string(user, "phone")))) {
            throw new BankError(USE_TRANSFERS_TO_OWN_ACCS, "Это ваш номер телефона: переведите между своими счетами");
        }
        for (JsonElement element : data.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            if (phone.equals(phone(string(client, "phone")))) {
                recipients.put(call.sessionId, client);
                return with("name", client.get("shortName"));
            }
        }
        throw new BankError(SERVER_MESSAGE, "Клиент " + string(bankInfo, "name") + " с номером " + shownPhone(phone) + " не найден");
    }

    /**
     * Parsed by TransferByPhoneNumberRequest: a transfer from "from" of "amount" with the "comment" to the client found
     * by json/findUserByPhone in this session (the request names them only by "fio", the name that call gave), see submit.
     */
    private JsonElement transferByPhoneNumber(Call call) throws BankError {
        JsonObject request = requestObject(call);
        JsonObject recipient = recipients.get(call.sessionId);
        if (recipient == null || !string(recipient, "shortName").equals(string(request, "fio"))) {
            throw new BankError(SERVER_MESSAGE, "Получатель не найден: укажите его номер телефона");
        }
        JsonObject form = paymentForm("TRANSFER_OTHER_PHONE_INSIDE_BANK", null);
        JsonObject payer = payer(form, string(request, "from"));
        JsonObject orderForm = new JsonObject();
        orderForm.add("from", request.get("from"));
        orderForm.add("toPhoneNumber", recipient.get("phone"));
        String comment = string(request, "comment");
        if (comment != null && !comment.isBlank()) {
            orderForm.addProperty("toMessage", comment.trim());
        }
        orderForm.addProperty("sum", sum(request.get("amount")));
        return submit(call, form, orderForm, payer, null, string(recipient, "name"), string(form, "details"),
                string(recipient, "shortName"));
    }

    /**
     * The common end of the payment calls, answering what their request classes read: {"commission"} when the app asks
     * for it (CommissionInfo); a template renamed (onlyChangeTemplateParam) or saved (onlySaveTemplate) without paying;
     * else, after the confirmation code if the form asks for one, the payment: the payer's account debited (and the
     * user's own payee account credited), the order and its operations recorded, a template saved if the app names one,
     * and the answer that CompletedOperation reads for the success screen.
     *
     * @param orderForm the order's values in OrderForm's names: "from", "to", "toPhoneNumber", "toMessage", "sum"
     * @param payee     the user's own account that gets the money, or null
     * @param payeeName who gets the money, as the operation shows it
     * @param details   what the operation is, as the operations tape shows it
     * @param abonent   the payee, as the success screen shows it
     */
    private JsonElement submit(Call call, JsonObject form, JsonObject orderForm, JsonObject payer, JsonObject payee,
                               String payeeName, String details, String abonent) throws BankError {
        JsonObject request = call.requestObject;
        if (string(request, "commissionType") != null) {
            return with("commission", new JsonPrimitive(BigDecimal.ZERO)); // the bank charges none
        }
        String templateName = string(request, "templateName");
        if (flag(request, "onlyChangeTemplateParam")) {
            JsonObject template = template(string(request, "templateId"));
            template.addProperty("name", templateName(templateName));
            return completed(null);
        }
        JsonObject order = new JsonObject();
        order.add("orderFormType", form.get("orderFormType"));
        JsonObject billingForm = form.getAsJsonObject("formParams").getAsJsonObject("billingForm");
        if (billingForm != null) {
            order.add("serviceId", billingForm.get("serviceId"));
        }
        order.add("orderForm", orderForm);
        if (flag(request, "onlySaveTemplate")) {
            saveTemplate(form, order, templateName);
            return completed(order);
        }

        BigDecimal sum = orderForm.get("sum").getAsBigDecimal();
        BigDecimal balance = payer.get("balance").getAsBigDecimal();
        if (sum.compareTo(balance) > 0) {
            throw new BankError(SERVER_MESSAGE, "Недостаточно средств на счёте «" + string(payer, "name") + "»");
        }
        if (bool(form, "confirm")) { // a code sent by SMS: the user's confirmationCode
            String code = call.param("verificationCode");
            if (code == null) {
                throw new BankError(VERIFY_CODE, "Введите код из SMS, отправленного на " + maskedPhone(phone(string(user, "phone"))));
            } else if (!code.trim().equals(string(user, "confirmationCode"))) {
                throw new BankError(SERVER_MESSAGE, "Неверный код подтверждения");
            }
        }

        String category = string(request, "pfmCategory");
        if (category == null || !categories.containsKey(category)) {
            category = string(form.getAsJsonObject("formParams"), "pfmCategory");
        }
        String now = LocalDateTime.now().format(DATE_TIME);
        order.addProperty("orderId", Math.max(nextId(data.getAsJsonArray("orders"), "orderId"), nextId(operations, "orderId")));
        data.getAsJsonArray("orders").add(order);
        payer.addProperty("balance", balance.subtract(sum));
        if (payee != null) { // recorded first: the same time and a smaller id show it under the debit
            payee.addProperty("balance", payee.get("balance").getAsBigDecimal().add(sum));
            JsonObject credit = operation(payee, null, sum, category, now, details);
            credit.add("payerName", user.get("name"));
            credit.add("payerAccount", payer.get("number"));
        }
        String from = string(orderForm, "from");
        JsonObject debit = operation(payer, from.contains("#") ? from.substring(from.indexOf('#') + 1) : null, sum.negate(),
                category, now, details);
        debit.add("orderId", order.get("orderId"));
        debit.add("orderFormType", order.get("orderFormType"));
        debit.addProperty("payeeName", payeeName);
        if (payee != null) {
            debit.add("payeeAccountNumber", payee.get("number"));
        }
        if (orderForm.has("toMessage")) {
            debit.add("purpose", orderForm.get("toMessage"));
        }
        operations.sort(NEWEST_FIRST);
        if (templateName != null && !templateName.isBlank()) {
            saveTemplate(form, order, templateName);
        }

        JsonObject pfmCategory = categories.get(category);
        JsonObject icon = new JsonObject();
        icon.add("icon", pfmCategory.get("icon"));
        icon.addProperty("iconColor", "FFFFFF");
        icon.add("backgroundColor", pfmCategory.get("color"));
        JsonObject answer = completed(order);
        answer.addProperty("amount", sum);
        answer.add("currency", payer.get("currency"));
        answer.addProperty("commission", BigDecimal.ZERO);
        answer.add("currencyCommission", payer.get("currency"));
        answer.add("type", form.get("details"));
        answer.addProperty("abonent", abonent);
        answer.add("message", form.get("message"));
        answer.addProperty("iconName", "success");
        answer.add("pfmIconObject", icon);
        return answer;
    }

    /**
     * Parsed by PaymentStatesRequest: {"states":[..],"canRevoke":false} of the order ("orderId"): accepted by the bank,
     * then the state of its debit operation. The stand-in pays at once, so there is nothing left to revoke.
     */
    private JsonElement paymentStates(Call call) throws BankError {
        JsonObject debit = null;
        for (JsonObject operation : operations) {
            if (operation.has("orderId") && operation.get("orderId").getAsString().equals(call.param("orderId"))) {
                debit = operation;
            }
        }
        if (debit == null) {
            throw new BankError(SERVER_MESSAGE, "Платёж " + call.param("orderId") + " не найден");
        }
        JsonObject accepted = new JsonObject();
        accepted.addProperty("code", "processed");
        accepted.addProperty("name", "Принят банком");
        accepted.add("dateS", debit.get("operDate"));
        JsonObject state = debit.getAsJsonObject("state").deepCopy();
        state.add("dateS", debit.get("operDate"));
        JsonArray states = new JsonArray();
        states.add(accepted);
        states.add(state);
        JsonObject answer = with("states", states);
        answer.addProperty("canRevoke", false);
        return answer;
    }

    /** A new operation of the account, recorded in the operations tape. */
    private JsonObject operation(JsonObject account, String cardAux, BigDecimal amount, String category, String time,
                                 String details) {
        JsonObject operation = new JsonObject();
        operation.addProperty("pfmOperationId", nextId(operations, "pfmOperationId"));
        operation.add("accountId", account.get("id"));
        if (cardAux != null) {
            operation.addProperty("cardAux", cardAux);
        }
        operation.addProperty("operDate", time);
        operation.addProperty("amount", amount);
        operation.add("currency", account.get("currency"));
        operation.addProperty("details", details);
        operation.addProperty("category", category);
        operation.add("pfmCategoryTO", categories.get(category));
        JsonObject state = new JsonObject();
        state.addProperty("code", "successes");
        state.addProperty("name", "Исполнено");
        operation.add("state", state);
        operations.add(0, operation);
        return operation;
    }

    /** A new template of the order, in the shape of json/templatesList. */
    private void saveTemplate(JsonObject form, JsonObject order, String name) throws BankError {
        String templateName = templateName(name);
        JsonArray orders = data.getAsJsonArray("orders");
        if (!order.has("orderId")) { // saved without paying
            order.addProperty("orderId", Math.max(nextId(orders, "orderId"), nextId(operations, "orderId")));
            orders.add(order);
        }
        JsonArray templates = data.getAsJsonArray("templates");
        JsonObject template = new JsonObject();
        template.addProperty("id", nextId(templates, "id"));
        template.addProperty("name", templateName);
        template.add("orderId", order.get("orderId"));
        template.add("orderFormType", order.get("orderFormType"));
        template.add("iconType", form.get("iconType"));
        template.add("color", form.get("color"));
        template.add("orderSum", order.getAsJsonObject("orderForm").get("sum"));
        JsonObject settings = new JsonObject();
        settings.addProperty("canChangeName", true);
        settings.addProperty("canDelete", true);
        template.add("settings", settings);
        templates.add(template);
    }

    /** The answer CompletedOperation reads, with the order's id if any. */
    private static JsonObject completed(JsonObject order) {
        JsonObject answer = new JsonObject();
        if (order != null) {
            answer.add("orderId", order.get("orderId"));
        }
        answer.add("crossServiceState", new JsonArray()); // the success screen reads the list that CompletedOperation makes of it
        return answer;
    }

    /** The definition in bank.json's paymentForms of the orderFormType, or of the billing service if a serviceId is given. */
    private JsonObject paymentForm(String type, String serviceId) throws BankError {
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("paymentForms").entrySet()) {
            JsonObject form = entry.getValue().getAsJsonObject();
            JsonObject billingForm = form.getAsJsonObject("formParams").getAsJsonObject("billingForm");
            if (serviceId == null ? entry.getKey().equals(type) : billingForm != null && serviceId.equals(string(billingForm, "serviceId"))) {
                return form;
            }
        }
        throw new BankError(SERVER_MESSAGE, serviceId == null ? "Этот платёж недоступен в мобильном банке" : "Услуга " + serviceId + " не найдена");
    }

    /** What a billing field holds: its "role" in bank.json, else by its input the OrderForm value "from" (the account), "toPhoneNumber" or "sum". */
    private static String fieldRole(JsonObject field) {
        String input = string(field, "input");
        if (field.has("role")) { // named in bank.json where the input does not tell, e.g. "payerCode"
            return string(field, "role");
        } else if ("accounts".equalsIgnoreCase(string(field, "valuesSrc"))) {
            return "from";
        } else if ("MOBILEBOX".equals(input) || "NEWMOBILEBOX".equals(input)) {
            return "toPhoneNumber";
        } else if ("CURRENCYBOX".equals(input) || bool(field, "sum")) {
            return "sum";
        }
        return null;
    }

    /** Checks a billing field's value against the validators of its definition (REQUIRED, REGEXP, MINVALUE, MAXVALUE). */
    private static void checkField(JsonObject field, String value) throws BankError {
        JsonArray validators = field.getAsJsonArray("validators");
        for (JsonElement element : validators == null ? new JsonArray() : validators) {
            JsonObject validator = element.getAsJsonObject();
            String type = string(validator, "type");
            boolean empty = value == null || value.isBlank();
            if ("REQUIRED".equals(type) && empty) {
                throw new BankError(SERVER_MESSAGE, "Заполните поле «" + string(field, "name") + "»");
            } else if ("REGEXP".equals(type) && !empty && !value.trim().matches(string(validator, "value"))) {
                String message = string(validator, "message");
                throw new BankError(SERVER_MESSAGE, message != null ? message : "Неверное значение поля «" + string(field, "name") + "»");
            } else if (("MINVALUE".equals(type) || "MAXVALUE".equals(type)) && !empty) {
                int compared = sum(new JsonPrimitive(value)).compareTo(new BigDecimal(string(validator, "value")));
                if ("MINVALUE".equals(type) ? compared < 0 : compared > 0) {
                    String message = string(validator, "message");
                    throw new BankError(SERVER_MESSAGE, message != null ? message : "Недопустимое значение поля «" + string(field, "name") + "»");
                }
            }
        }
    }

    /** The user's account that can pay the form: open, and with each of the form's payerPermissions. */
    private JsonObject payer(JsonObject form, String productId) throws BankError {
        JsonObject account = account(productId);
        for (JsonElement permission : form.getAsJsonArray("payerPermissions")) {
            if (!permitted(account, permission.getAsString())) {
                throw new BankError(SERVER_MESSAGE, "Со счёта «" + string(account, "name") + "» этот платёж недоступен");
            }
        }
        return account;
    }

    /** The user's open account of the app's product id, or a BankError. */
    private JsonObject account(String productId) throws BankError {
        JsonObject account = findAccount(productId);
        if (account == null || account.has("closeDateS")) {
            throw new BankError(SERVER_MESSAGE, productId == null ? "Выберите счёт" : "Счёт " + productId + " не найден");
        }
        return account;
    }

    /** The user's account of the app's product id (of the account or of one of its cards), or null. */
    private JsonObject findAccount(String productId) {
        Matcher id = PRODUCT_ID.matcher(productId == null ? "" : productId);
        JsonObject account = id.matches() ? find(data.getAsJsonArray("accounts"), "id", id.group(1)) : null;
        if (account == null || id.group(2) == null) {
            return account;
        }
        for (JsonElement limit : account.getAsJsonArray("limits")) {
            if (find(limit.getAsJsonObject().getAsJsonArray("cards"), "auxInfoCode", id.group(2)) != null) {
                return account;
            }
        }
        return null;
    }

    private JsonObject template(String id) throws BankError {
        JsonObject template = find(data.getAsJsonArray("templates"), "id", id);
        if (template == null) {
            throw new BankError(SERVER_MESSAGE, "Шаблон не найден");
        }
        return template;
    }

    private static String templateName(String name) throws BankError {
        if (name == null || name.isBlank()) {
            throw new BankError(SERVER_MESSAGE, "Укажите название шаблона");
        }
        return name.trim();
    }

    /** "Накопительный счёт *0103" */
    private static String shortName(JsonObject account) {
        String number = string(account, "number");
        return string(account, "name") + " *" + number.substring(number.length() - 4);
    }

    private static boolean permitted(JsonObject account, String permission) {
        JsonObject permissions = account.getAsJsonObject("permissions");
        return permissions != null && bool(permissions, permission);
    }

    // ---- helpers

    private void checkBank(Call call) throws BankError {
        checkBank(call.param("bankId"));
    }

    private void checkBank(String bankId) throws BankError {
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

    /** The JSON object of a JsonRequest ({"info":..,"requestObject":..}), or a BankError. */
    private static JsonObject requestObject(Call call) throws BankError {
        if (call.requestObject == null) {
            throw new BankError(INVALID_PARAMETERS, "Нет данных запроса " + call.name);
        }
        return call.requestObject;
    }

    /** The first item whose value of the key is the value, or null. */
    private static JsonObject find(Iterable<? extends JsonElement> items, String key, String value) {
        for (JsonElement item : items) {
            if (value != null && value.equals(string(item.getAsJsonObject(), key))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** One more than the greatest value of the key among the items. */
    private static long nextId(Iterable<? extends JsonElement> items, String key) {
        long max = 0;
        for (JsonElement item : items) {
            JsonElement id = item.getAsJsonObject().get(key);
            if (id != null && !id.isJsonNull()) {
                max = Math.max(max, id.getAsLong());
            }
        }
        return max + 1;
    }

    /** A sum the app sends: a number, or a sum field's text ("2 000.50"); positive, in kopecks at most. */
    private static BigDecimal sum(JsonElement value) throws BankError {
        if (value == null || value.isJsonNull() || value.getAsString().isBlank()) {
            throw new BankError(SERVER_MESSAGE, "Укажите сумму");
        }
        BigDecimal sum;
        try {
            sum = new BigDecimal(value.getAsString().replaceAll("[\\s\u00a0]", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверная сумма: " + value.getAsString());
        }
        if (sum.signum() <= 0) {
            throw new BankError(SERVER_MESSAGE, "Сумма должна быть больше нуля");
        } else if (sum.stripTrailingZeros().scale() > 2) {
            throw new BankError(SERVER_MESSAGE, "Сумма указывается с точностью до копеек");
        }
        return sum;
    }

    /** The ten digits of a Russian mobile number in any of its forms ("+7 900 123-45-67", "89001234567", "9001234567"). */
    private static String phone(String number) throws BankError {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8')) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) {
            throw new BankError(SERVER_MESSAGE, "Неверный номер телефона: " + number);
        }
        return digits;
    }

    /** "+7 900 123-45-67" of the ten digits */
    private static String shownPhone(String digits) {
        return "+7 " + digits.substring(0, 3) + " " + digits.substring(3, 6) + "-" + digits.substring(6, 8) + "-" + digits.substring(8);
    }

    /** "+7 900 ***-45-67" of the ten digits */
    private static String maskedPhone(String digits) {
        return "+7 " + digits.substring(0, 3) + " ***-" + digits.substring(6, 8) + "-" + digits.substring(8);
    }

    /** The text escaped for HTML. */
    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

    /** A flag of a request object, false if absent or null. */
    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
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

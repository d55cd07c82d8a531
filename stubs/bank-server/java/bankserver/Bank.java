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
import java.math.RoundingMode;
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
    static final int VERIFY_CODE = 1; // the app asks for the confirmation code and sends the call again with it
    static final int SESSION_EXPIRED = 3;
    static final int CHANGE_TEMP_PASSWORD = 9; // LoginFragment opens ChangePasswordFragment
    static final int USE_TRANSFERS_TO_OWN_ACCS = 10;
    static final int PIN_CODE_NOT_SET = -98; // the app forgets the PIN and goes back to the password login
    static final int INSTANCE_ID_NOT_FOUND = -99;
    static final int REG_CLIENT_NOT_FOUND = -95; // RegistrationFormFragment offers the bank's contacts
    static final int INVALID_PARAMETERS = -100;
    static final int SERVER_MESSAGE = -101; // the app shows the message as it is

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** "@+N", "@-N" or "@N", optionally with " HH:mm": a date N days from the server's start. */
    static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+)( \\d{2}:\\d{2})?");
    /** Operation fields that only the stand-in uses (filters of json/pfmTape). */
    static final String[] INNER_OPERATION_KEYS = {"accountId", "cardAux", "category"};
    static final int MAIN_PAGE_OPERATIONS = 15;
    static final int PAGE_SIZE = 50;
    static final Comparator<JsonObject> NEWEST_FIRST = Comparator.comparing(Bank::operationTime)
            .thenComparing((JsonObject o) -> o.get("pfmOperationId").getAsLong()).reversed();
    /** The app's id of an account ("AC_<account id>") or of one of its cards ("AC_<account id>#<card aux code>"). */
    static final Pattern PRODUCT_ID = Pattern.compile("AC_(\\d+)(?:#(\\w+))?");

    /** DepositProductsFilter.Period: its days. */
    static final Map<String, Integer> DEPOSIT_PERIODS = new LinkedHashMap<>();

    static {
        String[] names = {"ON_CALL", "ONE_MONTH", "TWO_MONTHS", "THREE_MONTH", "SIX_MONTH", "ONE_YEAR", "ONE_YEAR_AND_HALF",
                "TWO_YEARS", "THREE_YEARS", "FIVE_YEARS"};
        int[] days = {0, 30, 60, 90, 180, 365, 545, 730, 1095, 1825};
        for (int i = 0; i < names.length; i++) {
            DEPOSIT_PERIODS.put(names[i], days[i]);
        }
    }

    interface Handler {
        JsonElement answer(Call call) throws BankError;
    }

    final JsonObject data;
    final JsonObject bankInfo;
    final JsonObject user;
    final Map<String, JsonObject> categories = new HashMap<>(); // PFM categories by code
    final List<JsonObject> operations = new ArrayList<>(); // newest first
    final long timeoutMillis;
    final Map<String, Long> sessions = new HashMap<>(); // session id -> time of its last call
    final Map<String, JsonObject> recipients = new HashMap<>(); // session id -> client found by json/findUserByPhone
    final Set<String> instanceIds = new HashSet<>(); // devices that have logged in
    final Map<String, String> sessionInstances = new HashMap<>(); // session id -> the device it was opened on
    final Map<String, String> pins = new HashMap<>(); // device -> its PIN, set by json/setPin
    final Map<String, Integer> pinTriesLeft = new HashMap<>(); // device -> wrong PINs it may still enter
    final Map<String, JsonObject> registrations = new HashMap<>(); // session of json/registrationSettings -> its state
    final Map<String, Handler> publicCalls = new HashMap<>();
    final Map<String, Handler> sessionCalls = new HashMap<>();

    static Bank load(Path file) throws IOException {
        return new Bank(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    Bank(JsonObject data) {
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
        sessionCalls.put("json/getNdsValues", this::ndsValues);
        sessionCalls.put("json/getBanksLikeString", this::banksLikeString);
        sessionCalls.put("json/transferToOtherAccount", this::transferToOtherAccount);
        sessionCalls.put("json/depositProducts", this::depositProducts);
        sessionCalls.put("json/depositOpenForm", this::depositOpenForm);
        sessionCalls.put("json/depositOpenFormChangeEvent", this::depositOpenFormChangeEvent);
        sessionCalls.put("json/openDeposit", this::openDeposit);
        sessionCalls.put("json/accountOpenForm", this::accountOpenForm);
        sessionCalls.put("json/openAccount", this::openAccount);
        sessionCalls.put("json/getCreditProductsVariants", call -> creditProducts(call, "creditApplications"));
        sessionCalls.put("json/getCreditProducts", call -> creditProducts(call, "creditRequests"));
        // the calls of each part of the app, in files of their own
        ProductCalls.register(this);
        PaymentCalls.register(this);
        TransferCalls.register(this);
        HistoryCalls.register(this);
        CreditCalls.register(this);
        LoyaltyCalls.register(this);
        PlaceCalls.register(this);
        DeviceCalls.register(this);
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

    void checkSession(String sessionId) throws BankError {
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

    JsonElement login(Call call) throws BankError {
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
    JsonElement registrationSettings(Call call) throws BankError {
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
    JsonElement register(Call call) throws BankError {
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
    JsonElement registerLogin(Call call) throws BankError {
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
    JsonElement loginAndChangePassword(Call call) throws BankError {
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
    JsonObject registration(Call call) throws BankError {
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
    static String personName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /** Parsed by LoginByPinRequest (as json/login, LoginRequest.parseLoginResponse): a new session of the device by its PIN. */
    JsonElement loginByPin(Call call) throws BankError {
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
    JsonElement deletePin(Call call) throws BankError {
        String instanceId = call.param("instanceId");
        if (instanceId == null || !instanceIds.contains(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        pins.remove(instanceId);
        pinTriesLeft.remove(instanceId);
        return null;
    }

    /** The login answer (LoginResponse.parse) of a new session of the device. */
    JsonElement newSession(Call call, String instanceId) {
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

    JsonElement logout(Call call) {
        if (call.sessionId != null) {
            sessions.remove(call.sessionId);
            sessionInstances.remove(call.sessionId);
            recipients.remove(call.sessionId);
        }
        return null;
    }

    /** Parsed by PinRequest (setPin): the PIN of the device that this session was opened on, for json/loginByPin. */
    JsonElement setPin(Call call) throws BankError {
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
    JsonElement verifyPin(Call call) throws BankError {
        String instanceId = sessionInstances.get(call.sessionId);
        if (call.param("instanceId") != null && !call.param("instanceId").equals(instanceId)) {
            throw new BankError(INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        checkPin(instanceId, call.param("pin"));
        return null;
    }

    /** The device's PIN against the one entered: -98 if none is set; pinTries wrong ones in a row drop it. */
    void checkPin(String instanceId, String pin) throws BankError {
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

    JsonElement objectsLocationUpdate(Call call) throws BankError {
        JsonObject locations = data.getAsJsonObject("locations");
        long version = locations.get("version").getAsLong();
        boolean outdated = longParam(call, "versionOfBD", 0) < version;
        JsonArray updates = new JsonArray();
        if (outdated) { // the whole table anew
            for (JsonElement bank : locations.getAsJsonArray("banks")) {
                JsonObject update = bank.getAsJsonObject().deepCopy();
                for (JsonElement object : update.getAsJsonArray("objects")) {
                    object.getAsJsonObject().addProperty("action", "CREATED");
                    object.getAsJsonObject().addProperty("workTime", object.getAsJsonObject().get("workTime").toString()); // WorkTime.parse reads a JSON text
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

    JsonElement regionsAndCategories(Call call) {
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

    JsonElement mainPage(Call call) throws BankError {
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

    JsonElement pfmTape(Call call) throws BankError {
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

    JsonElement creditApplicationOnMain(Call call) throws BankError {
        checkBank(call);
        JsonArray applications = data.getAsJsonArray("creditApplications");
        return applications.size() == 0 ? null : applications.get(applications.size() - 1); // the latest one
    }

    JsonElement firstOffers(Call call) throws BankError {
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
    JsonElement financesPage(Call call) throws BankError {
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
                accounts.get(accounts.size() - 1).getAsJsonObject().addProperty("qrCode", ProductCalls.qrCode(account.getAsJsonObject(), bankInfo));
            }
            accounts.addAll(CreditCalls.depositAccounts(this)); // the deposits' accounts, for transfers only
            JsonObject accountList = with("accounts", accounts);
            accountList.add("b2pCards", data.get("b2pCards")); // other banks' cards the user has bound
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
    JsonElement freeDocs(Call call) throws BankError {
        checkBank(call);
        String kind = call.param("kind") == null ? "ALL" : call.param("kind");
        List<JsonObject> found = new ArrayList<>();
        for (String list : new String[]{"freeDocs", "offers", "documents"}) { // letters, offers, signed documents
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
    JsonElement accountProducts(Call call) throws BankError {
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
    JsonElement depositProductsFilter(Call call) throws BankError {
        checkBank(call);
        if (!bool(bankInfo.getAsJsonObject("settings"), "openDepositEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Открытие вкладов в мобильном банке недоступно");
        }
        Map<String, Integer> periodDays = DEPOSIT_PERIODS;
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

    // ---- transfers to organizations (TransferOtherFragment, section ORG_OTHER_BANK): the VAT rates and the banks of
    // bank.json for its form, then the transfer, paid as the other payments (see submit)

    /** Parsed by GetNdsValues (SelectItem.parseArray of "items"): {"items":[{"id","name"}]}, bank.json's VAT rates. */
    JsonElement ndsValues(Call call) {
        JsonArray items = new JsonArray();
        for (JsonElement nds : data.getAsJsonArray("ndsValues")) {
            JsonObject item = with("id", nds.getAsJsonObject().get("id"));
            item.add("name", nds.getAsJsonObject().get("name"));
            items.add(item);
        }
        return with("items", items);
    }

    /**
     * Parsed by SearchRequest (getBanksLikeString: BankSelectItem.parse of each "items"): {"items":[{"id":BIC,"name","ks"}]},
     * the banks of bank.json's otherBanks whose BIC or name contains the searchString.
     */
    JsonElement banksLikeString(Call call) throws BankError {
        checkBank(call);
        String search = text(call.param("searchString")).toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("otherBanks")) {
            JsonObject bank = element.getAsJsonObject();
            if (string(bank, "bic").contains(search) || string(bank, "name").toLowerCase(Locale.ROOT).contains(search)) {
                items.add(shownBank(bank));
            }
        }
        return with("items", items);
    }

    /**
     * Parsed by TransferToOtherAccountRequest (CommissionInfo, or CompletedOperation): a transfer to an organization
     * (section ORG_OTHER_BANK, the form's reqKeys) from "from" of "amount" to "payeeAccountNumber" at the bank
     * "payeeBankId" (a BIC of json/getBanksLikeString), to "payeeName" with "payeeInn", "payeeKpp", the VAT rate "nds"
     * of json/getNdsValues and the "purpose", to which the VAT sentence is added; see submit.
     */
    JsonElement transferToOtherAccount(Call call) throws BankError {
        JsonObject request = requestObject(call);
        if (!"ORG_OTHER_BANK".equals(string(request, "section"))) {
            throw new BankError(SERVER_MESSAGE, "Этот перевод недоступен в мобильном банке");
        }
        JsonObject form = paymentForm("TRANSFER_ORG", null);
        JsonObject payer = payer(form, string(request, "from"));
        String accountNumber = text(string(request, "payeeAccountNumber")).replaceAll("[\\s.]", "");
        JsonObject bank = find(data.getAsJsonArray("otherBanks"), "bic", string(request, "payeeBankId"));
        String name = text(string(request, "payeeName"));
        String inn = text(string(request, "payeeInn"));
        String kpp = text(string(request, "payeeKpp"));
        JsonObject nds = find(data.getAsJsonArray("ndsValues"), "id", string(request, "nds"));
        String purpose = text(string(request, "purpose"));
        if (!accountNumber.matches("\\d{20}")) {
            throw new BankError(SERVER_MESSAGE, "Счёт получателя — 20 цифр");
        } else if (bank == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите банк получателя");
        } else if (name.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите наименование получателя");
        } else if (!inn.matches("\\d{10}|\\d{12}")) {
            throw new BankError(SERVER_MESSAGE, "ИНН получателя — 10 или 12 цифр");
        } else if (!kpp.isEmpty() && !kpp.matches("\\d{4}[\\dA-Z]{2}\\d{3}")) {
            throw new BankError(SERVER_MESSAGE, "КПП получателя — 9 знаков");
        } else if (nds == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите ставку НДС");
        } else if (purpose.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите назначение платежа");
        }
        BigDecimal sum = sum(request.get("amount"));
        if (!purpose.toUpperCase(Locale.ROOT).contains("НДС")) {
            BigDecimal rate = nds.has("rate") ? nds.get("rate").getAsBigDecimal() : null;
            purpose += rate == null ? ". НДС не облагается"
                    : ". В т.ч. " + string(nds, "name") + " — " + sum.multiply(rate).divide(rate.add(BigDecimal.valueOf(100)), 2,
                    RoundingMode.HALF_UP).toPlainString() + " " + string(payer.getAsJsonObject("currency"), "shortName");
        }
        if (purpose.length() > 210) {
            throw new BankError(SERVER_MESSAGE, "Назначение платежа — не длиннее 210 знаков");
        }
        JsonObject orderForm = new JsonObject();
        orderForm.add("from", request.get("from"));
        orderForm.addProperty("toAccNumber", accountNumber);
        orderForm.add("toBank", shownBank(bank));
        orderForm.addProperty("toName", name);
        orderForm.addProperty("toInn", inn);
        if (!kpp.isEmpty()) {
            orderForm.addProperty("toKpp", kpp);
        }
        orderForm.add("nds", nds.get("id"));
        orderForm.addProperty("purpose", purpose);
        orderForm.addProperty("sum", sum);
        return submit(call, form, orderForm, payer, null, name, string(form, "details") + " " + name, name);
    }

    /** A bank of bank.json's otherBanks as BankSelectItem reads it: {"id":BIC,"name","ks"}. */
    static JsonObject shownBank(JsonObject bank) {
        JsonObject item = with("id", bank.get("bic"));
        item.add("name", bank.get("name"));
        item.add("ks", bank.get("ks"));
        return item;
    }

    // ---- opening deposits and accounts of bank.json's depositProducts and accountProducts, funded from the user's account
    // in the same currency (no conversion); the new product joins "deposits" or "accounts", which json/getMyFinancesPage
    // and json/getMainPage show

    /**
     * Parsed by DepositProductsRequest (DepositProduct.parse of each): {"depositProducts":[..]}, the deposits matching the
     * filter: the "currency" (only its terms shown) and "sum" (terms whose minimum it reaches), the "period" (a
     * DepositProductsFilter.Period: within the deposit's terms if exactPeriod, else not shorter than its shortest), the
     * features asked (reinforcement, withdraw, prolongation: true or false), the capitalization and its period.
     */
    JsonElement depositProducts(Call call) throws BankError {
        checkOpenDeposit(call);
        String currency = call.param("currency");
        BigDecimal sum = call.param("sum") == null ? null : sum(new JsonPrimitive(call.param("sum")));
        Integer days = call.param("period") == null ? null : DEPOSIT_PERIODS.get(call.param("period"));
        if (call.param("period") != null && days == null) {
            throw new BankError(INVALID_PARAMETERS, "Неизвестный срок " + call.param("period"));
        }
        boolean exact = Boolean.parseBoolean(call.param("exactPeriod"));
        String capitalization = call.param("capitalization");
        String capitalizationPeriod = call.param("capitalizationPeriodId");
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("depositProducts")) {
            JsonObject product = element.getAsJsonObject();
            JsonObject features = product.getAsJsonObject("features");
            boolean matches = days == null || product.get("minPeriod").getAsInt() <= days
                    && (!exact || days <= product.get("maxPeriod").getAsInt());
            for (String feature : new String[]{"reinforcement", "withdraw", "prolongation"}) {
                matches &= call.param(feature) == null || Boolean.parseBoolean(call.param(feature)) == bool(features, feature);
            }
            matches &= capitalization == null || "ANY".equals(capitalization) || "ANY".equals(string(features, "capitalization"))
                    || capitalization.equals(string(features, "capitalization"));
            matches &= capitalizationPeriod == null || capitalizationPeriod.equals(string(features.getAsJsonObject("capitalizationPeriod"), "id"));
            JsonArray terms = new JsonArray();
            for (JsonElement term : product.getAsJsonArray("terms")) {
                JsonObject t = term.getAsJsonObject();
                if ((currency == null || currency.equals(currencyCode(t))) && (sum == null || (sum.compareTo(t.get("minDepositAmount").getAsBigDecimal()) >= 0
                        && (!t.has("maxDepositAmount") || sum.compareTo(t.get("maxDepositAmount").getAsBigDecimal()) <= 0)))) {
                    terms.add(t.deepCopy());
                }
            }
            if (matches && terms.size() > 0) {
                JsonObject shown = product.deepCopy();
                shown.remove("features");
                shown.add("terms", terms);
                found.add(shown);
            }
        }
        return with("depositProducts", found);
    }

    /** Parsed by DepositOpenFormRequest (DepositOpenForm.parse): the form of the deposit ("productId"), of the "currency" or all its currencies. */
    JsonElement depositOpenForm(Call call) throws BankError {
        checkOpenDeposit(call);
        String currency = call.param("currency");
        return depositForm(depositProduct(call.param("productId")), currency == null ? null : Set.of(currency), null, new JsonArray());
    }

    /**
     * Parsed by OpenDepositRequest (changeEvent: DepositOpenForm.parse): the form again, for the currencies of the
     * DepositOpenServiceForm's "terms", with each term's rate for the "period" and the term's "amount" chosen.
     */
    JsonElement depositOpenFormChangeEvent(Call call) throws BankError {
        JsonObject request = requestObject(call);
        JsonArray terms = request.has("terms") ? request.getAsJsonArray("terms") : new JsonArray();
        Set<String> currencies = new HashSet<>();
        terms.forEach(term -> currencies.add(string(term.getAsJsonObject(), "currency")));
        return depositForm(depositProduct(string(request, "productId")), currencies.isEmpty() ? null : currencies,
                intOrNull(string(request, "period")), terms);
    }

    /**
     * Parsed by OpenDepositRequest (open; the app reads no answer): the deposit ("productId") opened from the
     * DepositOpenServiceForm: the "agreement" ("1"), the "period" in days within the deposit's, the "capitalization", and per
     * currency term its "amount" (from the minimum, with a rate for it and the period) taken from "accountForOpen", the
     * interest paid to "accountForPercent" (capitalization OTHER_ACCOUNT), the deposit returned to "accountForReturn".
     */
    JsonElement openDeposit(Call call) throws BankError {
        checkOpenDeposit(call);
        JsonObject request = requestObject(call);
        JsonObject product = depositProduct(string(request, "productId"));
        JsonObject features = product.getAsJsonObject("features");
        String name = string(product, "name");
        if (!List.of("1", "true").contains(String.valueOf(string(request, "agreement")))) { // CheckboxControl.TRUE
            throw new BankError(SERVER_MESSAGE, "Подтвердите согласие с условиями вклада");
        }
        int minPeriod = product.get("minPeriod").getAsInt();
        int maxPeriod = product.get("maxPeriod").getAsInt();
        Integer days = maxPeriod == 0 ? Integer.valueOf(0) : intOrNull(string(request, "period"));
        if (days == null || days < minPeriod || days > maxPeriod) {
            throw new BankError(SERVER_MESSAGE, "Срок вклада «" + name + "» — от " + minPeriod + " до " + maxPeriod + " дней");
        }
        String capitalization = string(request, "capitalization");
        String offered = string(features, "capitalization");
        if (capitalization == null && !"ANY".equals(offered)) {
            capitalization = offered;
        } else if (!List.of("DEPOSIT", "OTHER_ACCOUNT").contains(String.valueOf(capitalization))
                || !"ANY".equals(offered) && !offered.equals(capitalization)) {
            throw new BankError(SERVER_MESSAGE, "Выберите, куда выплачивать проценты по вкладу");
        }
        if (request.has("officeId") && !request.get("officeId").isJsonNull() && find(data.getAsJsonArray("offices"), "id", string(request, "officeId")) == null) {
            throw new BankError(SERVER_MESSAGE, "Офис не найден");
        }
        JsonArray deposits = data.getAsJsonArray("deposits");
        long id = nextId(deposits, "id");
        Map<JsonObject, BigDecimal> debits = new LinkedHashMap<>(); // funding account -> the sum taken from it
        JsonArray contracts = new JsonArray();
        for (JsonElement element : request.has("terms") ? request.getAsJsonArray("terms") : new JsonArray()) {
            JsonObject chosen = element.getAsJsonObject();
            if (chosen.get("amount") == null || chosen.get("amount").isJsonNull()) {
                continue;
            }
            String code = string(chosen, "currency");
            JsonObject term = depositTerm(product, code);
            BigDecimal amount = sum(chosen.get("amount"));
            JsonObject currency = term.getAsJsonObject("currency");
            if (amount.compareTo(term.get("minDepositAmount").getAsBigDecimal()) < 0) {
                throw new BankError(SERVER_MESSAGE, "Сумма вклада — от " + term.get("minDepositAmount").getAsBigDecimal().toPlainString() + " " + string(currency, "shortName"));
            } else if (term.has("maxDepositAmount") && amount.compareTo(term.get("maxDepositAmount").getAsBigDecimal()) > 0) {
                throw new BankError(SERVER_MESSAGE, "Сумма вклада — не больше " + term.get("maxDepositAmount").getAsBigDecimal().toPlainString() + " " + string(currency, "shortName"));
            }
            BigDecimal rate = depositRate(term, days, amount);
            if (rate == null) {
                throw new BankError(SERVER_MESSAGE, "Для такой суммы и срока вклад «" + name + "» не открывается");
            }
            JsonObject from = ownAccount(string(chosen, "accountForOpen"), code, "debitAvailable", "Выберите счёт, с которого пополнить вклад");
            BigDecimal taken = debits.getOrDefault(from, BigDecimal.ZERO).add(amount);
            if (taken.compareTo(from.get("balance").getAsBigDecimal()) > 0) {
                throw new BankError(SERVER_MESSAGE, "Недостаточно средств на счёте «" + string(from, "name") + "»");
            }
            debits.put(from, taken);
            JsonObject percentTo = "OTHER_ACCOUNT".equals(capitalization)
                    ? ownAccount(string(chosen, "accountForPercent"), code, "creditAvailable", "Выберите счёт для выплаты процентов") : null;
            String returnId = string(chosen, "accountForReturn");
            JsonObject returnTo = returnId == null || "-1".equals(returnId) ? from : ownAccount(returnId, code, "creditAvailable", null);

            long contractId = id * 10 + contracts.size() + 1;
            JsonObject account = with("id", new JsonPrimitive(contractId));
            account.addProperty("number", productNumber("42305", code, contracts.size() == 0 ? id : contractId));
            account.addProperty("name", name);
            account.add("currency", currency);
            JsonObject contract = with("id", new JsonPrimitive(contractId));
            contract.add("account", account);
            contract.addProperty("currentAmount", amount);
            contract.addProperty("amount", amount);
            contract.addProperty("interestRate", rate);
            contract.addProperty("nextInterestAmount", amount.multiply(rate).multiply(BigDecimal.valueOf(days > 0 ? Math.min(30, days) : 30))
                    .divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP));
            contract.addProperty("interestPaid", BigDecimal.ZERO);
            contract.add("returnAccountNumber", returnTo.get("number"));
            if (percentTo != null) {
                contract.add("percentAccountNumber", percentTo.get("number"));
            }
            contract.add("fromAccount", from.get("id")); // the stand-in's: the funding account, for the operation below
            contracts.add(contract);
        }
        if (contracts.size() == 0) {
            throw new BankError(SERVER_MESSAGE, "Укажите сумму вклада");
        }

        LocalDate today = LocalDate.now();
        String now = LocalDateTime.now().format(DATE_TIME);
        for (JsonElement element : contracts) {
            JsonObject contract = element.getAsJsonObject();
            JsonObject from = find(data.getAsJsonArray("accounts"), "id", string(contract, "fromAccount"));
            contract.remove("fromAccount");
            BigDecimal amount = contract.get("amount").getAsBigDecimal();
            from.addProperty("balance", from.get("balance").getAsBigDecimal().subtract(amount));
            JsonObject debit = operation(from, null, amount.negate(), "TRANSFERS", now, "Открытие вклада «" + name.replaceAll("^Вклад «|»$", "") + "»");
            debit.add("payeeName", user.get("name"));
            debit.add("payeeAccountNumber", contract.getAsJsonObject("account").get("number"));
        }
        operations.sort(NEWEST_FIRST);
        JsonObject term = new JsonObject();
        term.addProperty("typeCode", days > 0 ? "time" : "demand");
        term.addProperty("contractPeriod", days);
        term.addProperty("capitalizationPeriod", string(features.getAsJsonObject("capitalizationPeriod"), "name").toLowerCase(Locale.ROOT));
        LocalDate nextInterest = today.plusMonths(1);
        if (days > 0) {
            term.addProperty("expiryDateS", today.plusDays(days).format(DATE));
            nextInterest = nextInterest.isAfter(today.plusDays(days)) ? today.plusDays(days) : nextInterest;
        }
        term.addProperty("nextInterestPayDateS", nextInterest.format(DATE));
        term.addProperty("creditEnabled", bool(features, "reinforcement"));
        JsonObject deposit = with("id", new JsonPrimitive(id));
        deposit.add("bankId", bankInfo.get("id"));
        deposit.addProperty("productName", name);
        deposit.add("ownerName", user.get("name"));
        deposit.add("number", contracts.get(0).getAsJsonObject().getAsJsonObject("account").get("number"));
        deposit.addProperty("openDateS", today.format(DATE));
        deposit.addProperty("lastUpdateDateS", today.format(DATE));
        deposit.addProperty("closeEnabled", true);
        deposit.add("term", term);
        deposit.add("contractAccounts", contracts);
        deposits.add(deposit);
        return null;
    }

    /** The DepositOpenForm of the deposit's terms of the currencies (null: all), each with its rate for the period and the amount chosen in "terms". */
    JsonObject depositForm(JsonObject product, Set<String> currencies, Integer days, JsonArray chosenTerms) throws BankError {
        JsonObject features = product.getAsJsonObject("features");
        JsonObject answer = with("name", product.get("name"));
        answer.addProperty("time", product.get("maxPeriod").getAsInt() > 0);
        answer.add("minPeriod", product.get("minPeriod"));
        answer.add("maxPeriod", product.get("maxPeriod"));
        answer.add("capitalization", features.get("capitalization"));
        JsonArray terms = new JsonArray();
        for (JsonElement element : product.getAsJsonArray("terms")) {
            JsonObject term = element.getAsJsonObject();
            String code = currencyCode(term);
            if (currencies != null && !currencies.contains(code)) {
                continue;
            }
            JsonObject chosen = find(chosenTerms, "currency", code);
            BigDecimal amount = null;
            if (chosen != null && chosen.get("amount") != null && !chosen.get("amount").isJsonNull()) {
                amount = chosen.get("amount").getAsBigDecimal();
            }
            JsonObject shown = new JsonObject();
            for (String key : new String[]{"currency", "minDepositAmount", "minDepositCurrency", "maxDepositAmount", "maxDepositCurrency"}) {
                if (term.has(key)) {
                    shown.add(key, term.get(key));
                }
            }
            BigDecimal rate = days == null ? null : depositRate(term, days, amount);
            shown.add("rate", rate == null ? term.get("maxRate") : new JsonPrimitive(rate));
            JsonArray rates = new JsonArray();
            for (JsonElement period : depositInterval(term, amount).getAsJsonArray("periods")) {
                JsonObject shownPeriod = with("termBegin", period.getAsJsonObject().get("start"));
                shownPeriod.add("termEnd", period.getAsJsonObject().get("end"));
                shownPeriod.add("rate", period.getAsJsonObject().get("rate"));
                rates.add(shownPeriod);
            }
            shown.add("rates", rates);
            shown.add("accountsForOpen", accountIds(code, "debitAvailable"));
            if (!"DEPOSIT".equals(string(features, "capitalization"))) {
                shown.add("accountsForPercent", accountIds(code, "creditAvailable"));
            }
            shown.add("accountsForReturn", accountIds(code, "creditAvailable"));
            terms.add(shown);
        }
        if (terms.size() == 0) {
            throw new BankError(SERVER_MESSAGE, "Вклад «" + string(product, "name") + "» в валюте " + currencies + " не открывается");
        }
        answer.add("terms", terms);
        answer.add("agreement", data.getAsJsonObject("productAgreements").get("deposit"));
        answer.add("offices", data.get("offices"));
        return answer;
    }

    /** The amount interval of the deposit's term for the amount (the lowest if no amount or none fits). */
    static JsonObject depositInterval(JsonObject term, BigDecimal amount) {
        JsonObject found = null;
        for (JsonElement element : term.getAsJsonArray("amountIntervals")) {
            JsonObject interval = element.getAsJsonObject();
            BigDecimal min = interval.get("minAmount").getAsBigDecimal();
            boolean fits = amount != null && amount.compareTo(min) >= 0
                    && (!interval.has("maxAmount") || amount.compareTo(interval.get("maxAmount").getAsBigDecimal()) <= 0);
            if (found == null || fits && min.compareTo(found.get("minAmount").getAsBigDecimal()) >= 0) {
                found = interval;
            }
        }
        return found;
    }

    /** The deposit term's rate for the period in days and the amount, or null if it has none for them. */
    static BigDecimal depositRate(JsonObject term, int days, BigDecimal amount) {
        JsonObject interval = depositInterval(term, amount);
        if (amount != null && amount.compareTo(interval.get("minAmount").getAsBigDecimal()) < 0) {
            return null;
        }
        for (JsonElement element : interval.getAsJsonArray("periods")) {
            JsonObject period = element.getAsJsonObject();
            if (period.get("start").getAsInt() <= days && days <= period.get("end").getAsInt()) {
                return period.get("rate").getAsBigDecimal();
            }
        }
        return null;
    }

    JsonObject depositProduct(String id) throws BankError {
        JsonObject product = find(data.getAsJsonArray("depositProducts"), "id", id);
        if (product == null) {
            throw new BankError(SERVER_MESSAGE, "Вклад " + id + " не найден");
        }
        return product;
    }

    static JsonObject depositTerm(JsonObject product, String currency) throws BankError {
        for (JsonElement term : product.getAsJsonArray("terms")) {
            if (currencyCode(term.getAsJsonObject()).equals(currency)) {
                return term.getAsJsonObject();
            }
        }
        throw new BankError(SERVER_MESSAGE, "Вклад «" + string(product, "name") + "» в валюте " + currency + " не открывается");
    }

    void checkOpenDeposit(Call call) throws BankError {
        checkBank(call);
        if (!bool(bankInfo.getAsJsonObject("settings"), "openDepositEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Открытие вкладов в мобильном банке недоступно");
        }
    }

    /** Parsed by AccountOpenFormRequest (AccountOpenForm.parse): the account product ("productId"), per currency term the user's accounts that can fund it. */
    JsonElement accountOpenForm(Call call) throws BankError {
        JsonObject product = accountProduct(call);
        JsonObject answer = with("name", product.get("name"));
        answer.add("description", product.get("description"));
        answer.add("agreement", data.getAsJsonObject("productAgreements").get("account"));
        answer.add("offices", data.get("offices"));
        JsonArray terms = new JsonArray();
        for (JsonElement term : product.getAsJsonArray("terms")) {
            JsonObject shown = term.getAsJsonObject().deepCopy();
            shown.add("accountsForOpen", accountIds(currencyCode(shown), "debitAvailable"));
            terms.add(shown);
        }
        answer.add("terms", terms);
        return answer;
    }

    /**
     * Parsed by OpenAccountRequest (only the result): a new account of the product ("productId") in the "currency", at
     * the office ("officeId"), funded with "entryAmount" from "accountForOpen" ("-1": not funded), at least the term's
     * minEntryAmount. Its signed document goes to Free docs.
     */
    JsonElement openAccount(Call call) throws BankError {
        JsonObject product = accountProduct(call);
        String code = call.param("currency");
        JsonObject term = null;
        for (JsonElement element : product.getAsJsonArray("terms")) {
            if (currencyCode(element.getAsJsonObject()).equals(code)) {
                term = element.getAsJsonObject();
            }
        }
        if (term == null) {
            throw new BankError(SERVER_MESSAGE, "Счёт «" + string(product, "name") + "» в валюте " + code + " не открывается");
        } else if (call.param("officeId") != null && find(data.getAsJsonArray("offices"), "id", call.param("officeId")) == null) {
            throw new BankError(SERVER_MESSAGE, "Офис не найден");
        }
        String fromId = call.param("accountForOpen");
        JsonObject from = fromId == null || "-1".equals(fromId) ? null : ownAccount(fromId, code, "debitAvailable", null);
        BigDecimal entry = from == null ? BigDecimal.ZERO : sum(new JsonPrimitive(text(call.param("entryAmount"))));
        BigDecimal minEntry = term.has("minEntryAmount") ? term.get("minEntryAmount").getAsBigDecimal() : BigDecimal.ZERO;
        JsonObject currency = term.getAsJsonObject("currency");
        if (entry.compareTo(minEntry) < 0) {
            throw new BankError(SERVER_MESSAGE, "Пополните счёт при открытии не меньше чем на " + minEntry.toPlainString() + " " + string(currency, "shortName"));
        } else if (from != null && entry.compareTo(from.get("balance").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Недостаточно средств на счёте «" + string(from, "name") + "»");
        }
        JsonArray accounts = data.getAsJsonArray("accounts");
        long id = nextId(accounts, "id");
        JsonObject account = with("id", new JsonPrimitive(id));
        account.add("bankId", bankInfo.get("id"));
        account.addProperty("number", productNumber("40817", code, id));
        account.add("name", product.get("name"));
        account.add("currency", currency);
        account.addProperty("balance", entry);
        account.addProperty("show", true);
        JsonObject details = with("openDate", new JsonPrimitive(LocalDate.now().format(DATE)));
        details.add("ownerFio", user.get("name"));
        account.add("details", details);
        JsonObject permissions = product.getAsJsonObject("account").getAsJsonObject("permissions").deepCopy();
        account.add("permissions", permissions);
        JsonObject setting = new JsonObject();
        for (String key : bool(permissions, "canPay") ? new String[]{"cardsForServiceDt", "cardsForOwnDt", "cardsForOwnKt", "cardsForPhoneTransfer"}
                : new String[]{"cardsForOwnKt"}) {
            setting.add(key, with("mode", new JsonPrimitive("WITHOUT_CARDS")));
        }
        account.add("setting", setting);
        account.add("limits", new JsonArray());
        accounts.add(account);
        JsonObject document = with("accountName", account.get("name"));
        document.addProperty("amount", entry);
        document.add("currency", currency);
        HistoryCalls.addDocument(this, "ACCOUNT_OPEN", "Открытие счёта", document);
        if (from != null) { // the credit recorded first, as submit does
            String now = LocalDateTime.now().format(DATE_TIME);
            from.addProperty("balance", from.get("balance").getAsBigDecimal().subtract(entry));
            JsonObject credit = operation(account, null, entry, "TRANSFERS", now, "Пополнение счёта при открытии");
            credit.add("payerName", user.get("name"));
            credit.add("payerAccount", from.get("number"));
            JsonObject debit = operation(from, null, entry.negate(), "TRANSFERS", now, "Пополнение счёта при открытии");
            debit.add("payeeName", user.get("name"));
            debit.add("payeeAccountNumber", account.get("number"));
            operations.sort(NEWEST_FIRST);
        }
        return null;
    }

    JsonObject accountProduct(Call call) throws BankError {
        checkBank(call);
        if (!bool(bankInfo.getAsJsonObject("settings"), "openAccountEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Открытие счетов в мобильном банке недоступно");
        }
        JsonObject product = find(data.getAsJsonArray("accountProducts"), "id", call.param("productId"));
        if (product == null) {
            throw new BankError(SERVER_MESSAGE, "Счёт " + call.param("productId") + " не найден");
        }
        return product;
    }

    /** The app's ids ("AC_<id>") of the user's open accounts in the currency that have the permission. */
    JsonArray accountIds(String currency, String permission) {
        JsonArray ids = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (!account.has("closeDateS") && currencyCode(account).equals(currency) && permitted(account, permission)) {
                ids.add("AC_" + string(account, "id"));
            }
        }
        return ids;
    }

    /** The user's open account of the app's id, in the currency and with the permission; a BankError with the message if none is chosen. */
    JsonObject ownAccount(String productId, String currency, String permission, String noneMessage) throws BankError {
        if ((productId == null || "-1".equals(productId)) && noneMessage != null) {
            throw new BankError(SERVER_MESSAGE, noneMessage);
        }
        JsonObject account = account(productId);
        if (!currencyCode(account).equals(currency) || !permitted(account, permission)) {
            throw new BankError(SERVER_MESSAGE, "Счёт «" + string(account, "name") + "» здесь недоступен");
        }
        return account;
    }

    /** A new product's number: the balance account, the currency's number, the id in twelve digits. */
    String productNumber(String balanceAccount, String currency, long id) {
        return balanceAccount + string(data.getAsJsonObject("currencyNumbers"), currency) + String.format("%012d", id);
    }

    // ---- credits

    /**
     * Parsed by CreditProductsVariantsRequest (CreditVariantsTO.parse: the applications under "creditApplications") and
     * GetCreditProductsRequest (CreditProduct.parse of each, the applications under "creditRequests"): bank.json's
     * creditProducts of the "type" (IpotekaViewModel: IPOTEKA, or ALL), only the pre-approved offer "pprId" if asked,
     * the agreement and the user's credit applications, newest first.
     */
    JsonElement creditProducts(Call call, String applicationsKey) throws BankError {
        checkBank(call);
        if (!bool(bankInfo.getAsJsonObject("settings"), "openCreditEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Оформление кредитов в мобильном банке недоступно");
        }
        String type = call.param("type") == null ? "ALL" : call.param("type");
        String pprId = call.param("pprId");
        JsonArray products = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("creditProducts")) {
            JsonObject product = element.getAsJsonObject();
            if ((type.equals("ALL") || type.equals(string(product, "type"))) && (pprId == null || pprId.equals(string(product, "pprId")))) {
                products.add(product);
            }
        }
        if (pprId != null && products.size() == 0) {
            throw new BankError(SERVER_MESSAGE, "Предложение " + pprId + " больше не действует");
        }
        JsonArray applications = new JsonArray();
        JsonArray all = data.getAsJsonArray("creditApplications");
        for (int i = all.size() - 1; i >= 0; i--) {
            applications.add(all.get(i));
        }
        JsonObject answer = with("creditProducts", products);
        answer.add("agreement", data.getAsJsonObject("productAgreements").get("credit"));
        answer.add(applicationsKey, applications);
        return answer;
    }

    /**
     * Parsed by GetFreeDocView (FreeDocView.parse): {"view":{"html"},"fileNames":[],"states":[..]}, the document as
     * HTML and, for the user's own, its states: sent, then the one it is in now.
     */
    JsonElement freeDocView(Call call) throws BankError {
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
    JsonElement freeDocIsRead(Call call) throws BankError {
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
    JsonElement freeDocTypes(Call call) throws BankError {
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
    JsonElement freeDocForm(Call call) throws BankError {
        return with("fields", freeDocType(call.param("typeId")).get("fields"));
    }

    /**
     * Parsed by SendFreeDocRequest (only the result): the user's letter of the type ("typeId") with its form's values
     * (one parameter per field code), each checked against the field's required/max; then the first of json/getFreeDocs.
     */
    JsonElement sendFreeDoc(Call call) throws BankError {
        checkBank(call);
        if (call.param("onlineOfferId") != null) {
            throw new BankError(SERVER_MESSAGE, "Онлайн-предложение " + call.param("onlineOfferId") + " не найдено");
        }
        JsonObject type = freeDocType(call.param("typeId"));
        String subject = string(type, "name");
        StringBuilder content = new StringBuilder();
        JsonArray fileNames = new JsonArray();
        JsonArray fileContents = new JsonArray();
        for (JsonElement element : type.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String value = call.param(string(field, "code"));
            value = value == null ? "" : value.trim();
            if (value.isEmpty() && bool(field, "required")) {
                throw new BankError(SERVER_MESSAGE, "Заполните поле «" + string(field, "name") + "»");
            } else if (field.has("max") && value.length() > field.get("max").getAsInt()) {
                throw new BankError(SERVER_MESSAGE, "Поле «" + string(field, "name") + "» — не длиннее " + string(field, "max") + " знаков");
            } else if ("FILE".equals(string(field, "type")) && !value.isEmpty()) { // a file sent by file/upload/dsf
                JsonObject file = HistoryCalls.uploaded(this, value);
                fileNames.add(file.get("name"));
                fileContents.add(file.get("content"));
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
        if (fileNames.size() > 0) {
            doc.add("fileNames", fileNames);
            doc.add("fileContents", fileContents);
        }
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
    JsonObject freeDoc(String id) throws BankError {
        for (String list : new String[]{"freeDocs", "offers"}) {
            JsonObject doc = find(data.getAsJsonArray(list), "id", id);
            if (doc != null) {
                return doc;
            }
        }
        throw new BankError(SERVER_MESSAGE, "Документ " + id + " не найден");
    }

    /** The type of bank.json's freeDocTypes of the id, or a BankError. */
    JsonObject freeDocType(String id) throws BankError {
        for (JsonElement group : data.getAsJsonArray("freeDocTypes")) {
            JsonObject type = find(group.getAsJsonObject().getAsJsonArray("types"), "id", id);
            if (type != null) {
                return type;
            }
        }
        throw new BankError(SERVER_MESSAGE, "Вид документа " + id + " не найден");
    }

    /** Parsed by PageRequest (getMessageHistory: Message.parse of each): {"messages":[..]}, newest first, one page of them. */
    JsonElement messageHistory(Call call) throws BankError {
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
    JsonElement courses(Call call) throws BankError {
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
    JsonElement formParams(Call call) throws BankError {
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
    JsonElement services(Call call) throws BankError {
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
    JsonElement transferRequest(Call call) throws BankError {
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
    JsonElement payService(Call call) throws BankError {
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
    JsonElement findUserByPhone(Call call) throws BankError {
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
    JsonElement transferByPhoneNumber(Call call) throws BankError {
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
    JsonElement submit(Call call, JsonObject form, JsonObject orderForm, JsonObject payer, JsonObject payee,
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
        } else if (orderForm.has("toAccNumber")) { // another bank's account
            debit.add("payeeAccountNumber", orderForm.get("toAccNumber"));
        }
        if (orderForm.has("toMessage") || orderForm.has("purpose")) {
            debit.add("purpose", orderForm.get(orderForm.has("toMessage") ? "toMessage" : "purpose"));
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
     * then the state of its debit operation. A payment the bank has not executed yet ("canRevoke") may be revoked (json/revoke).
     */
    JsonElement paymentStates(Call call) throws BankError {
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
        answer.addProperty("canRevoke", bool(debit, "canRevoke")); // a payment the bank has not executed yet
        answer.add("revokeInfo", debit.get("revokeInfo"));
        return answer;
    }

    /** A new operation of the account, recorded in the operations tape. */
    JsonObject operation(JsonObject account, String cardAux, BigDecimal amount, String category, String time,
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
    void saveTemplate(JsonObject form, JsonObject order, String name) throws BankError {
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
    static JsonObject completed(JsonObject order) {
        JsonObject answer = new JsonObject();
        if (order != null) {
            answer.add("orderId", order.get("orderId"));
        }
        answer.add("crossServiceState", new JsonArray()); // the success screen reads the list that CompletedOperation makes of it
        return answer;
    }

    /** The definition in bank.json's paymentForms of the orderFormType, or of the billing service if a serviceId is given. */
    JsonObject paymentForm(String type, String serviceId) throws BankError {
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
    static String fieldRole(JsonObject field) {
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
    static void checkField(JsonObject field, String value) throws BankError {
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
    JsonObject payer(JsonObject form, String productId) throws BankError {
        JsonObject account = account(productId);
        for (JsonElement permission : form.getAsJsonArray("payerPermissions")) {
            if (!permitted(account, permission.getAsString())) {
                throw new BankError(SERVER_MESSAGE, "Со счёта «" + string(account, "name") + "» этот платёж недоступен");
            }
        }
        return account;
    }

    /** The user's open account of the app's product id, or a BankError. */
    JsonObject account(String productId) throws BankError {
        JsonObject account = findAccount(productId);
        if (account == null || account.has("closeDateS")) {
            throw new BankError(SERVER_MESSAGE, productId == null ? "Выберите счёт" : "Счёт " + productId + " не найден");
        }
        return account;
    }

    /** The user's account of the app's product id (of the account or of one of its cards), or null. */
    JsonObject findAccount(String productId) {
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

    JsonObject template(String id) throws BankError {
        JsonObject template = find(data.getAsJsonArray("templates"), "id", id);
        if (template == null) {
            throw new BankError(SERVER_MESSAGE, "Шаблон не найден");
        }
        return template;
    }

    static String templateName(String name) throws BankError {
        if (name == null || name.isBlank()) {
            throw new BankError(SERVER_MESSAGE, "Укажите название шаблона");
        }
        return name.trim();
    }

    /** "Накопительный счёт *0103" */
    static String shortName(JsonObject account) {
        String number = string(account, "number");
        return string(account, "name") + " *" + number.substring(number.length() - 4);
    }

    static boolean permitted(JsonObject account, String permission) {
        JsonObject permissions = account.getAsJsonObject("permissions");
        return permissions != null && bool(permissions, permission);
    }

    // ---- helpers

    void checkBank(Call call) throws BankError {
        checkBank(call.param("bankId"));
    }

    /** Bank 0: none chosen yet (before login), the one bank this server serves. */
    void checkBank(String bankId) throws BankError {
        if (bankId != null && !bankId.equals("0") && !bankId.equals(string(bankInfo, "id"))) {
            throw new BankError(SERVER_MESSAGE, "Банк " + bankId + " не найден");
        }
    }

    /** The account as the app's Account.parse reads it: its balance as the sums shown. */
    static JsonObject shownAccount(JsonObject account) {
        BigDecimal balance = account.get("balance").getAsBigDecimal();
        JsonObject shown = account.deepCopy();
        shown.remove("balance");
        shown.addProperty("showSum", balance);
        shown.addProperty("detailSum", balance);
        shown.addProperty("availableWhenPay", balance);
        return shown;
    }

    /** The page asked by "page" (from 1) and "countForPage" of the items. */
    static List<JsonObject> page(Call call, List<JsonObject> items) throws BankError {
        long page = longParam(call, "page", 1);
        long count = longParam(call, "countForPage", PAGE_SIZE);
        if (page < 1 || count < 1) {
            throw new BankError(INVALID_PARAMETERS, "Неверная страница " + page + " по " + count);
        }
        long start = (page - 1) * count;
        return start >= items.size() ? List.of() : items.subList((int) start, (int) Math.min(items.size(), start + count));
    }

    static boolean hasType(JsonObject operation, String type, double amount) throws BankError {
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

    static boolean containsText(JsonObject operation, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String key : new String[]{"details", "payeeName", "payerName", "purpose"}) {
            String value = string(operation, key);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(lower)) {
                return true;
            }
        }
        return false;
    }

    static JsonArray shownOperations(List<JsonObject> operations) {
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
    JsonArray amounts(Map<String, BigDecimal> sums) {
        JsonArray amounts = new JsonArray();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            JsonObject amount = new JsonObject();
            amount.addProperty("amount", sum.getValue());
            amount.add("currency", data.getAsJsonObject("currencies").get(sum.getKey()));
            amounts.add(amount);
        }
        return amounts;
    }

    static String currencyCode(JsonObject product) {
        return product.getAsJsonObject("currency").get("code").getAsString();
    }

    static LocalDateTime operationTime(JsonObject operation) {
        return LocalDateTime.parse(string(operation, "operDate"), DATE_TIME);
    }

    /**
     * Replaces relative dates, currency codes (of keys ending with "currency") and returns the element. A rate's
     * values (courses, under "values") keep their currency code, which CourseValue reads as a string.
     */
    JsonElement expand(String key, JsonElement element, LocalDate today) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                member.setValue(expand("values".equals(key) ? null : member.getKey(), member.getValue(), today));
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
    static JsonObject requestObject(Call call) throws BankError {
        if (call.requestObject == null) {
            throw new BankError(INVALID_PARAMETERS, "Нет данных запроса " + call.name);
        }
        return call.requestObject;
    }

    /** The first item whose value of the key is the value, or null. */
    static JsonObject find(Iterable<? extends JsonElement> items, String key, String value) {
        for (JsonElement item : items) {
            if (value != null && value.equals(string(item.getAsJsonObject(), key))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** One more than the greatest value of the key among the items. */
    static long nextId(Iterable<? extends JsonElement> items, String key) {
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
    static BigDecimal sum(JsonElement value) throws BankError {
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
    static String phone(String number) throws BankError {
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
    static String shownPhone(String digits) {
        return "+7 " + digits.substring(0, 3) + " " + digits.substring(3, 6) + "-" + digits.substring(6, 8) + "-" + digits.substring(8);
    }

    /** "+7 900 ***-45-67" of the ten digits */
    static String maskedPhone(String digits) {
        return "+7 " + digits.substring(0, 3) + " ***-" + digits.substring(6, 8) + "-" + digits.substring(8);
    }

    /** The text escaped for HTML. */
    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JsonObject with(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.getAsBoolean();
    }

    /** A flag of a request object, false if absent or null. */
    static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** The text trimmed, "" if none. */
    static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** The whole number of the text, or null if it is none. */
    static Integer intOrNull(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim().replaceAll("\\.0+$", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long longParam(Call call, String key, long defaultValue) throws BankError {
        String value = call.param(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверное значение " + key + ": " + value);
        }
    }

    static double doubleParam(Call call, String key, double defaultValue) throws BankError {
        String value = call.param(key);
        try {
            return value == null ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверное значение " + key + ": " + value);
        }
    }

    static LocalDate dateParam(Call call, String key) throws BankError {
        String value = call.param(key);
        try {
            return value == null ? null : LocalDate.parse(value, DATE);
        } catch (DateTimeParseException e) {
            throw new BankError(INVALID_PARAMETERS, "Неверная дата " + key + ": " + value);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}

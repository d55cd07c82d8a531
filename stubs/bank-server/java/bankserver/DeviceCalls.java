// Stand-in for the bank's server (not the bank's real server): the calls of chat, push messages and devices, settings and the self-employed cabinet.
package bankserver;

import static bankserver.Bank.INVALID_PARAMETERS;
import static bankserver.Bank.SERVER_MESSAGE;
import static bankserver.Bank.find;
import static bankserver.Bank.string;
import static bankserver.Bank.text;
import static bankserver.Bank.with;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DeviceCalls {
    /** The app's code for a list of devices that changed meanwhile (NotificationDevicesFragment reloads it). */
    static final int DEVICES_CHANGED = -97;
    /** The app's code of a login whose session waits for the code of a push message (PushActivateFragment). */
    static final int NEED_PUSH_CONFIRM_AUTHORIZED = 12;

    private final Bank bank;
    /** The reports of the devices' errors (json/logError): the device, the user and the stack. */
    final JsonArray errorLog = new JsonArray();
    /** The user's devices that get push messages (bank.json's pushDevices.devices), each with its push token. */
    private final JsonArray devices;
    /** The logins waiting for the code sent by push (json/verifyPushToken): session id -> its code and login answer. */
    private final Map<String, JsonObject> pushConfirmations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private DeviceCalls(Bank bank) {
        this.bank = bank;
        this.devices = bank.data.getAsJsonObject("pushDevices").getAsJsonArray("devices");
    }

    static void register(Bank bank) {
        DeviceCalls calls = new DeviceCalls(bank);
        for (String login : new String[]{"json/login", "json/loginByPin"}) {
            Bank.Handler opensSession = bank.publicCalls.get(login);
            bank.publicCalls.put(login, call -> calls.loggedIn(call, opensSession.answer(call)));
        }
        Bank.Handler login = bank.publicCalls.get("json/login");
        bank.publicCalls.put("json/login", call -> calls.confirmedByPush(call, login));
        bank.publicCalls.put("json/verifyPushToken", calls::verifyPushToken);
        bank.publicCalls.put("json/changePushId", calls::changePushId);
        bank.publicCalls.put("json/acceptedPushMessage", calls::acceptedPushMessage);
        bank.publicCalls.put("json/logError", calls::logError);
        bank.sessionCalls.put("json/getNotificationDevices", calls::notificationDevices);
        bank.sessionCalls.put("json/registerPush", calls::registerPush);
        bank.sessionCalls.put("json/selectChannel", calls::selectChannel);
        bank.sessionCalls.put("json/deleteDevice", calls::deleteDevice);
        bank.sessionCalls.put("json/fpsSetDefBankForm", calls::fpsSetDefBankForm);
        bank.sessionCalls.put("json/fpsSetDefBank", calls::fpsSetDefBank);
        bank.sessionCalls.put("json/fpsSetDefAcc", calls::fpsSetDefAcc);
        bank.sessionCalls.put("json/intraSetDefAccForm", calls::intraSetDefAccForm);
        bank.sessionCalls.put("json/intraSetDefAcc", calls::intraSetDefAcc);
    }

    // ---- the login's answer: the self-employed cabinet (SelfEmployedWebViewFragment)

    /** The login's answer (LoginResponse.parse) with npdLoginInfo: the cabinet's address and a token of this session for it. */
    JsonElement loggedIn(Call call, JsonElement answer) {
        JsonObject npd = bank.data.getAsJsonObject("npd");
        if (npd != null && answer != null && answer.isJsonObject()) {
            JsonObject info = npd.deepCopy();
            info.addProperty("authToken", Bank.newId());
            answer.getAsJsonObject().add("npdLoginInfo", info);
        }
        return answer;
    }

    // ---- a login confirmed by a push message (PushActivateFragment)

    /**
     * The login of bank.json's pushDevices.loginConfirmedByPush (the user's login whose logins the bank confirms on the
     * device): its session waits (answer 12, NEED_PUSH_CONFIRM_AUTHORIZED, with the login's answer) until
     * json/verifyPushToken gives the code the bank sends to the device by a push message. Any other login as before.
     */
    JsonElement confirmedByPush(Call call, Bank.Handler login) throws BankError {
        JsonObject confirmed = bank.data.getAsJsonObject("pushDevices").getAsJsonObject("loginConfirmedByPush");
        if (confirmed == null || !string(confirmed, "login").equals(call.param("login"))) {
            return login.answer(call);
        } else if (!string(confirmed, "password").equals(call.param("password"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный логин или пароль");
        } else if (!"true".equals(call.param("pushEnabled"))) {
            throw new BankError(SERVER_MESSAGE, "Вход подтверждается push-уведомлением: на устройстве нет сервисов Google Play");
        }
        call.params.put("login", string(bank.user, "login"));
        call.params.put("password", string(bank.user, "password"));
        JsonObject answer = login.answer(call).getAsJsonObject();
        bank.sessions.remove(call.newSessionId); // no calls of the session until the code is given
        String instanceId = bank.sessionInstances.get(call.newSessionId);
        String code = String.format("%05d", random.nextInt(100_000));
        JsonArray sent = bank.data.getAsJsonObject("pushDevices").getAsJsonArray("sent");
        JsonObject push = with("messageId", new JsonPrimitive(String.valueOf(Bank.nextId(sent, "messageId"))));
        push.addProperty("text", string(confirmed, "message") + " " + code);
        push.addProperty("instanceId", instanceId);
        sent.add(push);
        JsonObject waiting = with("code", new JsonPrimitive(code));
        waiting.add("answer", answer);
        pushConfirmations.put(call.newSessionId, waiting);
        throw new BankError(NEED_PUSH_CONFIRM_AUTHORIZED, "Подтвердите вход кодом из push-уведомления", answer);
    }

    /** Parsed by VerifyPushRequest (as json/login): the code of the push message opens the waiting session; the device's token kept. */
    JsonElement verifyPushToken(Call call) throws BankError {
        JsonObject waiting = call.sessionId == null ? null : pushConfirmations.get(call.sessionId);
        if (waiting == null) {
            throw new BankError(Bank.SESSION_EXPIRED, "Сеанс завершён. Войдите снова");
        } else if (text(call.param("pushId")).isEmpty()) {
            throw new BankError(INVALID_PARAMETERS, "Нет идентификатора push-уведомлений");
        } else if (!text(call.param("verificationCode")).equals(string(waiting, "code"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный код подтверждения");
        }
        pushConfirmations.remove(call.sessionId);
        bank.sessions.put(call.sessionId, System.currentTimeMillis());
        JsonObject device = find(devices, "instanceId", bank.sessionInstances.get(call.sessionId));
        if (device != null) {
            device.addProperty("pushId", call.param("pushId"));
        }
        return waiting.get("answer");
    }

    /** The push messages the bank sent to the device of that instanceId (messageId, text), for FCM to deliver. */
    static List<Map<String, String>> sentTo(Bank bank, String instanceId) {
        List<Map<String, String>> messages = new ArrayList<>();
        for (JsonElement element : bank.data.getAsJsonObject("pushDevices").getAsJsonArray("sent")) {
            JsonObject message = element.getAsJsonObject();
            if (instanceId != null && instanceId.equals(string(message, "instanceId"))) {
                messages.add(Map.of("messageId", string(message, "messageId"), "text", string(message, "text")));
            }
        }
        return messages;
    }

    // ---- push messages (MyFcmListenerService): a device's new token, a message delivered, a message it could not read

    /** Parsed by ChangePushId: the device's new push token replaces the one it registered (a device not registered has none). */
    JsonElement changePushId(Call call) throws BankError {
        String pushId = text(call.param("pushId"));
        String instanceId = call.param("instanceId");
        if (pushId.isEmpty()) {
            throw new BankError(INVALID_PARAMETERS, "Нет идентификатора push-уведомлений");
        } else if (instanceId != null && !bank.instanceIds.contains(instanceId)) {
            throw new BankError(Bank.INSTANCE_ID_NOT_FOUND, "Устройство не найдено");
        }
        JsonObject device = find(devices, "instanceId", instanceId);
        if (device != null) {
            device.addProperty("pushId", pushId);
        }
        return null;
    }

    /** Parsed by AcceptedPushMessage: the message the bank sent reached the device. */
    JsonElement acceptedPushMessage(Call call) throws BankError {
        JsonObject message = find(bank.data.getAsJsonObject("pushDevices").getAsJsonArray("sent"), "messageId", call.param("messageId"));
        if (message == null) {
            throw new BankError(SERVER_MESSAGE, "Сообщение " + call.param("messageId") + " не найдено");
        }
        message.addProperty("delivered", true);
        return null;
    }

    /** Parsed by LogErrorRequest: what a device could not do (a push message it could not decrypt), kept for the bank's staff. */
    JsonElement logError(Call call) throws BankError {
        if (text(call.param("stack")).isEmpty()) {
            throw new BankError(INVALID_PARAMETERS, "Нет описания ошибки");
        }
        JsonObject error = with("instanceId", new JsonPrimitive(String.valueOf(call.param("instanceId"))));
        error.addProperty("user", call.param("user"));
        error.addProperty("stack", call.param("stack"));
        errorLog.add(error);
        return null;
    }

    // ---- devices for push messages (NotificationDevicesFragment)

    /** Parsed by GetNotificationDevices (DevicesList.parse): the devices and the phones of the SMS channel. */
    JsonElement notificationDevices(Call call) throws BankError {
        bank.checkBank(call);
        return devicesList();
    }

    /** Parsed by RegisterPushRequest (DevicesList.parse): this session's device registered with its push token. */
    JsonElement registerPush(Call call) throws BankError {
        bank.checkBank(call);
        String pushId = text(call.param("pushId"));
        String deviceName = text(call.param("deviceName"));
        if (pushId.isEmpty()) {
            throw new BankError(INVALID_PARAMETERS, "Нет идентификатора push-уведомлений");
        } else if (deviceName.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Укажите название устройства");
        }
        String instanceId = bank.sessionInstances.get(call.sessionId);
        JsonObject device = find(devices, "instanceId", instanceId);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("mdseRef", String.valueOf(Bank.nextId(devices, "mdseRef")));
            device.addProperty("instanceId", instanceId);
            device.addProperty("active", activeDevice() == null); // the channel stays where the user chose it
            device.addProperty("name", string(bank.bankInfo, "name"));
            devices.add(device);
        }
        device.addProperty("deviceName", deviceName);
        device.addProperty("pushId", pushId);
        device.addProperty("osId", call.param("osId"));
        device.addProperty("pushEnabledDateS", LocalDate.now().format(Bank.DATE));
        return devicesList();
    }

    /** Parsed by SelectChannelRequest: the device that gets the messages; none (no mdseRef) is the SMS channel. */
    JsonElement selectChannel(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject chosen = call.param("mdseRef") == null ? null : device(call.param("mdseRef"));
        for (JsonElement device : devices) {
            device.getAsJsonObject().addProperty("active", device == chosen);
        }
        return null;
    }

    /** Parsed by DeleteDeviceRequest: the device no longer gets push messages. */
    JsonElement deleteDevice(Call call) throws BankError {
        bank.checkBank(call);
        devices.remove(device(call.param("mdseRef")));
        return null;
    }

    // ---- default bank and accounts of fast payments (FpsSettingsFragment) and of transfers by phone (IntraSettingsFragment)

    /** Parsed by GetFpsSettingsFormRequest: the user's phone, the accounts fast payments may credit, the chosen one. */
    JsonElement fpsSetDefBankForm(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = with("phoneNumber", bank.user.get("phone"));
        form.add("accDefault", defaults().get("fpsAccount"));
        form.add("listAcc", rubleAccounts());
        return form;
    }

    /** Parsed by FpsSetDefBankRequest: this bank chosen as the default one for fast payments to the user's phone, by SMS code. */
    JsonElement fpsSetDefBank(Call call) throws BankError {
        bank.checkBank(call);
        if (call.param("phoneNumber") == null
                || !Bank.phone(call.param("phoneNumber")).equals(Bank.phone(string(bank.user, "phone")))) {
            throw new BankError(SERVER_MESSAGE, "Банк по умолчанию выбирается для телефона клиента");
        }
        confirmBySms(call);
        defaults().addProperty("fpsBank", true);
        return with("message", JsonNull.INSTANCE);
    }

    /** Parsed by FpsSetDefAccRequest: the account that fast payments to the user credit. */
    JsonElement fpsSetDefAcc(Call call) throws BankError {
        bank.checkBank(call);
        defaults().addProperty("fpsAccount", rubleAccount(call.param("account")));
        return with("info", JsonNull.INSTANCE);
    }

    /** Parsed by GetIntraSetDefAccForm: the accounts transfers by phone from the bank's clients may credit, the chosen one. */
    JsonElement intraSetDefAccForm(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = with("accountList", rubleAccounts());
        form.add("defAccount", defaults().get("intraAccount"));
        return form;
    }

    /** Parsed by IntraSetDefAccRequest: the account that transfers by phone from the bank's clients credit. */
    JsonElement intraSetDefAcc(Call call) throws BankError {
        bank.checkBank(call);
        defaults().addProperty("intraAccount", rubleAccount(call.param("account")));
        return with("info", JsonNull.INSTANCE);
    }

    /** bank.json's defaultAccounts: fpsBank (this bank is the default one of fast payments), fpsAccount, intraAccount. */
    JsonObject defaults() {
        return bank.data.getAsJsonObject("defaultAccounts");
    }

    /** The ids of the user's open ruble accounts that may be credited (the app's "AC_<id>"). */
    JsonArray rubleAccounts() {
        JsonArray ids = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (!account.has("closeDateS") && "RUR".equals(Bank.currencyCode(account)) && Bank.permitted(account, "creditAvailable")) {
                ids.add("AC_" + string(account, "id"));
            }
        }
        return ids;
    }

    /** The product id if it is one of rubleAccounts(), or a BankError. */
    String rubleAccount(String productId) throws BankError {
        if (productId == null || productId.isEmpty()) {
            throw new BankError(SERVER_MESSAGE, "Выберите счёт");
        } else if (!rubleAccounts().contains(new JsonPrimitive(productId))) {
            throw new BankError(SERVER_MESSAGE, "На счёт " + productId + " нельзя зачислять переводы");
        }
        return productId;
    }

    /** The SMS code: answer 1 (the app asks for it) until "verificationCode" is the user's confirmationCode. */
    void confirmBySms(Call call) throws BankError {
        String code = call.param("verificationCode");
        if (code == null) {
            throw new BankError(Bank.VERIFY_CODE, "Введите код из SMS, отправленного на "
                    + Bank.maskedPhone(Bank.phone(string(bank.user, "phone"))));
        } else if (!code.trim().equals(string(bank.user, "confirmationCode"))) {
            throw new BankError(SERVER_MESSAGE, "Неверный код подтверждения");
        }
    }

    JsonObject device(String mdseRef) throws BankError {
        JsonObject device = find(devices, "mdseRef", mdseRef);
        if (device == null) {
            throw new BankError(DEVICES_CHANGED, "Список устройств изменился");
        }
        return device;
    }

    JsonObject activeDevice() {
        for (JsonElement device : devices) {
            if (Bank.bool(device.getAsJsonObject(), "active")) {
                return device.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject devicesList() {
        JsonArray shown = new JsonArray();
        for (JsonElement element : devices) {
            JsonObject device = element.getAsJsonObject().deepCopy();
            device.remove("pushId");
            device.remove("osId");
            shown.add(device);
        }
        JsonObject list = with("devices", shown);
        list.add("otpPhones", bank.data.getAsJsonObject("pushDevices").get("otpPhones"));
        return list;
    }
}

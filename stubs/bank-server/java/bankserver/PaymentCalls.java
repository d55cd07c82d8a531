// Stand-in for the bank's server (not the bank's real server): the calls of service payments and their forms, search, templates, autopayments, subscriptions.
package bankserver;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PaymentCalls {
    /** ErrorHandler's code of a service form's next step, the object being that form (BillingForm.parse). */
    static final int NEW_SERVICE_FORM_SCREEN = 8;

    private PaymentCalls() {
    }

    static void register(Bank bank) {
        bank.sessionCalls.put("json/elfOnChangeEvent", call -> changeEvent(bank, call));
        Bank.Handler payService = bank.sessionCalls.get("json/elfPayService");
        bank.sessionCalls.put("json/elfPayService", call -> {
            checkNextStep(bank, call);
            return payService.answer(call);
        });
        bank.sessionCalls.put("json/getAvailableAddressValues", call -> addressValues(bank, call, false));
        bank.sessionCalls.put("json/getAvailableAddressXMBValues", call -> addressValues(bank, call, true));
        bank.sessionCalls.put("json/findAddress", call -> findAddress(bank, call));
        bank.sessionCalls.put("json/findOrg", call -> findOrg(bank, call));
        bank.sessionCalls.put("json/getServicesByAddress", call -> servicesByAddress(bank, call));
        bank.sessionCalls.put("json/addTemplatesByAbonents", call -> addTemplatesByAbonents(bank, call));
        bank.sessionCalls.put("json/searchPayments", call -> searchPayments(bank, call));
        bank.sessionCalls.put("json/saveTemplateByOrderId", call -> saveTemplateByOrderId(bank, call));
        bank.sessionCalls.put("json/nextAutoPayments", call -> nextAutoPayments(bank, call));
        bank.sessionCalls.put("json/getPhoneServiceList", call -> phoneServiceList(bank, call));
        bank.sessionCalls.put("json/getPhoneService", call -> phoneService(bank, call));
        bank.sessionCalls.put("json/getPhoneAutoPayList", call -> phoneAutoPayList(bank, call));
        bank.sessionCalls.put("json/getPhoneAutoPayForm", call -> phoneAutoPayForm(bank, call));
        bank.sessionCalls.put("json/phoneAutoPay", call -> phoneAutoPay(bank, call));
        bank.sessionCalls.put("json/getSubscriptionNotifications", call -> subscriptionNotifications(bank, call));
        bank.sessionCalls.put("json/subscriptionNotificationsForm", call -> subscriptionForm(bank, call));
        bank.sessionCalls.put("json/setSubscriptionNotifications", call -> setSubscription(bank, call));
        bank.sessionCalls.put("json/setNotificationBySMS", call -> {
            bank.checkBank(call);
            if (!"true".equals(call.param("notificationBySMS")) && !"false".equals(call.param("notificationBySMS"))) {
                throw new BankError(Bank.INVALID_PARAMETERS, "Не указано, присылать ли SMS");
            }
            bank.data.getAsJsonObject("subscriptions").addProperty("notificationBySMS", Boolean.parseBoolean(call.param("notificationBySMS")));
            return null;
        });
    }

    // ---- services found by address: bank.json's addresses, each with the providers' abonents living there

    /**
     * Parsed by SearchRequest (SelectItem.parseArray): {"items":[{"id","name"}]}, the values of bank.json's addresses
     * holding the search string: the towns (no "city" given), the town's streets; with xmb the street's houses, the
     * house's flats.
     */
    static JsonElement addressValues(Bank bank, Call call, boolean xmb) throws BankError {
        bank.checkBank(call);
        String search = call.param("searchString") == null ? "" : call.param("searchString").trim().toLowerCase(Locale.ROOT);
        String[] keys = {"city", "street", "house", "flat"};
        int level = 0;
        while (level < (xmb ? 3 : 1) && call.param(keys[level]) != null && !call.param(keys[level]).isBlank()) {
            level++;
        }
        if (xmb && level < 2) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Укажите город и улицу");
        }
        Set<String> values = new LinkedHashSet<>();
        for (JsonElement element : bank.data.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            boolean same = true;
            for (int i = 0; i < level; i++) {
                same &= Bank.string(address, keys[i]).equalsIgnoreCase(call.param(keys[i]).trim());
            }
            String value = Bank.string(address, keys[level]);
            if (same && value.toLowerCase(Locale.ROOT).contains(search)) {
                values.add(value);
            }
        }
        JsonArray items = new JsonArray();
        for (String value : values) {
            JsonObject item = new JsonObject();
            item.addProperty("id", value);
            item.addProperty("name", value);
            items.add(item);
        }
        return Bank.with("items", items);
    }

    // ---- the look-ups of SearchAddressFragment (a credit questionnaire's addresses and employer): bank.json's
    // addresses and organizations

    /** The parts of an address, from the region down to the house, as findAddress is given them. */
    private static final String[] ADDRESS_PARTS = {"region", "city", "street", "house"};

    /**
     * Parsed by FindAddressRequest (CreditUserForm.FormatAddress of each "suggestions"): the addresses of bank.json's
     * addresses down to the part searched, once each. That part is the deepest one given ("region", "city", "street",
     * "house"): the text typed, which its name holds (a house: its number starts so); the parts above it are those
     * already chosen, which the address must have.
     */
    static JsonElement findAddress(Bank bank, Call call) throws BankError {
        int level = -1;
        for (int i = 0; i < ADDRESS_PARTS.length; i++) {
            if (call.param(ADDRESS_PARTS[i]) != null && !call.param(ADDRESS_PARTS[i]).isBlank()) {
                level = i;
            }
        }
        if (level < 0) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Введите часть адреса");
        }
        String search = call.param(ADDRESS_PARTS[level]).trim().toLowerCase(Locale.ROOT);
        Set<String> found = new HashSet<>();
        JsonArray suggestions = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            boolean same = true;
            for (int i = 0; i < level; i++) {
                String chosen = call.param(ADDRESS_PARTS[i]);
                same &= chosen == null || chosen.isBlank() || chosen.trim().equalsIgnoreCase(Bank.string(address, ADDRESS_PARTS[i]));
            }
            String value = Bank.string(address, ADDRESS_PARTS[level]).toLowerCase(Locale.ROOT);
            if (same && (level == 3 ? value.startsWith(search) : value.contains(search))) {
                JsonObject suggestion = shownAddress(address, level);
                if (found.add(suggestion.toString())) {
                    suggestions.add(suggestion);
                }
            }
        }
        return Bank.with("suggestions", suggestions);
    }

    /** The address as CreditUserForm.Address reads it, down to the part of that level: {"region","city","street":{"name"},"house":{"value"}}. */
    static JsonObject shownAddress(JsonObject address, int level) {
        JsonObject shown = new JsonObject();
        for (int i = 0; i <= level; i++) {
            if (Bank.string(address, ADDRESS_PARTS[i]) != null) {
                JsonObject part = new JsonObject();
                part.addProperty(i == 3 ? "value" : "name", Bank.string(address, ADDRESS_PARTS[i]));
                shown.add(ADDRESS_PARTS[i], part);
            }
        }
        return shown;
    }

    /**
     * Parsed by FindAddressRequest (CreditUserForm.OrgInfo of each "suggestions": {"orgName":{"value"},"orgAddr"}):
     * bank.json's organizations whose name holds the searchString or whose INN starts with it, with their address.
     */
    static JsonElement findOrg(Bank bank, Call call) throws BankError {
        String search = call.param("searchString") == null ? "" : call.param("searchString").trim().toLowerCase(Locale.ROOT);
        if (search.isEmpty()) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Введите название организации или ИНН");
        }
        JsonArray suggestions = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonArray("organizations")) {
            JsonObject organization = element.getAsJsonObject();
            if (Bank.string(organization, "name").toLowerCase(Locale.ROOT).contains(search)
                    || Bank.string(organization, "inn").startsWith(search)) {
                JsonObject suggestion = new JsonObject();
                JsonObject name = new JsonObject();
                name.add("value", organization.get("name"));
                suggestion.add("orgName", name);
                if (organization.has("address")) {
                    suggestion.add("orgAddr", shownAddress(organization.getAsJsonObject("address"), ADDRESS_PARTS.length - 1));
                }
                suggestions.add(suggestion);
            }
        }
        return Bank.with("suggestions", suggestions);
    }

    /**
     * Parsed by GetServicesByAddressRequest (FoundServiceList): {"services":[FoundService],"templates":[..]}, the
     * abonents at the address (a flat, or each flat of the house when none is given): the user's templates of those
     * already saved, the others as services to save.
     */
    static JsonElement servicesByAddress(Bank bank, Call call) throws BankError {
        if (call.param("bankId") != null) {
            bank.checkBank(call);
        }
        for (String key : new String[] {"city", "street", "house"}) {
            if (call.param(key) == null || call.param(key).isBlank()) {
                throw new BankError(Bank.INVALID_PARAMETERS, "Укажите город, улицу и дом");
            }
        }
        JsonArray services = new JsonArray();
        JsonArray templates = new JsonArray();
        for (JsonElement element : bank.data.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            String flat = call.param("flat");
            if (!Bank.string(address, "city").equalsIgnoreCase(call.param("city").trim())
                    || !Bank.string(address, "street").equalsIgnoreCase(call.param("street").trim())
                    || !Bank.string(address, "house").equalsIgnoreCase(call.param("house").trim())
                    || flat != null && !flat.isBlank() && !Bank.string(address, "flat").equalsIgnoreCase(flat.trim())) {
                continue;
            }
            for (JsonElement a : address.getAsJsonArray("abonents")) {
                JsonObject abonent = a.getAsJsonObject();
                JsonObject template = abonentTemplate(bank, abonent);
                if (template != null) {
                    templates.add(template);
                    continue;
                }
                JsonObject form = bank.paymentForm(null, Bank.string(abonent, "serviceId"));
                JsonObject billingForm = form.getAsJsonObject("formParams").getAsJsonObject("billingForm");
                JsonObject found = new JsonObject();
                found.add("serviceId", abonent.get("serviceId"));
                found.add("instanceId", abonent.get("instanceId"));
                found.add("name", billingForm.get("serviceName"));
                found.add("providerName", form.get("payeeName"));
                found.addProperty("defaultTemplateName", Bank.string(billingForm, "serviceName") + ", кв. " + Bank.string(address, "flat"));
                for (JsonElement field : billingForm.getAsJsonArray("fields")) {
                    if ("payerCode".equals(Bank.fieldRole(field.getAsJsonObject()))) {
                        found.add("accName", field.getAsJsonObject().get("name"));
                    }
                }
                found.add("accNumber", abonent.get("payerCode"));
                found.add("debtSum", abonent.get("debt"));
                JsonObject service = service(bank, Bank.string(abonent, "serviceId"));
                found.add("icon", service == null ? null : service.get("pfmIcon"));
                services.add(found);
            }
        }
        JsonObject answer = Bank.with("services", services);
        answer.add("templates", templates);
        return answer;
    }

    /** The user's template paying the abonent (its service and payer code), or null. */
    static JsonObject abonentTemplate(Bank bank, JsonObject abonent) {
        for (JsonElement element : bank.data.getAsJsonArray("templates")) {
            JsonObject order = Bank.find(bank.data.getAsJsonArray("orders"), "orderId", Bank.string(element.getAsJsonObject(), "orderId"));
            if (order != null && Bank.string(abonent, "serviceId").equals(Bank.string(order, "serviceId"))
                    && Bank.string(abonent, "payerCode").equals(Bank.string(order.getAsJsonObject("orderForm"), "payerCode"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Parsed by AddTemplatesByAbonentsRequest (the "count" of templates created): each abonent found by
     * json/getServicesByAddress ("serviceId", "instanceId") becomes a template with its "templateName", paying its debt
     * from the user's first account that can pay the service.
     */
    static JsonElement addTemplatesByAbonents(Bank bank, Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        bank.checkBank(Bank.string(request, "bankId"));
        JsonArray abonents = request.getAsJsonArray("abonents");
        if (abonents == null || abonents.size() == 0) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Выберите услуги");
        }
        List<JsonObject[]> toSave = new ArrayList<>();
        for (JsonElement element : abonents) {
            JsonObject chosen = element.getAsJsonObject();
            JsonObject abonent = null;
            for (JsonElement address : bank.data.getAsJsonArray("addresses")) {
                JsonObject found = Bank.find(address.getAsJsonObject().getAsJsonArray("abonents"), "instanceId", Bank.string(chosen, "instanceId"));
                if (found != null && Bank.string(found, "serviceId").equals(Bank.string(chosen, "serviceId"))) {
                    abonent = found;
                }
            }
            if (abonent == null) {
                throw new BankError(Bank.SERVER_MESSAGE, "Услуга " + Bank.string(chosen, "serviceId") + " по адресу не найдена");
            } else if (abonentTemplate(bank, abonent) != null) {
                throw new BankError(Bank.SERVER_MESSAGE, "Шаблон этой услуги уже есть");
            }
            Bank.templateName(Bank.string(chosen, "templateName"));
            JsonObject form = bank.paymentForm(null, Bank.string(abonent, "serviceId"));
            JsonObject order = new JsonObject();
            order.add("orderFormType", form.get("orderFormType"));
            order.add("serviceId", form.getAsJsonObject("formParams").getAsJsonObject("billingForm").get("serviceId"));
            JsonObject orderForm = new JsonObject();
            orderForm.addProperty("from", "AC_" + Bank.string(payerAccount(bank, form), "id"));
            orderForm.add("payerCode", abonent.get("payerCode"));
            orderForm.add("sum", abonent.get("debt"));
            order.add("orderForm", orderForm);
            toSave.add(new JsonObject[] {form, order, chosen});
        }
        for (JsonObject[] saved : toSave) {
            bank.saveTemplate(saved[0], saved[1], Bank.string(saved[2], "templateName"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", toSave.size());
        return answer;
    }

    /** The user's first open account that has each of the form's payerPermissions. */
    static JsonObject payerAccount(Bank bank, JsonObject form) throws BankError {
        for (JsonElement element : bank.data.getAsJsonArray("accounts")) {
            try {
                return bank.payer(form, "AC_" + Bank.string(element.getAsJsonObject(), "id"));
            } catch (BankError notThisOne) {
                // closed, or without a permission the form needs
            }
        }
        throw new BankError(Bank.SERVER_MESSAGE, "Нет счёта для оплаты услуги");
    }

    /** The service of bank.json's services with the id, as json/getServices shows it, or null. */
    static JsonObject service(Bank bank, String id) {
        for (Map.Entry<String, JsonElement> category : bank.data.getAsJsonObject("services").entrySet()) {
            for (JsonElement group : category.getValue().getAsJsonArray()) {
                JsonObject service = Bank.find(group.getAsJsonObject().getAsJsonArray("services"), "id", id);
                if (service != null) {
                    JsonObject shown = service.deepCopy();
                    shown.remove("towns");
                    return shown;
                }
            }
        }
        return null;
    }

    // ---- search, templates

    /**
     * Parsed by SearchPaymentsRequest (SearchPaymentsResult): {"templates":[..],"services":[{"id","name","provider",
     * "pfmIcon"}]}, the user's templates and the bank's services whose name (or provider) holds the search string.
     */
    static JsonElement searchPayments(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        String search = call.param("searchString") == null ? "" : call.param("searchString").trim().toLowerCase(Locale.ROOT);
        if (search.isEmpty()) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Введите название платежа");
        }
        JsonArray templates = new JsonArray();
        for (JsonElement template : bank.data.getAsJsonArray("templates")) {
            if (Bank.string(template.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(search)) {
                templates.add(template);
            }
        }
        JsonArray services = new JsonArray();
        for (Map.Entry<String, JsonElement> category : bank.data.getAsJsonObject("services").entrySet()) {
            for (JsonElement group : category.getValue().getAsJsonArray()) {
                for (JsonElement element : group.getAsJsonObject().getAsJsonArray("services")) {
                    JsonObject service = element.getAsJsonObject();
                    if ((Bank.string(service, "name") + " " + Bank.string(service, "provider")).toLowerCase(Locale.ROOT).contains(search)) {
                        services.add(service(bank, Bank.string(service, "id")));
                    }
                }
            }
        }
        JsonObject answer = Bank.with("templates", templates);
        answer.add("services", services);
        return answer;
    }

    /**
     * Parsed by SaveTemplateByOrderIdRequest (CompletedOperation): the user's paid order ("orderId") saved as a
     * template named "templateName", its schedule (autopayment) changeable.
     */
    static JsonElement saveTemplateByOrderId(Bank bank, Call call) throws BankError {
        JsonObject order = Bank.find(bank.data.getAsJsonArray("orders"), "orderId", call.param("orderId"));
        if (order == null || Bank.find(bank.operations, "orderId", call.param("orderId")) == null) {
            throw new BankError(Bank.SERVER_MESSAGE, "Платёж " + call.param("orderId") + " не найден");
        }
        JsonObject form = bank.paymentForm(Bank.string(order, "orderFormType"), Bank.string(order, "serviceId"));
        bank.saveTemplate(form, order, call.param("templateName"));
        JsonArray templates = bank.data.getAsJsonArray("templates");
        templates.get(templates.size() - 1).getAsJsonObject().getAsJsonObject("settings").addProperty("canChangeSchedule", true);
        return Bank.completed(order);
    }

    /**
     * Parsed by NextAutoPaymentsRequest (NextAutoPayments): {"dates":[..]} the next three dates of a template's
     * autopayment (TemplateServiceSettings: "autoPay" with "periodType" MONTH or WEEK, "periodDays" of the month or
     * of the week from Monday, "periodBegin", "periodEnd"), or {"message"} when there is none.
     */
    static JsonElement nextAutoPayments(Bank bank, Call call) throws BankError {
        JsonObject settings = Bank.requestObject(call);
        if (settings.has("templateId") && settings.get("templateId").getAsLong() != 0) {
            bank.template(Bank.string(settings, "templateId"));
        }
        JsonObject autoPay = settings.getAsJsonObject("autoPay");
        String type = autoPay == null ? null : Bank.string(autoPay, "periodType");
        JsonElement days = autoPay == null ? null : autoPay.get("periodDays");
        if (!"MONTH".equals(type) && !"WEEK".equals(type) || days == null || !days.isJsonArray() || days.getAsJsonArray().size() == 0) {
            return Bank.with("message", new JsonPrimitive("Выберите дни автоплатежа"));
        }
        Set<Integer> chosen = new HashSet<>();
        for (JsonElement day : days.getAsJsonArray()) {
            chosen.add(day.getAsInt());
        }
        LocalDate from = LocalDate.now().plusDays(1);
        LocalDate begin = date(Bank.string(autoPay, "periodBegin"));
        if (begin != null && begin.isAfter(from)) {
            from = begin;
        }
        LocalDate end = date(Bank.string(autoPay, "periodEnd"));
        LocalDate last = end != null ? end : from.plusYears(1);
        JsonArray dates = new JsonArray();
        int latestDay = chosen.stream().max(Integer::compare).get();
        for (LocalDate day = from; !day.isAfter(last) && dates.size() < 3; day = day.plusDays(1)) {
            boolean due = "WEEK".equals(type) ? chosen.contains(day.getDayOfWeek().getValue())
                    : chosen.contains(day.getDayOfMonth()) || day.getDayOfMonth() == day.lengthOfMonth() && latestDay > day.lengthOfMonth();
            if (due) {
                dates.add(day.format(Bank.DATE));
            }
        }
        if (dates.size() == 0) {
            return Bank.with("message", new JsonPrimitive("В выбранный период автоплатежей нет"));
        }
        return Bank.with("dates", dates);
    }

    // ---- phone autopayments: bank.json's phoneAutoPay ("operators" by number prefix, the "form"'s limits, the user's "list")

    /** Parsed by GetPhoneServiceRequest (list): {"serviceList":[{"id","name","pfmIcon"}]}, the mobile operators. */
    static JsonElement phoneServiceList(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonArray services = new JsonArray();
        for (JsonElement operator : bank.data.getAsJsonObject("phoneAutoPay").getAsJsonArray("operators")) {
            services.add(shownOperator(operator.getAsJsonObject()));
        }
        return Bank.with("serviceList", services);
    }

    /** Parsed by GetPhoneServiceRequest (operator): {"service"}, the operator of the number ("phoneNumber"). */
    static JsonElement phoneService(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        return Bank.with("service", shownOperator(operator(bank, Bank.phone(call.param("phoneNumber")))));
    }

    static JsonObject shownOperator(JsonObject operator) {
        JsonObject shown = operator.deepCopy();
        shown.remove("prefixes");
        return shown;
    }

    /** The operator serving the number (ten digits), by its prefix. */
    static JsonObject operator(Bank bank, String phone) throws BankError {
        for (JsonElement operator : bank.data.getAsJsonObject("phoneAutoPay").getAsJsonArray("operators")) {
            for (JsonElement prefix : operator.getAsJsonObject().getAsJsonArray("prefixes")) {
                if (phone.startsWith(prefix.getAsString())) {
                    return operator.getAsJsonObject();
                }
            }
        }
        throw new BankError(Bank.SERVER_MESSAGE, "Оператор номера " + Bank.shownPhone(phone) + " не подключён к автоплатежам");
    }

    /** Parsed by GetPhoneAutoPayListRequest (PhoneAutoPayList): {"phoneAutoPayList":[PhoneAutoPay]}. */
    static JsonElement phoneAutoPayList(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonArray list = new JsonArray();
        for (JsonElement autoPay : bank.data.getAsJsonObject("phoneAutoPay").getAsJsonArray("list")) {
            JsonObject shown = autoPay.getAsJsonObject().deepCopy();
            shown.remove("from");
            shown.remove("monthlyLimitAmount");
            list.add(shown);
        }
        return Bank.with("phoneAutoPayList", list);
    }

    /** The user's phone autopayment of the id, or a BankError. */
    static JsonObject phoneAutoPay(Bank bank, String id) throws BankError {
        JsonObject autoPay = Bank.find(bank.data.getAsJsonObject("phoneAutoPay").getAsJsonArray("list"), "id", id);
        if (autoPay == null) {
            throw new BankError(Bank.SERVER_MESSAGE, "Автоплатёж не найден");
        }
        return autoPay;
    }

    /**
     * Parsed by PhoneAutoPayFormRequest (PhoneAutoPayForm): {"from","thresholdAmount","amount","monthlyLimitAmount"}
     * with the amounts' limits, for a new autopayment of the number and operator, or with the values of the user's
     * autopayment ("phoneAutoPayId").
     */
    static JsonElement phoneAutoPayForm(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject form = bank.data.getAsJsonObject("phoneAutoPay").getAsJsonObject("form").deepCopy();
        if (call.param("phoneAutoPayId") != null) {
            JsonObject autoPay = phoneAutoPay(bank, call.param("phoneAutoPayId"));
            form.add("from", autoPay.get("from"));
            for (String key : new String[] {"thresholdAmount", "amount", "monthlyLimitAmount"}) {
                form.getAsJsonObject(key).addProperty("amount", autoPay.get(key).getAsBigDecimal().toPlainString());
            }
        } else {
            newPhone(bank, call);
        }
        return form;
    }

    /** The call's "phoneNumber", checked: its operator is the call's "serviceId" and it has no autopayment yet. */
    static String newPhone(Bank bank, Call call) throws BankError {
        String phone = Bank.phone(call.param("phoneNumber"));
        JsonObject operator = operator(bank, phone);
        if (!Bank.string(operator, "id").equals(call.param("serviceId"))) {
            throw new BankError(Bank.SERVER_MESSAGE, "Номер " + Bank.shownPhone(phone) + " обслуживает " + Bank.string(operator, "name"));
        }
        checkNewPhone(bank, phone);
        return phone;
    }

    static void checkNewPhone(Bank bank, String phone) throws BankError {
        for (JsonElement autoPay : bank.data.getAsJsonObject("phoneAutoPay").getAsJsonArray("list")) {
            if (phone.equals(Bank.phone(Bank.string(autoPay.getAsJsonObject(), "phoneNumber")))) {
                throw new BankError(Bank.SERVER_MESSAGE, "Автоплатёж на номер " + Bank.shownPhone(phone) + " уже есть");
            }
        }
    }

    /**
     * Parsed by PhoneAutoPayRequest (only the result): "action" ADD (the "phoneNumber", its operator "serviceId"),
     * EDIT or DELETE ("phoneAutoPayId") of an autopayment topping up the number with "amount" from "from" when its
     * balance falls below "thresholdAmount", at most "monthlyLimitAmount" a month; the amounts checked against the form.
     */
    static JsonElement phoneAutoPay(Bank bank, Call call) throws BankError {
        JsonObject settings = bank.data.getAsJsonObject("phoneAutoPay");
        JsonArray list = settings.getAsJsonArray("list");
        String action = call.param("action");
        if ("DELETE".equals(action)) {
            list.remove(phoneAutoPay(bank, call.param("phoneAutoPayId")));
            return null;
        } else if (!"ADD".equals(action) && !"EDIT".equals(action)) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Неизвестное действие " + action);
        }
        JsonObject autoPay;
        if ("EDIT".equals(action)) {
            autoPay = phoneAutoPay(bank, call.param("phoneAutoPayId"));
        } else {
            String phone = newPhone(bank, call);
            JsonObject operator = operator(bank, phone);
            autoPay = new JsonObject();
            autoPay.addProperty("id", Bank.nextId(list, "id"));
            autoPay.addProperty("phoneNumber", "+7" + phone);
            autoPay.add("service", shownOperator(operator));
            JsonObject status = new JsonObject();
            status.addProperty("code", "successes");
            status.addProperty("name", "Действует");
            autoPay.add("status", status);
            autoPay.addProperty("canEdit", true);
            autoPay.addProperty("canDelete", true);
        }
        JsonObject payer = bank.payer(bank.paymentForm("BILLING_ITEM1", null), call.param("from"));
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (String key : new String[] {"thresholdAmount", "amount", "monthlyLimitAmount"}) {
            JsonObject limits = settings.getAsJsonObject("form").getAsJsonObject(key);
            String value = call.param(key);
            if (value == null || value.isBlank()) {
                throw new BankError(Bank.SERVER_MESSAGE, "Укажите " + Bank.string(limits, "title"));
            }
            BigDecimal amount = Bank.sum(new JsonPrimitive(value));
            if (amount.compareTo(limits.get("minAmount").getAsBigDecimal()) < 0 || amount.compareTo(limits.get("maxAmount").getAsBigDecimal()) > 0) {
                throw new BankError(Bank.SERVER_MESSAGE, "Сумма «" + Bank.string(limits, "title") + "» — от " + limits.get("minAmount")
                        + " до " + limits.get("maxAmount") + " руб.");
            }
            amounts.put(key, amount);
        }
        if (amounts.get("amount").compareTo(amounts.get("monthlyLimitAmount")) > 0) {
            throw new BankError(Bank.SERVER_MESSAGE, "Сумма пополнения больше лимита в месяц");
        }
        autoPay.addProperty("from", "AC_" + Bank.string(payer, "id"));
        for (Map.Entry<String, BigDecimal> amount : amounts.entrySet()) {
            autoPay.addProperty(amount.getKey(), amount.getValue());
        }
        if ("ADD".equals(action)) {
            list.add(autoPay);
        }
        return null;
    }

    // ---- subscriptions to tax and fine charges: bank.json's subscriptions ("services" with their forms, the
    // "charges" the state's registers hold by abonent, the user's "list")

    /**
     * Parsed by SubscriptionNotifications: {"lastUpdateTimeMsk","notificationBySMS","services":[{"serviceId",
     * "serviceCode","serviceName","subscriptions":[{"subscriptionId","abonentName","accruedAmount","abonentId",
     * "abonentTypeId"}]}]}, each subscription with the sum of the charges found for its abonent.
     */
    static JsonElement subscriptionNotifications(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        return subscriptionsAnswer(bank);
    }

    static JsonObject subscriptionsAnswer(Bank bank) {
        JsonObject settings = bank.data.getAsJsonObject("subscriptions");
        JsonObject answer = new JsonObject();
        answer.add("lastUpdateTimeMsk", settings.get("lastUpdateTimeMsk"));
        answer.add("notificationBySMS", settings.get("notificationBySMS"));
        JsonArray services = new JsonArray();
        for (JsonElement element : settings.getAsJsonArray("services")) {
            JsonObject service = element.getAsJsonObject();
            JsonObject shown = new JsonObject();
            for (String key : new String[] {"serviceId", "serviceCode", "serviceName"}) {
                shown.add(key, service.get(key));
            }
            JsonArray subscriptions = new JsonArray();
            for (JsonElement subscription : settings.getAsJsonArray("list")) {
                if (Bank.string(service, "serviceCode").equals(Bank.string(subscription.getAsJsonObject(), "serviceCode"))) {
                    JsonObject row = subscription.getAsJsonObject().deepCopy();
                    row.remove("serviceCode");
                    row.remove("fields");
                    BigDecimal accrued = BigDecimal.ZERO;
                    for (JsonElement charge : settings.getAsJsonArray("charges")) {
                        if (Bank.string(charge.getAsJsonObject(), "abonentId").equals(Bank.string(row, "abonentId"))) {
                            accrued = accrued.add(charge.getAsJsonObject().get("amount").getAsBigDecimal());
                        }
                    }
                    row.addProperty("accruedAmount", accrued);
                    subscriptions.add(row);
                }
            }
            shown.add("subscriptions", subscriptions);
            services.add(shown);
        }
        answer.add("services", services);
        return answer;
    }

    static JsonObject subscriptionService(Bank bank, String serviceCode) throws BankError {
        JsonObject service = Bank.find(bank.data.getAsJsonObject("subscriptions").getAsJsonArray("services"), "serviceCode", serviceCode);
        if (service == null) {
            throw new BankError(Bank.SERVER_MESSAGE, "Подписка на услугу " + serviceCode + " недоступна");
        }
        return service;
    }

    static JsonObject subscription(Bank bank, String serviceCode, String subscriptionId) throws BankError {
        JsonObject subscription = Bank.find(bank.data.getAsJsonObject("subscriptions").getAsJsonArray("list"), "subscriptionId", subscriptionId);
        if (subscription == null || !serviceCode.equals(Bank.string(subscription, "serviceCode"))) {
            throw new BankError(Bank.SERVER_MESSAGE, "Подписка не найдена");
        }
        return subscription;
    }

    /** Parsed by SubscriptionNotificationsFormRequest: {"fields":[..]} of the service, with the subscription's values. */
    static JsonElement subscriptionForm(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonArray fields = subscriptionService(bank, call.param("serviceCode")).getAsJsonArray("fields").deepCopy();
        if (call.param("subscriptionId") != null) {
            JsonObject values = subscription(bank, call.param("serviceCode"), call.param("subscriptionId")).getAsJsonObject("fields");
            for (JsonElement field : fields) {
                field.getAsJsonObject().add("defValue", values.get(Bank.string(field.getAsJsonObject(), "reqKey")));
            }
        }
        return Bank.with("fields", fields);
    }

    /**
     * Parsed by SetSubscriptionNotificationsRequest (SubscriptionNotifications, the new list): "action" ADD or EDIT of
     * a subscription of the service ("serviceCode") to the charges of the abonent its form's "fields" name (the first
     * field: the abonent's id), with the "abonentName" it is shown by; or DELETE ("subscriptionId").
     */
    static JsonElement setSubscription(Bank bank, Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        bank.checkBank(Bank.string(request, "bankId"));
        String serviceCode = Bank.string(request, "serviceCode");
        JsonObject service = subscriptionService(bank, serviceCode);
        JsonArray list = bank.data.getAsJsonObject("subscriptions").getAsJsonArray("list");
        String action = Bank.string(request, "action");
        if ("DELETE".equals(action)) {
            list.remove(subscription(bank, serviceCode, Bank.string(request, "subscriptionId")));
            return subscriptionsAnswer(bank);
        }
        JsonObject subscription;
        if ("EDIT".equals(action)) {
            subscription = subscription(bank, serviceCode, Bank.string(request, "subscriptionId"));
        } else if ("ADD".equals(action)) {
            subscription = new JsonObject();
            subscription.addProperty("subscriptionId", Bank.nextId(list, "subscriptionId"));
            subscription.addProperty("serviceCode", serviceCode);
        } else {
            throw new BankError(Bank.INVALID_PARAMETERS, "Неизвестное действие " + action);
        }
        String abonentName = Bank.string(request, "abonentName");
        if (abonentName == null || abonentName.isBlank()) {
            throw new BankError(Bank.SERVER_MESSAGE, "Укажите ФИО");
        }
        JsonObject given = request.has("fields") && request.get("fields").isJsonObject() ? request.getAsJsonObject("fields") : new JsonObject();
        JsonObject values = new JsonObject();
        for (JsonElement element : service.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String value = Bank.string(given, Bank.string(field, "reqKey"));
            Bank.checkField(field, value);
            if (value != null && !value.isBlank()) {
                values.addProperty(Bank.string(field, "reqKey"), value.trim().toUpperCase(Locale.ROOT));
            }
        }
        JsonObject first = service.getAsJsonArray("fields").get(0).getAsJsonObject();
        String abonentId = Bank.string(values, Bank.string(first, "reqKey"));
        for (JsonElement other : list) {
            if (other != subscription && serviceCode.equals(Bank.string(other.getAsJsonObject(), "serviceCode"))
                    && abonentId.equals(Bank.string(other.getAsJsonObject(), "abonentId"))) {
                throw new BankError(Bank.SERVER_MESSAGE, "Подписка на " + Bank.string(first, "name") + " " + abonentId + " уже есть");
            }
        }
        subscription.addProperty("abonentName", abonentName.trim());
        subscription.addProperty("abonentId", abonentId);
        subscription.add("abonentTypeId", service.get("abonentTypeId"));
        subscription.add("fields", values);
        if ("ADD".equals(action)) {
            list.add(subscription);
        }
        return subscriptionsAnswer(bank);
    }

    /** A date of the app's "dd.MM.yyyy", or null when empty. */
    static LocalDate date(String value) throws BankError {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value.trim(), Bank.DATE);
        } catch (DateTimeParseException e) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Неверная дата " + value);
        }
    }

    /** The values of a ServiceRequest's "fields" [{"reqKey","value"}] by reqKey. */
    static Map<String, String> fieldValues(JsonObject request) {
        Map<String, String> values = new HashMap<>();
        JsonElement fields = request.get("fields");
        for (JsonElement field : fields != null && fields.isJsonArray() ? fields.getAsJsonArray() : new JsonArray()) {
            values.put(Bank.string(field.getAsJsonObject(), "reqKey"), Bank.string(field.getAsJsonObject(), "value"));
        }
        return values;
    }

    /**
     * Parsed by ServiceRequest (onChangeEvent) through ErrorHandler: a field of the service's form ("lastParamName")
     * changed. For the field of the form's "changeEvent" in bank.json (the payer code), the abonent is looked up and
     * the next step of the form answered with code 8: the values given, the abonent's address, the step's fields
     * before the sum, the sum proposed as the debt. Another field changes nothing.
     */
    static JsonElement changeEvent(Bank bank, Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        JsonObject form = bank.paymentForm(Bank.string(request, "orderFormType"), Bank.string(request, "serviceId"));
        JsonObject step = form.getAsJsonObject("changeEvent");
        String changed = Bank.string(request, "lastParamName");
        if (step == null || !Bank.string(step, "reqKey").equals(changed)) {
            return null;
        }
        Map<String, String> values = fieldValues(request);
        JsonObject billingForm = form.getAsJsonObject("formParams").getAsJsonObject("billingForm").deepCopy();
        JsonObject abonent = abonent(bank, step, billingForm, values.get(changed));
        JsonArray fields = new JsonArray();
        for (JsonElement element : billingForm.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String value = values.get(Bank.string(field, "reqKey"));
            if (Bank.bool(field, "sum")) {
                for (JsonElement stepField : step.getAsJsonArray("fields")) {
                    JsonObject added = stepField.getAsJsonObject().deepCopy();
                    String reqKey = Bank.string(added, "reqKey");
                    added.addProperty("defValue", reqKey.equals(Bank.string(step, "addressKey"))
                            ? Bank.string(abonent, "address") : values.get(reqKey));
                    fields.add(added);
                }
                field.addProperty("defValue", value == null || value.isBlank() ? abonent.get("debt").getAsBigDecimal().toPlainString() : value);
            } else if (value != null) {
                field.addProperty("defValue", value);
            }
            fields.add(field);
        }
        billingForm.add("fields", fields);
        throw new BankError(NEW_SERVICE_FORM_SCREEN, null, billingForm);
    }

    /**
     * The abonent of the service with the payer code among bank.json's addresses, with its "address" as the form shows
     * it; the code checked as its field is.
     */
    static JsonObject abonent(Bank bank, JsonObject step, JsonObject billingForm, String payerCode) throws BankError {
        JsonObject field = Bank.find(billingForm.getAsJsonArray("fields"), "reqKey", Bank.string(step, "reqKey"));
        Bank.checkField(field, payerCode);
        for (JsonElement element : bank.data.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            for (JsonElement abonent : address.getAsJsonArray("abonents")) {
                if (Bank.string(abonent.getAsJsonObject(), "serviceId").equals(Bank.string(billingForm, "serviceId"))
                        && Bank.string(abonent.getAsJsonObject(), "payerCode").equals(payerCode.trim())) {
                    JsonObject found = abonent.getAsJsonObject().deepCopy();
                    found.addProperty("address", "г. " + Bank.string(address, "city") + ", " + Bank.string(address, "street")
                            + ", д. " + Bank.string(address, "house") + ", кв. " + Bank.string(address, "flat"));
                    return found;
                }
            }
        }
        throw new BankError(Bank.SERVER_MESSAGE, Bank.string(field, "name") + " " + payerCode.trim() + " не найден");
    }

    /** Before json/elfPayService: a form with a next step is paid only with the abonent found and that step's fields filled. */
    static void checkNextStep(Bank bank, Call call) throws BankError {
        JsonObject request = Bank.requestObject(call);
        JsonObject form = bank.paymentForm(Bank.string(request, "orderFormType"), Bank.string(request, "serviceId"));
        JsonObject step = form.getAsJsonObject("changeEvent");
        if (step == null) {
            return;
        }
        Map<String, String> values = fieldValues(request);
        JsonObject billingForm = form.getAsJsonObject("formParams").getAsJsonObject("billingForm");
        abonent(bank, step, billingForm, values.get(Bank.string(step, "reqKey")));
        for (JsonElement field : step.getAsJsonArray("fields")) {
            Bank.checkField(field.getAsJsonObject(), values.get(Bank.string(field.getAsJsonObject(), "reqKey")));
        }
    }
}

// Stand-in for the bank's server (not the bank's real server): the calls of the map of offices and ATMs, discounts, the rate calculator, contacts and callback, news.
package bankserver;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PlaceCalls {
    private PlaceCalls() {
    }

    static void register(Bank bank) {
        bank.publicCalls.put("json/getBankPOIDescription", call -> poiDescription(bank, call));
        bank.publicCalls.put("json/getBankDiscounts", call -> discounts(bank, call));
        bank.publicCalls.put("json/getDiscountDescription", call -> discountDescription(bank, call));
        bank.sessionCalls.put("json/callBackForm", call -> callBackForm(bank, call));
        bank.sessionCalls.put("json/callBackOrder", call -> callBackOrder(bank, call));
        bank.sessionCalls.put("json/elfExchangeRates", call -> exchangeRates(bank, call));
    }

    /**
     * The rates of an exchange between own accounts (ConversionRates: ratesFrom for an amount given in fromCurrency,
     * ratesTo for one given in toCurrency; each span's scale turns the amount given into the other), at the bank's
     * cashless rates of the day as json/transferRequest exchanges: the bank buys "from" and sells "to"; the spans
     * follow the loBoundValue steps of the given currency's rates.
     */
    static JsonElement exchangeRates(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        String from = call.param("fromCurrency");
        String to = call.param("toCurrency");
        if (from == null || to == null || from.equals(to)) {
            throw new BankError(Bank.SERVER_MESSAGE, "Выберите счета в разных валютах");
        }
        JsonObject answer = new JsonObject();
        answer.add("ratesFrom", spans(cashlessRates(bank, from), "buy", cashlessRates(bank, to).get(0).getAsJsonObject(), "sale"));
        answer.add("ratesTo", spans(cashlessRates(bank, to), "sale", cashlessRates(bank, from).get(0).getAsJsonObject(), "buy"));
        return answer;
    }

    /** One span per bound of the given currency's rates: the amount given times its rate over the other's. */
    private static JsonArray spans(JsonArray givenRates, String givenSide, JsonObject otherRate, String otherSide) {
        JsonArray spans = new JsonArray();
        for (int i = 0; i < givenRates.size(); i++) {
            JsonObject rate = givenRates.get(i).getAsJsonObject();
            BigDecimal given = roubles(rate, givenSide);
            BigDecimal other = roubles(otherRate, otherSide);
            BigDecimal scale = given.divide(other, 10, RoundingMode.HALF_UP);
            JsonObject span = new JsonObject();
            if (rate.has("loBoundValue")) {
                span.add("loValue", rate.get("loBoundValue"));
                span.addProperty("loInclude", true);
            }
            if (i + 1 < givenRates.size()) {
                span.add("hiValue", givenRates.get(i + 1).getAsJsonObject().get("loBoundValue"));
            }
            span.addProperty("scale", scale.stripTrailingZeros());
            span.addProperty("invert", scale.compareTo(BigDecimal.ONE) < 0);
            spans.add(span);
        }
        return spans;
    }

    private static BigDecimal roubles(JsonObject rate, String side) {
        return rate.has(side) ? rate.get(side).getAsBigDecimal().divide(rate.get("unit").getAsBigDecimal(), 6, RoundingMode.HALF_UP) : BigDecimal.ONE;
    }

    /** The cashless rates of the currency in the latest table of the bank's rates, by their bound (roubles: one of 1). */
    private static JsonArray cashlessRates(Bank bank, String code) throws BankError {
        JsonArray rates = new JsonArray();
        if (code.equals(TransferCalls.RUB)) {
            rates.add(new JsonObject());
            return rates;
        }
        JsonObject table = null;
        for (JsonElement element : bank.data.getAsJsonObject("courses").getAsJsonArray("tables")) {
            LocalDate date = LocalDate.parse(Bank.string(element.getAsJsonObject(), "date"), Bank.DATE);
            if (!date.isAfter(LocalDate.now()) && (table == null || date.isAfter(LocalDate.parse(Bank.string(table, "date"), Bank.DATE)))) {
                table = element.getAsJsonObject();
            }
        }
        JsonObject rate = table == null ? null : Bank.find(table.getAsJsonArray("rates"), "code", code);
        List<JsonObject> values = new ArrayList<>();
        for (JsonElement value : rate == null ? new JsonArray() : rate.getAsJsonArray("values")) {
            if (Bank.bool(value.getAsJsonObject(), "cashless")) {
                values.add(value.getAsJsonObject());
            }
        }
        if (values.isEmpty()) {
            throw new BankError(Bank.SERVER_MESSAGE, "Обмен валюты " + code + " сейчас недоступен");
        }
        values.sort(Comparator.comparing(value -> value.has("loBoundValue") ? value.get("loBoundValue").getAsBigDecimal() : BigDecimal.ZERO));
        values.forEach(rates::add);
        return rates;
    }

    /** The callback form of a day (CallBackForm): the subjects, the day's free times, the user's phone to call. */
    static JsonElement callBackForm(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject callback = bank.data.getAsJsonObject("callback");
        LocalDate day = Bank.dateParam(call, "date");
        JsonObject answer = new JsonObject();
        answer.add("settings", callback.get("themes"));
        answer.add("times", freeTimes(callback, day));
        answer.addProperty("phone", Bank.shownPhone(Bank.phone(Bank.string(bank.user, "phone"))));
        return answer;
    }

    /** A callback booked on a free time of a working day from today on, on one of the bank's subjects. */
    static JsonElement callBackOrder(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject callback = bank.data.getAsJsonObject("callback");
        String theme = call.param("theme");
        if (Bank.find(callback.getAsJsonArray("themes"), "theme", theme) == null) {
            throw new BankError(Bank.INVALID_PARAMETERS, "Выберите тему звонка");
        }
        LocalDate day = Bank.dateParam(call, "date");
        if (day == null || day.isBefore(LocalDate.now())) {
            throw new BankError(Bank.SERVER_MESSAGE, "Выберите дату звонка, начиная с сегодняшней");
        }
        String time = call.param("time");
        if (!freeTimes(callback, day).contains(new JsonPrimitive(time == null ? "" : time))) {
            throw new BankError(Bank.SERVER_MESSAGE, "В этот день банк не звонит в это время, выберите другое");
        }
        JsonObject order = new JsonObject();
        order.addProperty("theme", theme);
        order.addProperty("date", day.format(Bank.DATE));
        order.addProperty("time", time);
        order.addProperty("phone", Bank.string(bank.user, "phone"));
        callback.getAsJsonArray("orders").add(order);
        return null;
    }

    /** The times the bank calls back on the day, less those already booked. */
    private static JsonArray freeTimes(JsonObject callback, LocalDate day) {
        JsonArray times = new JsonArray();
        if (day == null) {
            return times;
        }
        for (JsonElement time : callback.getAsJsonArray("times")) {
            boolean booked = false;
            for (JsonElement order : callback.getAsJsonArray("orders")) {
                booked |= day.format(Bank.DATE).equals(Bank.string(order.getAsJsonObject(), "date"))
                        && time.getAsString().equals(Bank.string(order.getAsJsonObject(), "time"));
            }
            if (!booked) {
                times.add(time);
            }
        }
        return times;
    }

    /** The bank's discount categories and the places that give them (GetDiscounts: into DiscountsDbHelper). */
    static JsonElement discounts(Bank bank, Call call) throws BankError {
        bank.checkBank(call);
        JsonObject discounts = bank.data.getAsJsonObject("discounts");
        JsonArray places = new JsonArray();
        for (JsonElement place : discounts.getAsJsonArray("objects")) {
            JsonObject shown = place.getAsJsonObject().deepCopy();
            shown.remove("description");
            shown.remove("phones");
            places.add(shown);
        }
        JsonObject answer = new JsonObject();
        answer.add("discountCategories", discounts.get("categories"));
        answer.add("discounts", places);
        return answer;
    }

    /** A discount place's description and phones (PoiDetailFragment of the discounts' map). */
    static JsonElement discountDescription(Bank bank, Call call) throws BankError {
        JsonObject place = Bank.find(bank.data.getAsJsonObject("discounts").getAsJsonArray("objects"), "id", call.param("discountId"));
        if (place == null) {
            throw new BankError(Bank.SERVER_MESSAGE, "Скидка не найдена");
        }
        return description(place);
    }

    private static JsonObject description(JsonObject place) {
        JsonObject answer = new JsonObject();
        answer.add("description", place.get("description"));
        answer.add("phones", place.get("phones"));
        return answer;
    }

    /** An office's or ATM's description and phones (PoiDetailFragment), found by its uiid among the bank's locations. */
    static JsonElement poiDescription(Bank bank, Call call) throws BankError {
        String uiid = call.param("objectUiid");
        for (JsonElement bankLocations : bank.data.getAsJsonObject("locations").getAsJsonArray("banks")) {
            JsonObject object = Bank.find(bankLocations.getAsJsonObject().getAsJsonArray("objects"), "uiid", uiid);
            if (object != null) {
                return description(object);
            }
        }
        throw new BankError(Bank.SERVER_MESSAGE, "Точка не найдена");
    }

    /** The bank's news as an RSS 2.0 feed (RssHandler: item's title, link, description, pubDate), newest first. */
    static String rss(Bank bank) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(xml(Bank.string(bank.bankInfo, "name"))).append("</title>");
        for (JsonElement element : bank.data.getAsJsonArray("news")) {
            JsonObject news = element.getAsJsonObject();
            feed.append("<item><title>").append(xml(Bank.string(news, "title"))).append("</title>")
                    .append("<link>").append(xml(Bank.string(news, "link"))).append("</link>")
                    .append("<description>").append(xml(Bank.string(news, "description"))).append("</description>")
                    .append("<pubDate>").append(LocalDate.parse(Bank.string(news, "date"), Bank.DATE).atTime(10, 0)
                            .atZone(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.RFC_1123_DATE_TIME)).append("</pubDate></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

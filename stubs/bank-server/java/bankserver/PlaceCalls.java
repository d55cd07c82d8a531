// Stand-in for the bank's server (not the bank's real server): the calls of the map of offices and ATMs, discounts, the rate calculator, contacts and callback, news.
package bankserver;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class PlaceCalls {
    private PlaceCalls() {
    }

    static void register(Bank bank) {
        bank.publicCalls.put("json/getBankPOIDescription", call -> poiDescription(bank, call));
        bank.publicCalls.put("json/getBankDiscounts", call -> discounts(bank, call));
        bank.publicCalls.put("json/getDiscountDescription", call -> discountDescription(bank, call));
        bank.sessionCalls.put("json/callBackForm", call -> callBackForm(bank, call));
        bank.sessionCalls.put("json/callBackOrder", call -> callBackOrder(bank, call));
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

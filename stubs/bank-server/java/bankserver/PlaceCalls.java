// Stand-in for the bank's server (not the bank's real server): the calls of the map of offices and ATMs, discounts, the rate calculator, contacts and callback, news.
package bankserver;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PlaceCalls {
    private PlaceCalls() {
    }

    static void register(Bank bank) {
        bank.publicCalls.put("json/getBankPOIDescription", call -> poiDescription(bank, call));
        bank.publicCalls.put("json/getBankDiscounts", call -> discounts(bank, call));
        bank.publicCalls.put("json/getDiscountDescription", call -> discountDescription(bank, call));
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

}

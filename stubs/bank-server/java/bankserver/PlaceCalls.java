// Stand-in for the bank's server (not the bank's real server): the calls of the map of offices and ATMs, discounts, the rate calculator, contacts and callback, news.
package bankserver;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PlaceCalls {
    private PlaceCalls() {
    }

    static void register(Bank bank) {
        bank.publicCalls.put("json/getBankPOIDescription", call -> poiDescription(bank, call));
    }

    /** An office's or ATM's description and phones (PoiDetailFragment), found by its uiid among the bank's locations. */
    static JsonElement poiDescription(Bank bank, Call call) throws BankError {
        String uiid = call.param("objectUiid");
        for (JsonElement bankLocations : bank.data.getAsJsonObject("locations").getAsJsonArray("banks")) {
            JsonObject object = Bank.find(bankLocations.getAsJsonObject().getAsJsonArray("objects"), "uiid", uiid);
            if (object != null) {
                JsonObject answer = new JsonObject();
                answer.add("description", object.get("description"));
                answer.add("phones", object.get("phones"));
                return answer;
            }
        }
        throw new BankError(Bank.SERVER_MESSAGE, "Точка не найдена");
    }
}

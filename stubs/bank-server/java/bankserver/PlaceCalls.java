// Stand-in for the bank's server (not the bank's real server): the calls of the map of offices and ATMs, discounts, the rate calculator, contacts and callback, news.
package bankserver;

final class PlaceCalls {
    private PlaceCalls() {
    }

    static void register(Bank bank) {
    }
}

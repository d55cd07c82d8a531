// Stand-in for the bank's server (not the bank's real server): the calls of bonuses, bonus categories, cashback and offers.
package bankserver;

final class LoyaltyCalls {
    private LoyaltyCalls() {
    }

    static void register(Bank bank) {
    }
}

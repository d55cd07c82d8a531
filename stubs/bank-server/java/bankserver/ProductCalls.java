// Stand-in for the bank's server (not the bank's real server): the calls of the finances list's actions, accounts, cards, issuing and binding cards, wallets.
package bankserver;

final class ProductCalls {
    private ProductCalls() {
    }

    static void register(Bank bank) {
    }
}

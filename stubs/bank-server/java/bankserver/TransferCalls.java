// Stand-in for the bank's server (not the bank's real server): the calls of exchange, transfers by requisites, budget, abroad, Zolotaya Korona, card to card, fast payments, QR, 3-D Secure.
package bankserver;

final class TransferCalls {
    private TransferCalls() {
    }

    static void register(Bank bank) {
    }
}

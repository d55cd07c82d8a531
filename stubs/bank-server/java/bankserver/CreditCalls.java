// Stand-in for the bank's server (not the bank's real server): the calls of deposits closed, loans, credit and mortgage applications.
package bankserver;

final class CreditCalls {
    private CreditCalls() {
    }

    static void register(Bank bank) {
    }
}

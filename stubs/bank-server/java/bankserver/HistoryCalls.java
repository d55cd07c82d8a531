// Stand-in for the bank's server (not the bank's real server): the calls of the operations history, spending analysis and the documents' actions.
package bankserver;

final class HistoryCalls {
    private HistoryCalls() {
    }

    static void register(Bank bank) {
    }
}

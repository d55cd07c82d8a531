// Stand-in for the bank's server (not the bank's real server): the calls of service payments and their forms, search, templates, autopayments, subscriptions.
package bankserver;

final class PaymentCalls {
    private PaymentCalls() {
    }

    static void register(Bank bank) {
    }
}

// Stand-in for the bank's server (not the bank's real server): the calls of chat, push messages and devices, settings and the self-employed cabinet.
package bankserver;

final class DeviceCalls {
    private DeviceCalls() {
    }

    static void register(Bank bank) {
    }
}

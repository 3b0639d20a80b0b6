// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

/** A baud rate in bits per second. */
public final class BSerialBaudRate {
    private final int baudRate;

    private BSerialBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public static BSerialBaudRate make(int baudRate) {
        return new BSerialBaudRate(baudRate);
    }

    public int getBaudRate() {
        return baudRate;
    }
}

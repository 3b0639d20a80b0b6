// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

/** The number of stop bits, 1 or 2. */
public final class BSerialStopBits {
    private final int stopBits;

    private BSerialStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public static BSerialStopBits make(int stopBits) {
        return new BSerialStopBits(stopBits);
    }

    public int getStopBits() {
        return stopBits;
    }
}

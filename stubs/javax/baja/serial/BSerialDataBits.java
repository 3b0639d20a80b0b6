// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

/** The number of data bits, 5 to 8. */
public final class BSerialDataBits {
    private final int dataBits;

    private BSerialDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public static BSerialDataBits make(int dataBits) {
        return new BSerialDataBits(dataBits);
    }

    public int getDataBits() {
        return dataBits;
    }
}

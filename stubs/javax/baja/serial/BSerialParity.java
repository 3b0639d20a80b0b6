// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

/** Parity: 0 none, 1 odd, 2 even. */
public final class BSerialParity {
    private final int parity;

    private BSerialParity(int parity) {
        this.parity = parity;
    }

    public static BSerialParity make(int parity) {
        return new BSerialParity(parity);
    }

    public int getParity() {
        return parity;
    }
}

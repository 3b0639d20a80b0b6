// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.nre.util;

public final class ByteArrayUtil {
    private ByteArrayUtil() {
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** Copies all of {@code from} to the start of {@code to}. */
    public static void copy(byte[] from, byte[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }
}

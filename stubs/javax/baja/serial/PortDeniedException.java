// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

public class PortDeniedException extends Exception {
    public PortDeniedException(String message) {
        super(message);
    }
}

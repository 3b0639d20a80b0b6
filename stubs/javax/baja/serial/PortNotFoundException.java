// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

public class PortNotFoundException extends Exception {
    public PortNotFoundException(String message) {
        super(message);
    }
}

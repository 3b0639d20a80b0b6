// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.units;

public final class BUnit {
    private final String name;

    private BUnit(String name) {
        this.name = name;
    }

    public static BUnit getUnit(String name) {
        return new BUnit(name);
    }
}

// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.status;

public final class BStatus {
    public static final BStatus ok = new BStatus("ok");
    public static final BStatus fault = new BStatus("fault");
    public static final BStatus disabled = new BStatus("disabled");

    private final String name;

    private BStatus(String name) {
        this.name = name;
    }

    public boolean isOk() {
        return this == ok;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sys {
    private static final List<BComponent> services = new CopyOnWriteArrayList<>();

    private Sys() {
    }

    public static Type loadType(Class<?> typeClass) {
        return new Type(typeClass);
    }

    /** Host side: registers a service, as a station's service container holds it. */
    public static void addService(BComponent service) {
        services.add(service);
    }

    /** Returns the first registered service of the given type. */
    public static BComponent getService(Type type) {
        for (BComponent service : services) {
            if (type.is(service)) {
                return service;
            }
        }
        throw new IllegalStateException("No service registered for " + type);
    }
}

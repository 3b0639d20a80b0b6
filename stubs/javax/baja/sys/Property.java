// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

/** A property slot of a component class, made by {@code BComponent.newProperty}. */
public final class Property {
    private final Object defaultValue;

    Property(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    Object getDefaultValue() {
        return defaultValue;
    }
}

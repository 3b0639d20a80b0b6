// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

/** The type of a class, as {@link Sys#loadType} gives it. */
public final class Type {
    private final Class<?> typeClass;

    Type(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    boolean is(Object instance) {
        return typeClass.isInstance(instance);
    }
}

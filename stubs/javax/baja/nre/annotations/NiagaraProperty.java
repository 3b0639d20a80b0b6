// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.nre.annotations;

public @interface NiagaraProperty {
    String name();
    String type();
    String defaultValue();
    int flags() default 0;
    Facet[] facets() default {};
}

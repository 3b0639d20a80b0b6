// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Kept at run time: {@code BFrozenEnum.getTag()} reads the tags from its range. */
@Retention(RetentionPolicy.RUNTIME)
public @interface NiagaraEnum {
    Range[] range();
    String defaultValue();
}

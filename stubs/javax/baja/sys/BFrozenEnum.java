// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.nre.annotations.NiagaraEnum;

/** An enum constant whose tag is the entry at its ordinal in its class's {@code @NiagaraEnum} range. */
public abstract class BFrozenEnum {
    private static final Map<Class<?>, BEnumRange> ranges = new ConcurrentHashMap<>();
    private final int ordinal;

    protected BFrozenEnum(int ordinal) {
        this.ordinal = ordinal;
        ranges.computeIfAbsent(getClass(), c -> new BEnumRange()).add(this);
    }

    int getOrdinal() {
        return ordinal;
    }

    public String getTag() {
        return getClass().getAnnotation(NiagaraEnum.class).range()[ordinal].value();
    }

    public BEnumRange getRange() {
        return ranges.get(getClass());
    }
}

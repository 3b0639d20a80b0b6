// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The constants of one {@link BFrozenEnum} class. */
public final class BEnumRange {
    private final List<BFrozenEnum> constants = new CopyOnWriteArrayList<>();

    void add(BFrozenEnum constant) {
        constants.add(constant);
    }

    /** The callers pass false as the flag; this stand-in does not need it. */
    public BFrozenEnum get(int ordinal, boolean flag) {
        for (BFrozenEnum constant : constants) {
            if (constant.getOrdinal() == ordinal) {
                return constant;
            }
        }
        throw new IllegalArgumentException("No ordinal " + ordinal);
    }

    public BFrozenEnum get(String tag) {
        for (BFrozenEnum constant : constants) {
            if (constant.getTag().equals(tag)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("No tag " + tag);
    }
}

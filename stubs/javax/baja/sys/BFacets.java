// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named hints on a property, such as its units or limits. */
public final class BFacets {
    private final Map<String, Object> facets = new LinkedHashMap<>();

    private BFacets() {
    }

    public static BFacets make(String name, Object value) {
        BFacets made = new BFacets();
        made.facets.put(name, value);
        return made;
    }

    public static BFacets make(BFacets first, BFacets second) {
        BFacets made = new BFacets();
        made.facets.putAll(first.facets);
        made.facets.putAll(second.facets);
        return made;
    }
}

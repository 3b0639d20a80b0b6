// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each property's value, starting from the property's default. While the component runs,
 * every set calls {@link #changed} on the caller's thread.
 */
public class BComponent {
    private final Map<Property, Object> values = new ConcurrentHashMap<>();
    private volatile boolean running;

    protected static Property newProperty(int flags, Object defaultValue, BFacets facets) {
        return new Property(defaultValue);
    }

    public Object get(Property property) {
        return values.getOrDefault(property, property.getDefaultValue());
    }

    public void set(Property property, Object value, Context context) {
        values.put(property, value);
        if (running) {
            changed(property, context);
        }
    }

    public String getString(Property property) {
        return (String) get(property);
    }

    public void setString(Property property, String value, Context context) {
        set(property, value, context);
    }

    public boolean getBoolean(Property property) {
        return (Boolean) get(property);
    }

    public void setBoolean(Property property, boolean value, Context context) {
        set(property, value, context);
    }

    public int getInt(Property property) {
        return (Integer) get(property);
    }

    public void setInt(Property property, int value, Context context) {
        set(property, value, context);
    }

    public boolean isRunning() {
        return running;
    }

    /** Host side: marks the component running, then calls {@link #started}. */
    public void start() {
        running = true;
        started();
    }

    /** Host side: calls {@link #stopped}, then marks the component no longer running. */
    public void stop() {
        stopped();
        running = false;
    }

    public void started() {
    }

    public void stopped() {
    }

    public void changed(Property property, Context context) {
    }

    public void lease() {
    }
}

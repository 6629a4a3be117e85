package coldfusion.runtime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the ColdFusion server's Struct: an ordered map whose keys are strings
 * looked up without regard to case, as in CFML. A key keeps its first spelling.
 */
public class Struct extends LinkedHashMap<Object, Object> {

    // upper-cased key -> key as stored
    private final Map<String, String> spellings = new HashMap<>();

    public Struct() {
        super();
    }

    private static String fold(Object key) {
        return String.valueOf(key).toUpperCase(Locale.ROOT);
    }

    private Object storedKey(Object key) {
        String stored = spellings.get(fold(key));
        return stored != null ? stored : String.valueOf(key);
    }

    @Override
    public Object put(Object key, Object value) {
        String name = String.valueOf(key);
        String stored = spellings.putIfAbsent(fold(name), name);
        return super.put(stored != null ? stored : name, value);
    }

    @Override
    public void putAll(Map<?, ?> map) {
        map.forEach(this::put);
    }

    @Override
    public Object get(Object key) {
        return super.get(storedKey(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return spellings.containsKey(fold(key));
    }

    @Override
    public Object remove(Object key) {
        String stored = spellings.remove(fold(key));
        return stored != null ? super.remove(stored) : null;
    }

    @Override
    public void clear() {
        spellings.clear();
        super.clear();
    }
}

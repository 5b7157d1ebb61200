package org.brabevo.http.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A map whose String keys are compared without case. A key is kept in the case it was first put
 * in.
 */
public class CaselessMap<V> extends LinkedHashMap<String, V> {

    /**
     * lower-cased key to the key as first put
     */
    private final Map<String, String> keys = new HashMap<String, String>();

    private static String lower(Object key) {
        // Locale.ROOT gives the same lower case in every default locale, so "ID" and "id" always
        // meet.
        return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public V get(Object key) {
        String k = keys.get(lower(key));
        return k == null ? null : super.get(k);
    }

    @Override
    public boolean containsKey(Object key) {
        return keys.containsKey(lower(key));
    }

    @Override
    public V put(String key, V value) {
        // The first spelling wins: put("Content-Type", a) then put("content-type", b) leaves key
        // "Content-Type" with value b.
        String k = keys.putIfAbsent(lower(key), key);
        return super.put(k == null ? key : k, value);
    }

    @Override
    public V remove(Object key) {
        // Both maps must lose the key, or containsKey would still report it.
        String k = keys.remove(lower(key));
        return k == null ? null : super.remove(k);
    }

    @Override
    public void clear() {
        keys.clear();
        super.clear();
    }
}

/*
 * Groups values under keys in lists that are created on the first add for each key.
 */
package com.beldetia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map that keeps a list of values under each key.
 */
public class ListMap<K, V> {
    protected HashMap<K, List<V>> mMap = new HashMap<>();

    public void add(K key, V value) {
        List<V> list = mMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
            mMap.put(key, list);
        }
        list.add(value);
    }

    public void remove(K key, V value) {
        List<V> list = mMap.get(key);
        if (list != null) {
            // Removes only the first equal value; the key stays mapped even when its list empties,
            // so containsKey still returns true.
            list.remove(value);
        }
    }

    public boolean containsKey(K key) {
        return mMap.containsKey(key);
    }

    public List<V> get(K key) {
        // Returns the live list, or null for a key that was never added.
        return mMap.get(key);
    }
}

package util.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link LinkedEntryMap} that keeps a hash index of its nodes for fast key lookup.
 *
 * @param <K>    the key type
 * @param <V>    the value type
 */
public class LruCache<K, V> extends LinkedEntryMap<K, V> {
    /**
     * Hash index over the list nodes. Every key in the list must have an entry here, because
     * findNode reads only this map.
     */
    private HashMap<K, LinkedEntryMap.Node<K, V>> cache = new HashMap<>();

    /**
     * Inserts the specified value unless the key is already present.
     * <p>
     * If the key had a previous value it will not be overwritten.
     *
     *
     * @param key   - key with which the value is to be associated.
     * @param value - the new value.
     * @return - the key's existing value if any.
     */
    @Override
    public V put(K key, V value) {

        // Goes through the overridden findNode, so the existence check is a hash lookup.
        LinkedEntryMap.Node<K, V> entry = findNode(key);


        if (entry != null) {
            return entry.value;
        } else {
            // The new node is indexed after it is linked. From then on, remove and findNode can
            // reach it.
            LinkedEntryMap.Node<K, V> node = addNode(key, value);
            cache.put(key, node);
            return null;
        }
    }

    @Override
    public V remove(K key) {
        // The parent removal runs first because it finds the node through this index. Dropping the
        // key first would make the removal a no-op.
        V value = super.remove(key);
        cache.remove(key);
        return value;
    }

    /**
     * Returns the entry linked before the one with the specified key.
     *
     * @param key - key
     *            the key to look up.
     * @return the preceding entry, or {@code null} if the key is absent or has no predecessor.
     */
    public Map.Entry<K, V> getEntry(K key) {
        if (contains(key)) {
            // The key is present, so get never returns null here. The result is null when the key
            // is the head.
            return cache.get(key).prev;
        } else {
            return null;
        }
    }

    public boolean contains(K key) {
        return cache.containsKey(key);
    }

    @Override
    protected LinkedEntryMap.Node<K, V> findNode(K key) {
        return cache.get(key);
    }
}

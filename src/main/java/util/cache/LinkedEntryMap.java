/*
 * Keeps key-value nodes in a doubly linked list in insertion order, with lookup by linear scan
 * from the head in findNode. Each iterator factory registers the new iterator as a removal
 * listener, and remove calls every live listener before unlinking the node, so an iterator can
 * move its position off the node being removed. Forward and reverse iterators share BaseIterator
 * and differ only in which link advance and retreat follow. put never replaces an existing value,
 * and entries cannot be modified in place.
 */
package util.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map backed by a doubly linked list of entries, kept in insertion order.
 * Its iterators stay valid while entries are removed.
 *
 *
 * @param <K>    the key type
 * @param <V>    the value type
 */
public class LinkedEntryMap<K, V> implements Iterable<Map.Entry<K, V>> {
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Weak keys let an iterator the caller no longer references drop out of this map without
     * explicit unregistering.
     */
    private WeakHashMap<RemovalListener<K, V>, Boolean> listeners = new WeakHashMap<>();
    private int count = 0;

    public Iterator<Map.Entry<K, V>> reverseIterator() {
        // Starts at the current tail and stops at the head captured now.
        ReverseIterator<K, V> iterator = new ReverseIterator<>(tail, head);
        listeners.put(iterator, false);
        return iterator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap<K, V> other = (LinkedEntryMap<K, V>) o;
        // Sizes are compared first as a cheap exit; entries are then compared pairwise in order,
        // so the same entries in a different order make the maps unequal.
        if (size() != other.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> this_iterator = iterator();
        Iterator<Map.Entry<K, V>> other_iterator = other.iterator();
        while (this_iterator.hasNext() && other_iterator.hasNext()) {
            Map.Entry<K, V> this_next = this_iterator.next();
            Object other_next = other_iterator.next();
            if ((this_next == null && other_next != null) || (this_next != null && !this_next
                    .equals(other_next))) {
                return false;
            }
        }
        // True only if both iterators ran out together.
        return !(this_iterator.hasNext() || other_iterator.hasNext());
    }

    protected Node<K, V> findNode(K key) {
        Node<K, V> entry = head;
        while (entry != null) {
            // Keys must be non-null, since each stored key's equals is called.
            if (entry.key.equals(key)) {
                return entry;
            }
            entry = entry.next;
        }
        return null;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A sum of entry hashes does not depend on order, so maps that the order-sensitive equals
        // accepts also get equal hashes.
        for (Map.Entry<K, V> entry : this) {
            hash += entry.hashCode();
        }
        return hash;
    }

    public NodeIterator nodeIterator() {
        NodeIterator iterator = new NodeIterator();
        listeners.put(iterator, false);
        return iterator;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The bound is the tail at creation, so entries appended afterwards are not reached by
        // this iterator.
        ForwardIterator<K, V> iterator = new ForwardIterator<>(head, tail);
        listeners.put(iterator, false);
        return iterator;
    }

    protected Node<K, V> addNode(K key, V value) {
        Node<K, V> node = new Node<>(key, value);
        count++;
        Node<K, V> tail = this.tail;
        // Empty list: the new node becomes both head and tail.
        if (tail == null) {
            head = this.tail = node;
        } else {
            tail.next = node;
            node.prev = tail;
            this.tail = node;
        }
        return node;
    }

    public V put(K key, V value) {
        Node<K, V> entry = findNode(key);
        // An existing key keeps its old value and the new one is discarded; for example, put(a,1)
        // then put(a,2) returns 1 and a stays mapped to 1.
        if (entry != null) {
            return entry.value;
        } else {
            addNode(key, value);
            return null;
        }

    }

    public V remove(K key) {
        Node<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }

        count--;
        // Listeners run while the node is still linked, so they can follow its prev and next to
        // reposition.
        if (!listeners.isEmpty()) {
            for (RemovalListener<K, V> listener : listeners.keySet()) {
                listener.onRemove(node);
            }
        }

        Node<K, V> prev = node.prev;
        if (prev != null) {
            prev.next = node.next;
        } else {
            head = node.next;
        }
        Node<K, V> next = node.next;
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }
        // Clearing the links detaches the node; every registered iterator has already moved off
        // it.
        node.next = null;
        node.prev = null;
        return node.value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            builder.append(entry.toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the Node itself, whose setValue throws.
     */
    public Map.Entry<K, V> getHead() {
        return head;
    }

    public Map.Entry<K, V> getTail() {
        return tail;
    }

    /**
     * The count is kept by addNode and remove rather than by walking the list.
     */
    public int size() {
        return count;
    }

    interface RemovalListener<Key, Value> {
        void onRemove(Node<Key, Value> entry);
    }

    static class Node<K, V> implements Map.Entry<K, V> {
        Node<K, V> next;
        Node<K, V> prev;

        final K key;
        final V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (!(other instanceof Node)) {
                return false;
            }
            Node<K, V> node = (Node<K, V>) other;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Key and value must be non-null here and in equals.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V other) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    private class NodeIterator implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
        private boolean atStart = true;
        private Node<K, V> current;

        NodeIterator() {
        }

        /**
         * Steps back to the predecessor, so the next call to next() lands on the removed node's
         * successor once it is unlinked; with no predecessor it resets to the start, so next()
         * returns the new head.
         */
        @Override
        public void onRemove(Node<K, V> entry) {
            if (entry == current) {
                current = current.prev;
                atStart = (current == null);
            }
        }

        @Override
        public boolean hasNext() {
            if (atStart) {
                return head != null;
            }
            // Reports the end once current has no successor.
            return !(current == null || current.next == null);
        }

        @Override
        public Map.Entry<K, V> next() {
            if (atStart) {
                atStart = false;
                current = head;
            } else {
                current = (current == null) ? null : current.next;
            }
            return current;
        }
    }

    static class ForwardIterator<K, V> extends BaseIterator<K, V> {

        ForwardIterator(Node<K, V> current, Node<K, V> last) {
            super(current, last);
        }

        @Override
        Node<K, V> retreat(Node<K, V> current) {
            return current.prev;
        }

        @Override
        Node<K, V> advance(Node<K, V> current) {
            return current.next;
        }
    }

    private static class ReverseIterator<K, V> extends BaseIterator<K, V> {

        ReverseIterator(Node<K, V> current, Node<K, V> last) {
            super(current, last);
        }

        @Override
        Node<K, V> retreat(Node<K, V> current) {
            return current.next;
        }

        @Override
        Node<K, V> advance(Node<K, V> current) {
            return current.prev;
        }
    }

    /**
     * current is the node next() will return and last is the final node to visit; current becomes
     * null when iteration is over.
     */
    private static abstract class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
        Node<K, V> last;
        Node<K, V> current;

        BaseIterator(Node<K, V> current, Node<K, V> last) {
            this.last = last;
            this.current = current;
        }

        private Node<K, V> computeNext() {
            Node<K, V> current = this.current;
            Node<K, V> last = this.last;
            // Iteration stops after last has been yielded; for example, with A,B,C and last C,
            // next() returns C and current becomes null.
            if (current == last || last == null) {
                return null;
            }
            return advance(current);
        }

        abstract Node<K, V> retreat(Node<K, V> current);

        abstract Node<K, V> advance(Node<K, V> current);

        @Override
        public void onRemove(Node<K, V> entry) {
            // Removing a node that is both the current and the final one ends iteration.
            if ((last == entry) && (entry == current)) {
                current = last = null;
            } else {
                if (last == entry) {
                    // last is moved back before current is recomputed, so computeNext uses the new
                    // bound; for example, with A,B,C, current A and last C, removing C makes B the
                    // last node returned.
                    last = retreat(last);
                }
                if (current == entry) {
                    // If the current node is removed, its successor in iteration order becomes
                    // current, or null if the bound has been reached.
                    current = computeNext();
                }
            }
        }

        @Override
        public boolean hasNext() {
            return (current != null);
        }

        @Override
        public Map.Entry<K, V> next() {
            Map.Entry<K, V> n = current;
            current = computeNext();
            return n;
        }
    }
}

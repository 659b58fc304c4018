/*
 * Stand-in of the host agent's SDK: a map whose keys are compared by identity and held weakly, so
 * that an entry goes once nothing else holds its key. Not thread-safe.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entries sit under Key wrappers that keep the identity hash, so a collected key's stale wrapper
 * can still be found and removed; every operation first drains the queue of such wrappers.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<Key, V> map = new HashMap<>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

  private static class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      return this == o || o instanceof Key && get() != null && get() == ((Key) o).get();
    }
  }

  private void expunge() {
    for (Object ref; (ref = queue.poll()) != null;) {
      map.remove(ref);
    }
  }

  @Override
  public V get(Object key) {
    expunge();
    return map.get(new Key(key, null));
  }

  @Override
  public V put(K key, V value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  @Override
  public V remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  @Override
  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Set<Entry<K, V>> entrySet() {
    expunge();
    Set<Entry<K, V>> entries = new LinkedHashSet<>();
    for (Map.Entry<Key, V> e : map.entrySet()) {
      K key = (K) e.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<>(key, e.getValue()));
      }
    }
    return entries;
  }
}

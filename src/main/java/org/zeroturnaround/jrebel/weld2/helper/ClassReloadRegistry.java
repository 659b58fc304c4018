/*
 * Hears every class reload the host reports, counts the reloads of each class and passes each one
 * to the listeners registered for that class or one of its supertypes.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ClassReloadRegistry implements ClassEventListener {

  private static final ClassReloadRegistry INSTANCE = new ClassReloadRegistry();

  private final Map<Class<?>, Integer> reloadCounts = Collections.synchronizedMap(new WeakHashMap<>());
  private final List<Map.Entry<Class<?>, ClassEventListener>> listeners = new CopyOnWriteArrayList<>();

  private ClassReloadRegistry() {
    ReloaderFactory.getInstance().addClassReloadListener(this);
  }

  public static ClassReloadRegistry getInstance() {
    return INSTANCE;
  }

  /** The listener hears reloads of the class and of its subtypes. */
  public void addHierarchyReloadListener(Class<?> type, ClassEventListener listener) {
    listeners.add(new SimpleEntry<>(type, listener));
  }

  /** How many times the host reported the class as reloaded. */
  public int getReloadCount(Class<?> klass) {
    return reloadCounts.getOrDefault(klass, 0);
  }

  @Override
  public void onClassEvent(Class<?> klass) {
    reloadCounts.merge(klass, 1, Integer::sum);
    for (Map.Entry<Class<?>, ClassEventListener> entry : listeners) {
      if (entry.getKey().isAssignableFrom(klass)) {
        entry.getValue().onClassEvent(klass);
      }
    }
  }
}

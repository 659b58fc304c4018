/*
 * Stand-in of the host agent's SDK: the reloader. A class is reloadable when it was loaded from a
 * directory rather than a jar; reportReloaded is the host's part, telling listeners that it reloaded
 * a class.
 */
package org.zeroturnaround.javarebel;

import java.security.CodeSource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReloaderFactory {

  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public boolean isReloadableClass(Class<?> klass) {
    CodeSource source = klass.getProtectionDomain().getCodeSource();
    return source != null && source.getLocation() != null && source.getLocation().getPath().endsWith("/");
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void reportReloaded(Class<?> klass) {
    LoggerFactory.getLogger("Host").info("Reloaded {}", klass.getName());
    for (ClassEventListener listener : listeners) {
      listener.onClassEvent(klass);
    }
  }
}

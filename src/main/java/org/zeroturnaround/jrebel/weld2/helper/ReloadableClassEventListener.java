/*
 * On a reload, marks a JrReloadable dirty and reloads it. Register its weak form, which holds this
 * listener weakly: the owner of the reloadable keeps the listener, the registry keeps nothing alive.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.ref.WeakReference;

import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.javarebel.ClassEventListener;

public class ReloadableClassEventListener implements ClassEventListener {

  private final JrReloadable reloadable;

  public final ClassEventListener weak;

  public ReloadableClassEventListener(JrReloadable reloadable) {
    this.reloadable = reloadable;
    WeakReference<ClassEventListener> ref = new WeakReference<>(this);
    this.weak = klass -> {
      ClassEventListener listener = ref.get();
      if (listener != null) {
        listener.onClassEvent(klass);
      }
    };
  }

  @Override
  public void onClassEvent(Class<?> klass) {
    reloadable.jrMarkDirty();
    reloadable.jrReload();
  }
}

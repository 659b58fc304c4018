/*
 * The example: boots Weld SE under the host stand-in with the plug-in, then plays the host's part
 * once, reporting a bean class as reloaded, and prints what the patched Weld code does.
 */
package org.zeroturnaround.jrebel.weld2.example;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class Example {

  public static void main(String[] args) {
    System.setProperty("host.trace", "true");
    try (WeldContainer container = new Weld().disableDiscovery().addBeanClasses(Greeting.class, FieldBean.class).initialize()) {
      System.out.println("Patched: " + IntegrationFactory.getInstance().getPatched().keySet());
      System.out.println("Failed: " + IntegrationFactory.getInstance().getFailures().keySet());
      FieldBean bean = container.select(FieldBean.class).get();
      System.out.println("Injected: " + bean.greeting.text());
      ReloaderFactory.getInstance().reportReloaded(FieldBean.class);
      System.out.println("After reload: " + container.select(FieldBean.class).get().greeting.text());
    }
  }
}

/*
 * Stand-in of the host class-reloading agent, not a rebuild of it: started with -javaagent, it
 * starts every Plugin found by ServiceLoader and applies the registered processors as their target
 * classes load.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ServiceLoader;

public class HostAgent {

  public static void premain(String args, Instrumentation inst) {
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        return name == null ? null : IntegrationFactory.getInstance().process(loader, name.replace('/', '.'), bytes);
      }
    });
    for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
      plugin.preinit();
    }
  }
}

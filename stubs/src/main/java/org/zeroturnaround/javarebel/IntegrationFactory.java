/*
 * Stand-in of the host agent's SDK: the registry of class bytecode processors by target class.
 * The host runs a class's processor on its bytes when it loads, and keeps what happened.
 */
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IntegrationFactory {

  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  private final Map<String, CacheAwareJavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<>();
  private final Map<String, Throwable> failures = new ConcurrentHashMap<>();
  private final Map<String, Boolean> patched = new ConcurrentHashMap<>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(String className, CacheAwareJavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }

  public Map<String, CacheAwareJavassistClassBytecodeProcessor> getProcessors() {
    return processors;
  }

  /** Names of the classes that loaded patched. */
  public Map<String, Boolean> getPatched() {
    return patched;
  }

  /** What each failed processor threw, by class name. */
  public Map<String, Throwable> getFailures() {
    return failures;
  }

  byte[] process(ClassLoader loader, String className, byte[] bytes) {
    CacheAwareJavassistClassBytecodeProcessor processor = processors.get(className);
    if (processor == null) {
      return null;
    }
    try {
      byte[] result = processor.process(loader, className, bytes);
      patched.put(className, true);
      return result;
    } catch (Throwable e) {
      failures.put(className, e);
      LoggerFactory.getLogger("Host").warn("Processor failed on " + className, e);
      return null;
    }
  }
}

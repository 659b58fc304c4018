/*
 * Stand-in of the host agent's SDK: a class bytecode processor that edits a class with Javassist.
 * The host hands it the class's bytes; it runs process on a pool over the class's loader and gives
 * back the new bytes, reusing them for the same input bytes and the same caching policy.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

public abstract class CacheAwareJavassistClassBytecodeProcessor {

  private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytes) throws Exception {
    ClassPool cp = new ClassPool(true);
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    String key = className + "/" + Arrays.hashCode(bytes) + "/" + getCachingPolicy(cp, cl).key;
    byte[] cached = cache.get(key);
    if (cached != null) {
      return cached;
    }
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
    process(cp, cl, ctClass);
    byte[] result = ctClass.toBytecode();
    cache.put(key, result);
    return result;
  }

  public static class CachingPolicy {

    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** A policy whose output differs only by the given flags. */
    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }
  }
}

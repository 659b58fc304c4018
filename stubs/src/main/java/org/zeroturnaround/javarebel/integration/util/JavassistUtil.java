/*
 * Stand-in of the host agent's SDK: Javassist helpers.
 */
package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.Descriptor;
import javassist.bytecode.LocalVariableAttribute;

/**
 * Javassist helpers: clear a field's final flag, check by name alone whether a pooled class
 * declares a method, and add a local-variable entry naming a parameter over the whole method body.
 */
public class JavassistUtil {

  public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField field = ctClass.getDeclaredField(fieldName);
    field.setModifiers(Modifier.clear(field.getModifiers(), Modifier.FINAL));
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName) {
    CtClass ctClass = cp.getOrNull(className);
    if (ctClass != null) {
      for (CtMethod method : ctClass.getDeclaredMethods()) {
        if (method.getName().equals(methodName)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Names the index-th parameter (counted from 1) in the local variable table, so that source
   * compiled into the method later can refer to it by that name.
   */
  public static void addLocalForParameter(CtBehavior method, int index, String name) throws NotFoundException {
    CtClass[] types = method.getParameterTypes();
    int slot = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
    for (int i = 0; i < index - 1; i++) {
      slot += types[i] == CtClass.longType || types[i] == CtClass.doubleType ? 2 : 1;
    }
    CodeAttribute code = method.getMethodInfo().getCodeAttribute();
    LocalVariableAttribute locals = (LocalVariableAttribute) code.getAttribute(LocalVariableAttribute.tag);
    if (locals == null) {
      locals = new LocalVariableAttribute(code.getConstPool());
      code.getAttributes().add(locals);
    }
    locals.addEntry(0, code.getCodeLength(), code.getConstPool().addUtf8Info(name),
        code.getConstPool().addUtf8Info(Descriptor.of(types[index - 1])), slot);
  }
}

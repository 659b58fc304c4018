/*
 * Declares accessors for a class loader, a bean type and a set of additional interfaces.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Set;

public interface JrProxyFactory {

    ClassLoader getClassloader();

    Class<?> getBeanType();

    Set<Class<?>> getAdditionalInterfaces();
}

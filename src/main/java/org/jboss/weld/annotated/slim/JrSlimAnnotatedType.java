/*
 * Implemented by Weld's backed annotated type (BackedAnnotatedTypeCBP): knows whether its Java class
 * was reloaded after it was built.
 */
package org.jboss.weld.annotated.slim;

public interface JrSlimAnnotatedType {

  boolean hasChanged();
}

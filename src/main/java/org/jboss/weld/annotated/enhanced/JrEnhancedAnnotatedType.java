/*
 * Implemented by Weld's enhanced annotated type (EnhancedAnnotatedTypeCBP): knows whether its Java
 * class was reloaded after it was built, and gives the type that now stands for the class.
 */
package org.jboss.weld.annotated.enhanced;

public interface JrEnhancedAnnotatedType {

  boolean hasChanged();

  EnhancedAnnotatedType getLatest();
}

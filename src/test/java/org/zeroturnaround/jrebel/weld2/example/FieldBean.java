/*
 * Bean whose Greeting is injected into a package-private field.
 */
package org.zeroturnaround.jrebel.weld2.example;

import javax.inject.Inject;

public class FieldBean {

  @Inject
  Greeting greeting;
}

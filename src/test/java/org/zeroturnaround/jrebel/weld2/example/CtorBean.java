/*
 * Bean whose Greeting comes only through its @Inject constructor.
 */
package org.zeroturnaround.jrebel.weld2.example;

import javax.inject.Inject;

public class CtorBean {

  final Greeting greeting;

  @Inject
  public CtorBean(Greeting greeting) {
    this.greeting = greeting;
  }
}

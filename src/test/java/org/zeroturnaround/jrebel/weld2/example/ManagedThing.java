package org.zeroturnaround.jrebel.weld2.example;

import javax.inject.Inject;

/** What the WebLogic host makes a managed instance of, as it does for a servlet. */
public class ManagedThing {

  public int inits;

  @Inject
  void init(Greeting greeting) {
    inits++;
  }
}

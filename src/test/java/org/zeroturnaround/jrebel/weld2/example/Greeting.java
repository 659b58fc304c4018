/*
 * Plain bean with no dependencies, injected into the other example beans.
 */
package org.zeroturnaround.jrebel.weld2.example;

public class Greeting {

  public String text() {
    return "hello";
  }
}

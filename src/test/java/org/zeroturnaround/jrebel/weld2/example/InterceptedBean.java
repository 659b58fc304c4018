/*
 * Bean intercepted by CountingInterceptor through @Counted, holding an int state.
 */
package org.zeroturnaround.jrebel.weld2.example;

@Counted
public class InterceptedBean {

  int state;

  public int state() {
    return state;
  }
}

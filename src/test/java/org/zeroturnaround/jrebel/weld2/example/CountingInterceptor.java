/*
 * Interceptor bound by @Counted that adds one to the static calls counter on each intercepted
 * call, then proceeds.
 */
package org.zeroturnaround.jrebel.weld2.example;

import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

@Counted
@Interceptor
public class CountingInterceptor {

  public static int calls;

  @AroundInvoke
  public Object count(InvocationContext context) throws Exception {
    calls++;
    return context.proceed();
  }
}

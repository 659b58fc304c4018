/*
 * Implemented by Weld's client proxy provider (ClientProxyProviderCBP): drops a bean's cached client
 * proxies so that the next lookup builds a new one.
 */
package org.jboss.weld.bean.proxy;

public interface JrClientProxyProvider {

  void jrReload(Object bean);
}

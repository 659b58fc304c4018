/*
 * Application-scoped MicroProfile REST client interface; its bean is looked up with the
 * @RestClient qualifier.
 */
package org.zeroturnaround.jrebel.weld2.example;

import javax.enterprise.context.ApplicationScoped;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;

@RegisterRestClient
@ApplicationScoped
@Path("/greeting")
public interface GreetingClient {

  @GET
  String greet();
}

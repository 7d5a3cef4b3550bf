/*
 * Checks RemoteDynamicRouter.slip in a bare Camel context: a message with COMPONENT_NAME "d.c.x"
 * reaches direct:d.c.x, and one without the header reaches nothing.
 */
package com.galletro.mf.runtime.activemq;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;

public class RemoteDynamicRouterTest {
	@Test
	public void routesOnceToNamedComponentAndNowhereWithoutHeader() throws Exception {
		CamelContext context = new DefaultCamelContext();
		context.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				from("direct:in").bean(new RemoteDynamicRouter(), "slip");
				from("direct:d.c.x").to("mock:x");
			}
		});
		context.start();
		try {
			MockEndpoint x = context.getEndpoint("mock:x", MockEndpoint.class);
			// Expecting exactly the body "routed" fails both if the header-less message arrives
			// and if the routed one arrives twice.
			x.expectedBodiesReceived("routed");
			ProducerTemplate producer = context.createProducerTemplate();
			producer.sendBodyAndHeader("direct:in", "routed", "COMPONENT_NAME", "d.c.x");
			producer.sendBody("direct:in", "unrouted");
			x.assertIsSatisfied();
		} finally {
			context.stop();
		}
	}
}

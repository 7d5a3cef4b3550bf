package com.galletro.mf.runtime.activemq;

import com.galletro.mf.IComponentName;
import com.galletro.mf.common.ComponentName;

import java.util.Map;

import org.apache.camel.DynamicRouter;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.Properties;

/**
 * Dynamic router between a remote monitored instance and management
 * component
 */
public class RemoteDynamicRouter {

	/**
	 * Camel calls this repeatedly until it returns null; the "invoked" exchange property limits
	 * each exchange to one hop.
	 */
	@DynamicRouter
	public String slip(@Header("COMPONENT_NAME") String targetComponentName, Exchange exchange, @Properties Map<String,Object> properties) {
		// A missing COMPONENT_NAME header stops routing at once.
		if (targetComponentName == null) {
			return null;
		}
		// If the invoked property contains a value and is true return null and do not
		// route any message
		// On the first call, set the invoked property and return the direct endpoint
		// URI of the target component
		Boolean invoked = (Boolean)properties.get("invoked");
		if (invoked == null || invoked == false) {
			properties.put("invoked", true);
			IComponentName target = ComponentName.fromString(targetComponentName);
			final StringBuilder builder = new StringBuilder();
			// Domain dom, container cont and component jms give "direct:dom.cont.jms".
			builder.append("direct:").append(target.getDomainName()).append(".")
				   .append(target.getContainerName()).append(".").append(target.getComponentName());
			return builder.toString();
		} else {
			return null;
		} 
	}
}

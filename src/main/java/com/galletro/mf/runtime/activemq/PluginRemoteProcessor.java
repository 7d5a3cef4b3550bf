/*
 * Camel processor that applies a BeanInvocation carried in the message body to the wrapped plugin
 * remote, so the invoked method runs on that object with the exchange. Any other body is rejected
 * with an exception.
 */
package com.galletro.mf.runtime.activemq;

import com.galletro.common.log.ProLog;
import com.galletro.mf.remote.IPluginRemote;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.component.bean.BeanInvocation;

/**
 * ActiveMQ remote actions processor
 * @see org.apache.camel.component.bean.BeanInvocation
 */
public class PluginRemoteProcessor implements Processor {

	/**
	 * Remote plug-in instance
	 */
	private final IPluginRemote remote;
	
	public PluginRemoteProcessor(IPluginRemote remote) {
		this.remote = remote;
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		ProLog.logd("ActiveMQS", 5, "Processing " + exchange + " for " + remote);
		final Object obj = exchange.getIn().getBody();
		// A null body also fails the instanceof test and is rejected.
		if (obj instanceof BeanInvocation) {
			BeanInvocation invocation = (BeanInvocation) obj;
			ProLog.logd("ActiveMQS", 5, "Invoking " + invocation);
			// Failures are logged and rethrown so Camel's error handling still sees them.
			try {
				invocation.invoke(remote, exchange);
			} catch(Exception ex) {
				ProLog.logX(ex, "Caught exception in while processing " + exchange);
				throw ex;
			}
		} else {
			ProLog.logd("ActiveMQS", 5, "Exchange rejected " + exchange);
			throw new Exception ("Expected Exchange body as BeanInvocation, received" + obj);
		}
	}

}

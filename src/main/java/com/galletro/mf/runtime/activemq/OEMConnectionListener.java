/*
 * Camel bean handler that logs the start and stop of remote monitoring connections from ActiveMQ
 * advisory messages. Only messages whose data structure is a BrokerInfo are handled. The message's
 * started property picks the started or stopped header, followed by the broker URL, broker ID and
 * remote address, each logged only when non-empty.
 */
package com.galletro.mf.runtime.activemq;

import com.galletro.common.log.ProLog;

import java.io.IOException;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.command.DataStructure;
import org.apache.camel.Body;
import org.apache.camel.Handler;

/** 
 * Class to listen for connection messages. 
 */
public class OEMConnectionListener {
	public static final String ROUTE_ID = "ConnectionListenerRoute";
	/**
	 * With mapJmsMessage=false Camel passes the JMS message through unmapped, so onMessage
	 * receives the ActiveMQMessage and can read its data structure and properties.
	 */
	public static final String JMS_ADVISORY_BRIDGE_TOPIC_ID = "jms:topic:ActiveMQ.Advisory.NetworkBridge?mapJmsMessage=false";
	public static final String JMS_ADVISORY_CONNECTION_TOPIC_ID = "jms:topic:ActiveMQ.Advisory.Connection?mapJmsMessage=false";

    @Handler
    public void onMessage(@Body ActiveMQMessage message) {
		DataStructure body = message.getDataStructure();
		if (body instanceof BrokerInfo) {
			BrokerInfo brokerInfo = (BrokerInfo)body;
			Boolean started = false;
			String remoteIp = null;
			// A missing broker ID yields null instead of a dereference failure, and its log line
			// is then skipped.
			String brokerId = (brokerInfo.getBrokerId() == null ? null : brokerInfo.getBrokerId().getValue());
			String brokerUrl = brokerInfo.getBrokerURL();
			// If reading a property throws IOException, remoteIp stays null and its address line
			// is not logged.
			try {
				remoteIp = (String) message.getProperty("remoteIp");
			} catch (IOException e) {
			}
			try {
				started = (Boolean) message.getProperty("started");
			} catch (IOException e) {
			}
			
		
			if(started) {
				ProLog.logd("ActiveMQS", 2, "Remote monitoring connection started.");
				if(brokerUrl != null && brokerUrl.length() > 0) { ProLog.logd("ActiveMQS", 2, "   Broker URL: %s", new Object[]{brokerUrl}); }
				if(brokerId != null && brokerId.length() > 0) { ProLog.logd("ActiveMQS", 2, "   Broker ID: %s", new Object[]{brokerId}); }
				if(remoteIp != null && remoteIp.length() > 0) { ProLog.logd("ActiveMQS", 2, "   Address: %s", new Object[]{remoteIp}); }
			} else {			    	
				ProLog.logd("ActiveMQS", 2, "Remote monitoring connection stopped.");
				if(brokerUrl != null && brokerUrl.length() > 0) { ProLog.logd("ActiveMQS", 2, "   Broker URL: %s", new Object[]{brokerUrl}); }
				if(brokerId != null && brokerId.length() > 0) { ProLog.logd("ActiveMQS", 2, "   Broker ID: %s", new Object[]{brokerId}); }
				if(remoteIp != null && remoteIp.length() > 0) { ProLog.logd("ActiveMQS", 2, "   Address: %s", new Object[]{remoteIp}); }
			}
		}
    }
    
}

/*
 * Runtime plugin that owns the AMQBroker: init builds the property manager and broker, run starts
 * the broker's services, and shutdown disposes of it. Most broker-facing methods delegate straight
 * to amqBroker, so they need init to have succeeded and shutdown not to have run yet. The last
 * initialized instance is kept in a static field, so other classes such as the authentication
 * realm reach the admin server through get(). The component name and remote facade are created
 * lazily on first request and then reused.
 */
package com.galletro.mf.runtime.activemq;

import com.galletro.chimera.adminserver.AdminServerSecurityException;
import com.galletro.chimera.adminserver.IAdminLicenseCheck;
import com.galletro.chimera.adminserver.IAdministrationServer;
import com.galletro.chimera.adminserver.ServerPluginInfo;
import com.galletro.common.log.ProLog;
import com.galletro.common.networkevents.EventBroker;
import com.galletro.common.property.IPropertyProvider;
import com.galletro.common.property.PropertyManager;
import com.galletro.mf.IComponentName;
import com.galletro.mf.IContainerName;
import com.galletro.mf.IManagedPlugin;
import com.galletro.mf.IPluginLifecycleAdapter;
import com.galletro.mf.PluginLifecycleAdapter;
import com.galletro.mf.common.ComponentName;
import com.galletro.mf.remote.IActiveMQStatistics;
import com.galletro.mf.remote.IPluginRemote;
import com.galletro.mf.remote.impl.ActiveMQManagementRemote;
import com.galletro.mf.runtime.ManagementPlugin;

import java.rmi.Remote;
import java.util.Map;
import java.util.Vector;

/**
 * ActiveMQ management plugin.
 * 
 *
 */

public class ActiveMQManagementPlugin implements IManagedPlugin, IPropertyProvider, IAdminLicenseCheck, IActiveMQStatistics, Runnable {	
	public static final String JMS_COMPONENT_NAME 	= "jms";
	public static final String PLUGIN_ID 			= "ActiveMQS";
	public static final String JMX_DOMAIN_NAME 		= "org.apache.activemq";
	/**
	 * True once the property manager and the AMQ broker are initialized
	 */
	private boolean initialized;
	
	private IAdministrationServer adminServer;	
	private static ActiveMQManagementPlugin instance = null;
	private PropertyManager properties;
	// Consolidated AMQ broker info
	private AMQBroker amqBroker;
	private ComponentName componentName;
	private ActiveMQManagementRemote pluginRemote;
	
	private PluginLifecycleAdapter lifecycleAdapter = new PluginLifecycleAdapter(this);
	 
	@Override
	public boolean init(ServerPluginInfo info, IAdministrationServer server) {
		// The static instance is set before anything can fail, so get() returns this plugin even
		// when initialization throws.
		instance = this;
		adminServer = server;
		// Any Throwable from the property manager or broker setup is logged, and shutdown disposes
		// of a partly built broker. initialized stays false and init reports failure.
		try {
			properties = new PropertyManager((EventBroker) server.getEventBroker());
			amqBroker = new AMQBroker(adminServer);
			amqBroker.init();
			initialized = true;
		} catch(Throwable th) {
			ProLog.logX(th, "Error initializing OpenEdge Management remote monitoring framework.");
			this.shutdown();
		}
		return initialized;
	}
	
	public void setupNetworkBroker(IContainerName monitoredContainerName, String uri, String user, String password) throws Exception {
		amqBroker.setupNetworkBroker(monitoredContainerName, uri, user, password);
	}
	
	public boolean deleteRoutes(IContainerName monitoredContainer) {		
		return amqBroker.deleteRoutes(monitoredContainer);
	}
	
	public boolean deleteNetworkConnection(IContainerName monitoredContainer, String user, String password) {
		return amqBroker.deleteNetworkConnection(monitoredContainer, user, password);
	}
	
	/**
	 * A second call does nothing, because amqBroker is nulled after disposal.
	 */
	public void shutdown() {
		if(amqBroker != null) {
			amqBroker.dispose();
			amqBroker = null;
		}
	}
	
	@Override
	public Remote getRemoteObject(String serviceId, String clsName) {
		// This plugin provides no remote objects.
		return null;
	}
	
	@Override
	public PropertyManager getPlugInPropertyManager() {
		return properties;
	}
	
	
	public static ActiveMQManagementPlugin get() {
		return instance;
	}
	
	public IAdministrationServer getAdminServer() {
		return adminServer;
	}

	@Override
	public String getPluginId() {
		return PLUGIN_ID;
	}

	@Override
	public boolean adminLicenseCheck(String cAdminROLE, Vector vGroupList) {
		return true;
	}
	
	public AMQBroker getAMQBroker() {
		return this.amqBroker;
	}
	
	public IContainerName probeRemoteContainer(String brokerUri, String user, String password) throws Exception, AdminServerSecurityException {
		return amqBroker.probeRemoteContainer(brokerUri, user, password);
	}
	
	public String getBrokerName() {
		return amqBroker.getBrokerName();
	}
	
	public String getBrokerJmxDomainName() {
		return JMX_DOMAIN_NAME;
	}	

	@Override
	public IPluginLifecycleAdapter getLifecycleAdapter() {
		return lifecycleAdapter;
	}

	@Override
	public IComponentName getComponentName() {
		// Built once from the ManagementPlugin's domain and container names plus PLUGIN_ID, then
		// cached, so later changes in ManagementPlugin are not picked up.
		if (componentName == null) {
			componentName = new ComponentName(
					ManagementPlugin.get().getDomainName(),
					ManagementPlugin.get().getContainerName(), 
					getPluginId());
		}
		return componentName;
	}

	@Override
	public IPluginRemote getPluginRemote() {
		// The remote facade is created and set up only on the first call; later calls return the
		// same object.
		if (pluginRemote == null)  {
			pluginRemote = new ActiveMQManagementRemote(this);
			pluginRemote.setup();
		}
		return pluginRemote;
	}
	
	public Map<String, String> getBrokerStatistics() {
		return amqBroker.getBrokerStatistics();
	}

	@Override
	public void run() {
		// run expects init to have created the broker; if init failed or shutdown already ran, it
		// does nothing. A startup exception is logged rather than propagated to the running
		// thread.
		if(amqBroker != null) {
			try {				
				amqBroker.startServices();
			} catch (Exception e) {
				ProLog.logX(e, "Failed to start activemq broker.");
			}
		}
	} 
	
}

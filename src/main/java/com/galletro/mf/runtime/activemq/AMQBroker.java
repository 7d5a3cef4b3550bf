/*
 * Embeds an ActiveMQ broker for the local admin container and runs a Camel context on top of it,
 * so that managed plugins can be called remotely over JMS. init must run its setup steps in a
 * fixed order: broker, Shiro policy, transport connector, Camel and JMS components, event routes,
 * then plugin routes. startServices starts the broker before the Camel side, because the VM
 * connection factory will not create a broker of its own. Requests arrive on a queue named after
 * the domain and container, are authenticated from an encrypted token header, and are dispatched
 * through the remotes map by a component-name header. Local notifications are republished to a
 * topic, network connectors and discovery link peers, and dispose tears everything down in roughly
 * reverse order.
 */
package com.galletro.mf.runtime.activemq;

import com.galletro.chimera.adminserver.AdminServerSecurityException;
import com.galletro.chimera.adminserver.AdminServerType;
import com.galletro.chimera.adminserver.FathomInitParams;
import com.galletro.chimera.adminserver.IAdminServerConst;
import com.galletro.chimera.adminserver.IAdministrationServer;
import com.galletro.chimera.adminserver.IServerPlugin;
import com.galletro.chimera.adminserver.ServerPluginInfo;
import com.galletro.common.log.ProLog;
import com.galletro.common.networkevents.IEventBroker;
import com.galletro.common.networkevents.IEventInterestObject;
import com.galletro.common.networkevents.IEventListener;
import com.galletro.common.networkevents.IEventObject;
import com.galletro.common.networkevents.IEventStream;
import com.galletro.common.networkevents.ILocalNotificationEvent;
import com.galletro.common.networkevents.INotificationEvent;
import com.galletro.mf.EPluginOnline;
import com.galletro.mf.IComponentName;
import com.galletro.mf.IContainerName;
import com.galletro.mf.IDispose;
import com.galletro.mf.IManagedPlugin;
import com.galletro.mf.common.AMQTimedOutException;
import com.galletro.mf.common.ComponentName;
import com.galletro.mf.common.ContainerName;
import com.galletro.mf.remote.IPluginRemote;
import com.galletro.mf.remote.ISystemRemote;
import com.galletro.mf.remote.discovery.AMQDiscoveryAgent;
import com.galletro.mf.remote.impl.RemoteEvent;
import com.galletro.mf.runtime.ManagementPlugin;
import com.galletro.mf.runtime.ManagementProperties;

import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.jmx.BrokerView;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.plugin.StatisticsBrokerPlugin;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.activemq.transport.TransportFactorySupport;
import org.apache.activemq.transport.TransportServer;
import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ExchangeTimedOutException;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.ThreadPoolRejectedPolicy;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.bean.ProxyHelper;
import org.apache.camel.component.shiro.security.ShiroSecurityPolicy;
import org.apache.camel.component.shiro.security.ShiroSecurityToken;
import org.apache.camel.component.shiro.security.ShiroSecurityTokenInjector;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultThreadPoolFactory;
import org.apache.camel.spi.ExecutorServiceManager;
import org.apache.camel.spi.ThreadPoolProfile;
import org.apache.camel.util.jndi.JndiContext;
import org.apache.shiro.ShiroException;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.util.ByteSource;

public class AMQBroker {
    /**
     * Milliseconds that stopAndRemoveRoute waits for a route to stop when the
     * fathom.camel.routestoptimeout property gives no value.
     */
    public static final long DEFAULT_ROUTE_STOP_TIMEOUT = 30000;

    /**
     * Read once at class load and set on the JMS component as its default request/reply timeout.
     */
    private static final int REQUEST_TIMEOUT = FathomInitParams.getRequestTimeout();
    /**
     * Fallback broker user when psc.activemq.user is not set.
     */
    private static final String BROKER_USER = "fathom";
    /**
     * Fallback broker password when psc.activemq.password is not set.
     */
    private static final String BROKER_PASSWORD = "BROKER_PASSWORD_PLACEHOLDER";

    // The broker instance
    private BrokerService broker;

    // The transport connector for this broker instance
    private TransportConnector defaultTransportConnector;

    // The default camel context
    private DefaultCamelContext camelContext;

    // The AMQ jms component
    private ActiveMQComponent mqComponent;
    /**
     * Registered remotes in registration order; dispose walks this list to dispose those that
     * implement IDispose.
     */
    private final List<IPluginRemote> remoteList;

    // Interest in all notificatoin events, used to convert and bridge local notifications onto the AMQ queue /
    // topic
    private IEventInterestObject allEventsInterest;

    // Interest in when late blooming plugins come online
    private IEventInterestObject pluginStateInterest;
    /**
     * Registered remotes keyed by component name. lookupRemote reads it to resolve COMPONENT_NAME
     * headers and to skip duplicate registrations, and dispose uses its keys as the route ids to
     * stop.
     */
    private Map<IComponentName, IPluginRemote> remotes = Collections.synchronizedMap(new HashMap<IComponentName, IPluginRemote>());
    /**
     * Registry of the Camel context; each registered remote is bound here under its simple
     * component name.
     */
    private JndiContext jndiContext;
    private IAdministrationServer adminServer;
    private AMQDiscoveryAgent discoveryAgent;
    /**
     * Random per-instance identifier handed to the discovery agent along with the broker name and
     * URI.
     */
    private UUID uuid = UUID.randomUUID();
    /**
     * Pool around the VM connection factory; started in startComponents and stopped in dispose.
     */
    private PooledConnectionFactory connectionFactory;
    /**
     * Built in setupSecurityPolicy and applied to the request route in setupEventListener, so it
     * must exist before that route is added.
     */
    private ShiroSecurityPolicy shiroSecurityPolicy;
    /**
     * Resolved in the constructor and used as the embedded broker's only user, for the VM
     * connection factory, on network connectors and when probing remote brokers.
     */
    private String brokerUser;
    private String brokerPassword;
    /**
     * Single event stream shared by both event interests; closed in dispose.
     */
    private IEventStream amqEventStream;
    /**
     * Milliseconds; replaced in the constructor when the system property supplies a value.
     */
    private long routeStopTimeout = DEFAULT_ROUTE_STOP_TIMEOUT;

    public AMQBroker(IAdministrationServer adminServer) {
        this.adminServer = adminServer;
        remoteList = new ArrayList<IPluginRemote>();

        try {
            // System.getProperty returns the default when the key is unset; the catch only guards
            // against property access being denied.
            brokerUser = System.getProperty("psc.activemq.user", BROKER_USER);
        } catch (Exception ex) {
        }

        try {
            brokerPassword = System.getProperty("psc.activemq.password", BROKER_PASSWORD);
        } catch (Exception ex) {
        }

        try {
            // Long.getLong returns null when the property is absent or not a number. Unboxing that
            // null throws NullPointerException, which the catch swallows, so the field keeps
            // DEFAULT_ROUTE_STOP_TIMEOUT.
            routeStopTimeout = Long.getLong("fathom.camel.routestoptimeout");
        } catch (Exception ex) {
        }
    }

    /**
     * setupConnectors binds to the broker created by setupBroker. setupEventListener adds routes
     * to the context from setupComponents and uses the Shiro policy. setupBeans binds into the
     * JNDI context. Any exception stops the remaining steps.
     */
    public void init() throws Exception {
        setupBroker();
        setupSecurityPolicy();
        setupConnectors();
        setupComponents();
        setupEventListener();
        setupBeans();
    }

    /**
     * The broker is started and awaited before the pool, JMS component and Camel context start,
     * since the VM broker URI uses create=false; discovery is announced last.
     */
    public void startServices() throws Exception {
        startBroker();
        startComponents();
        startDiscovery();
    }

    private void startDiscovery() {
        // When discovery is disallowed, discoveryAgent stays null and dispose skips it.
        if (ManagementPlugin.get().isDiscoveryAllowed() == false) {
            return;
        }

        try {
            AMQDiscoveryListener listener = new AMQDiscoveryListener(adminServer);

            // establish which discovery address and port to use
            ManagementProperties props = ManagementPlugin.get().getProperties();
            String address = props.getDiscoveryAddress();
            int port = props.getDiscoveryPort();
            // The interval is configured in seconds and converted to milliseconds, e.g. 30 becomes
            // 30000.
            long interval = props.getDiscoveryInterval() * 1000;

            // The agent advertises this broker's name, its nio URI and the instance uuid on the
            // configured multicast address, and reports peers to the listener.
            discoveryAgent = new AMQDiscoveryAgent(getBrokerName(), getBrokerURI(), uuid, address, port, interval, listener);

            Thread discoveryThread = new Thread(discoveryAgent);
            // Daemon thread at lowest priority, so announcing neither keeps the JVM alive nor
            // competes with request handling.
            discoveryThread.setDaemon(true);
            discoveryThread.setPriority(Thread.MIN_PRIORITY);
            discoveryThread.setName("AdminServer Discovery - multicast://" + address + ":" + port);
            discoveryThread.start();
        } catch (Exception ex) {
            // Any failure is logged and the broker keeps running without discovery.
            ProLog.logX(ex);
        }
    }

    /**
     * Bridges this broker to a remote one; a null uri returns without doing anything. The
     * connector is named after the remote container so that deleteNetworkConnection can find it by
     * that name.
     */
    public void setupNetworkBroker(IContainerName remoteContainer,
            String uri, String user, String password) throws Exception {

        if (uri == null) {
            return;
        }

        String prefix = getLocalQueuerNamePrefix();
        DiscoveryNetworkConnector connector;

        synchronized (this) {
            connector = new DiscoveryNetworkConnector(new URI(uri));
        }

        connector.setName(remoteContainer.toString());
        NetworkConnector networkConnector = broker.addNetworkConnector(connector);
        // Duplex lets messages flow both ways over the one connection, and compression is applied
        // to bridged traffic.
        networkConnector.setDuplex(true);
        networkConnector.setUseCompression(true);
        // Queues under this container's prefix are kept off the bridge; with domain D and
        // container C the excluded wildcard is D.C.*.
        networkConnector.
                addExcludedDestination(new ActiveMQQueue(prefix + ".*"));
        networkConnector.setUserName(brokerUser);
        networkConnector.setPassword(brokerPassword);
        networkConnector.start();
    }

    /**
     * Stops and removes each route whose id parses as a component name in the given domain and
     * container, which is how registerBean names plugin routes. Routes with null or unparsable ids
     * are left alone. Returns false if any removal failed, but still processes the rest.
     */
    public boolean deleteRoutes(IContainerName remoteContainer) {
        boolean allRemoved = true;
        for (Route route : camelContext.getRoutes()) {
            String rid = route.getId();
            if (rid != null) {
                IComponentName compName = ComponentName.fromString(rid);
                if (compName != null) {
                    if (compName.getDomainName().equals(remoteContainer.getDomainName())
                            && compName.getContainerName().equals(remoteContainer.getContainerName())) {
                        try {
                            stopAndRemoveRoute(rid);
                        } catch (Exception ex) {
                            allRemoved = false;
                            ProLog.logX(ex, "Failed to cleanly stop and remove route " + rid);
                        }
                    }
                }
            }
        }

        return allRemoved;
    }

    /**
     * Removal is attempted even when stopping fails or throws. Both outcomes are only logged, and
     * only an exception from removeRoute reaches the caller.
     */
    protected void stopAndRemoveRoute(String routeId) throws Exception {
        ProLog.logd("ActiveMQS", 5, "Stopping route %s.", new Object[]{routeId});
        boolean stopSuccessful = false;

        try {
            // Waits up to routeStopTimeout milliseconds; the boolean reports whether the route
            // stopped within that time.
            stopSuccessful = camelContext.stopRoute(routeId, routeStopTimeout, TimeUnit.MILLISECONDS, false);
        } catch (Exception ex) {
            ProLog.logX(ex, MessageFormat.format("Exception occurred trying to stop camel route {0}.  Will still attempt to remove it.", routeId));
        }

        if (stopSuccessful == true) {
            ProLog.logd("ActiveMQS", 5, "Stopped route %s.", new Object[]{routeId});
        } else {
            ProLog.logd("ActiveMQS", 3, "Failed to stop route %s", new Object[]{routeId});
        }

        if (camelContext.removeRoute(routeId)) {
            ProLog.logd("ActiveMQS", 5, "Removed route %s.", new Object[]{routeId});
        } else {
            ProLog.logd("ActiveMQS", 3, "Failed to remove route %s.", new Object[]{routeId});
        }
    }

    /**
     * Finds the bridge by the remote container's name, as set in setupNetworkBroker. Removal is
     * attempted even if stopping throws. Returns true when no connector of that name exists.
     */
    public boolean deleteNetworkConnection(IContainerName remoteContainer,
            String user, String password) {
        boolean success = true;

        NetworkConnector connector = broker.getNetworkConnectorByName(remoteContainer.toString());
        if (connector != null) {
            try {
                ProLog.logd("ActiveMQS", 5, "Stopping network connector " + connector.getName());
                connector.stop();
                ProLog.logd("ActiveMQS", 5, "Stopped network connector " + connector.getName());
            } catch (Exception ex) {
                success = false;
                ProLog.logd("ActiveMQS", "Failed to cleanly stop the network connector for " + (remoteContainer != null ? remoteContainer : connector.getName()));
            }
            ProLog.logd("ActiveMQS", 5, "Removing network connector " + connector.getName());
            boolean removed = broker.removeNetworkConnector(connector);
            ProLog.logd("ActiveMQS", 5, "Removed network connector " + connector.getName());
            if (removed == false) {
                success = false;
                ProLog.logd("ActiveMQS", "Failed to cleanly remove the network connector for " + (remoteContainer != null ? remoteContainer : connector.getName()));
            }
        }

        return success;
    }

    /**
     * Shutdown order: announce departure and stop discovery, stop the JMS component and pool,
     * close JNDI, remove the advisory route and each plugin route, stop Camel, stop the connectors
     * and broker, dispose remotes, revoke interests and close the stream, then wait for discovery.
     * An exception anywhere ends the sequence and logs only its message, so the later steps are
     * skipped.
     */
    public void dispose() {
        try {
            if (discoveryAgent != null) {
                // sendDead tells peers this broker is leaving before the agent shuts down.
                discoveryAgent.sendDead();
                discoveryAgent.shutdown();
            }
            
            if (mqComponent != null && !mqComponent.isStopped()) {
                    mqComponent.stop();
            }
            if (connectionFactory != null) {
                connectionFactory.stop();
            }

            if (jndiContext != null) {
                jndiContext.close();
            }

            if (camelContext != null) {
                try {
                    // The advisory route may be absent or already stopped; errors here are ignored
                    // so the plugin routes are still removed.
                    camelContext.stopRoute(OEMConnectionListener.ROUTE_ID, 30, TimeUnit.SECONDS);
                    camelContext.removeRoute(OEMConnectionListener.ROUTE_ID);
                } catch (Exception ex) {
                }

                // Plugin route ids equal the component name string, as set in registerBean.
                for (IComponentName cn : remotes.keySet()) {
                    camelContext.stopRoute(cn.toString(), 30, TimeUnit.SECONDS);
                    camelContext.removeRoute(cn.toString());
                }
            }
            remotes.clear();            
            
            if (camelContext != null && !camelContext.isStopped()) {
                camelContext.stop();
            }

            if (defaultTransportConnector != null) {
                defaultTransportConnector.stop();
            }
            if (broker != null) {
                for (NetworkConnector nc : broker.getNetworkConnectors()) {
                    nc.stop();
                }

                for (TransportConnector tc : broker.getTransportConnectors()) {
                    tc.stop();
                }

                if (broker.isStarted()) {
                    broker.stop();
                    // Blocks until the broker has fully stopped before the remotes are disposed.
                    broker.waitUntilStopped();
                }
            }
            
            for (int i=0; i<remoteList.size(); i++){
                IPluginRemote remote = remoteList.get(i);
                if (remote instanceof IDispose){
                    ((IDispose)remote).dispose();
                }
            }
            remoteList.clear();
            
            if (allEventsInterest != null) {
                adminServer.getEventBroker().revokeInterest(allEventsInterest);
            }
            if (pluginStateInterest != null) {
                adminServer.getEventBroker().revokeInterest(pluginStateInterest);
            }
            if (amqEventStream != null){
                adminServer.getEventBroker().closeEventStream(amqEventStream);
            }
            
            if (discoveryAgent != null) {
                // Waits up to 5000 ms for the thread started in startDiscovery to finish.
                discoveryAgent.waitForShutdown(5000L);
            }

        } catch (Exception ex) {
            ProLog.logd("ActiveMQS", 1, ex.getMessage());
        }
    }

    public CamelContext getCamelContext() {
        return camelContext;
    }

    public JndiContext getJndiContext() {
        return jndiContext;
    }

    /**
     * Registers plugins that come online after setupBeans ran. An EPluginOnline from an
     * IManagedPlugin not yet in remotes is matched to its ServerPluginInfo and registered.
     * Registration errors are logged so event delivery continues.
     */
    private class LatePluginOnlineListener implements IEventListener {
        public void processEvent(IEventObject event) throws RemoteException {
            if (event instanceof EPluginOnline) {
                EPluginOnline eol = (EPluginOnline) event;
                Object o = eol.issuer();
                if (o instanceof IManagedPlugin) {
                    IComponentName icm = ((IManagedPlugin) o).getComponentName();
                    if (lookupRemote(icm) == null) {
                        ServerPluginInfo localServerPluginInfo = lookupPluginInfo(icm);
                        if (localServerPluginInfo != null) {
                            try {
                                registerPlugin(localServerPluginInfo);
                            } catch (Exception ex) {
                                ProLog.logX(ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the admin server's plugins for the first managed plugin with an equal component name;
     * returns null when none matches.
     */
    private ServerPluginInfo lookupPluginInfo(IComponentName icm) throws RemoteException {
        ServerPluginInfo serverPluginInfo[] = adminServer.getServerPluginInfo();
        for (ServerPluginInfo spi : serverPluginInfo) {
            IServerPlugin plugin = spi.getPluginInstance();
            if (plugin instanceof IManagedPlugin) {
                IManagedPlugin mp = (IManagedPlugin) plugin;
                if (mp.getComponentName().equals(icm)) {
                    return spi;
                }
            }
        }
        return null;
    }

    /**
     * Forwards notification events raised in this container to the container's notification topic.
     * Local-only notifications are dropped, as are events whose source names another domain or
     * container, so events received from peers are not sent back out.
     */
    private class AllEventReSender implements IEventListener {
        private ProducerTemplate producerTemplate;

        public AllEventReSender(CamelContext ccontext) throws Exception {
            // One producer template per listener, created from the given context and reused for
            // every event.
            producerTemplate = ccontext.createProducerTemplate();
        }

        public void processEvent(IEventObject obj) {
            if (obj instanceof INotificationEvent) {
                final INotificationEvent ne = (INotificationEvent) obj;
                if (ne instanceof ILocalNotificationEvent) {
                    return;
                }
                String source;
                try {
                    source = ne.getSource();
                } catch (RemoteException ex) {
                    ProLog.logX(ex);
                    return;
                }

                // The event source is parsed as a component name, and its domain and container are
                // compared with this container's.
                IComponentName cn = ComponentName.fromString(source);
                if (!cn.getDomainName().equals(ManagementPlugin.get().getDomainName())
                        || !cn.getContainerName().equals(ManagementPlugin.get().getContainerName())) {
                    // don't re-publish remote events
                    return;
                }

                final RemoteEvent remoteEvent = new RemoteEvent(ne);

                ProLog.logd("ActiveMQS", 5, "Send remote event: " + remoteEvent);

                try {
                    IContainerName name = getCompositeContainerName();
                    String endpointName = buildEndpointNameForContainerNotifications(name);
                    // asyncSendBody returns without waiting for the JMS send, so the event
                    // callback does not block; errors raised at submission are logged.
                    producerTemplate.asyncSendBody(endpointName, remoteEvent);
                } catch (Exception ex) {
                    ProLog.logX(ex);
                }
            }
        }
    }

    public BrokerService getBroker() {
        return broker;
    }

    /**
     * Builds a JMS topic URI from a fixed notification prefix plus the container name's string
     * form. deliveryPersistent=false sends the notifications non-persistent.
     */
    public String buildEndpointNameForContainerNotifications(IContainerName name) {
        StringBuilder sb = new StringBuilder();
        sb.append("jms:").append("topic:").append(
                "progress.openedge.management.notification").append(".").append(
                name.toString()).append("?deliveryPersistent=false");
        return sb.toString();
    }


    /**
     * Blocks until the broker reports started, so the components started next can connect over the
     * VM transport.
     */
    private void startBroker() throws Exception {
        broker.start();
        broker.waitUntilStarted();
    }

    private void startComponents() throws Exception {
        connectionFactory.start();
        mqComponent.start();
        camelContext.start();

    }

    /**
     * Exposes a plugin remote by binding it in JNDI under its simple component name and adding a
     * direct route, with the component name as route id, that runs PluginRemoteProcessor. It is
     * then recorded in remotes and remoteList. A component already in remotes is skipped. Example:
     * domain D, container C and component osmetrics give endpoint direct:D.C.osmetrics.
     */
    private void registerBean(final IPluginRemote remote) throws Exception {
        IServerPlugin plugin = remote.getPluginObject();
        if (plugin instanceof IManagedPlugin) {
            final IComponentName componentName = ((IManagedPlugin) plugin).getComponentName();
            if (lookupRemote(componentName) == null) {
                jndiContext.bind(new CompositeName(componentName.getComponentName()), remote);
                final String epName = componentName.getDomainName() + "."
                        + componentName.getContainerName() + "."
                        + componentName.getComponentName();
                camelContext.addRoutes(new RouteBuilder() {
                    @Override
                    public void configure() throws Exception {
                        String endpointUrl = "direct:" + epName;
                        from(endpointUrl).
                                routeId(componentName.toString()).
                                process(new PluginRemoteProcessor(remote));
                    }
                });

                remotes.put(componentName, remote);
                ProLog.logd("ActiveMQS", 5, "Plugin remote registered " + componentName);
                remoteList.add(remote);
            }
        }
    }

    private IPluginRemote lookupRemote(IComponentName componentName) {
        return remotes.get(componentName);
    }

    /**
     * A plugin whose getPluginRemote throws or returns null is logged and left unregistered; only
     * a non-null remote reaches registerBean.
     */
    private void registerPlugin(IManagedPlugin mp) throws Exception {
        IPluginRemote remote = null;
        try {
            // retrieve the plugin remote and register it
            remote = mp.getPluginRemote();
        } catch (Exception e) {
            // if we cannot get plugin remote then this plugin won't be
            // accessed...only registered for later identification...
            ProLog.logX(e, "Failed to retrieve plugin remote for " + mp.getComponentName() + " this plugin won't be available for remote management.");
        }

        if (remote != null) {
            registerBean(remote);
        } else {
            ProLog.logd("ActiveMQS", 5, "Plugin " + mp.getComponentName() + " did not return a remote object but implements IManagedPlugin");
        }
    }

    private void registerPlugin(ServerPluginInfo spi) throws Exception {
        IServerPlugin plugin = spi.getPluginInstance();
        if (plugin instanceof IManagedPlugin) {
            registerPlugin((IManagedPlugin) plugin);
        }
    }

    /**
     * Registers each managed plugin known at init; later arrivals are handled by
     * LatePluginOnlineListener. An exception from a registration aborts init.
     */
    private void setupBeans() throws Exception {
        ServerPluginInfo serverPluginInfo[] = adminServer.getServerPluginInfo();
        for (ServerPluginInfo spi : serverPluginInfo) {
            registerPlugin(spi);
        }
    }

    /**
     * JNDI name built from the plugin id; returns null when the id is not a valid composite name.
     */
    public Name getName(IPluginRemote pr) {
        try {
            String pluginId = ((IManagedPlugin) pr.getPluginObject()).
                    getPluginId();
            return new CompositeName(pluginId);
        } catch (InvalidNameException ex) {
            ProLog.logX(ex);
            return null;
        }
    }

    /**
     * Wires the event-broker listeners and the two JMS-facing routes; camelContext and
     * shiroSecurityPolicy must already exist. Both interests are registered on one stream, which
     * dispose later closes.
     */
    private void setupEventListener() throws Exception {
        IEventBroker eventBroker = adminServer.getEventBroker();
        amqEventStream = eventBroker.openEventStream(getClass().getName());
        AllEventReSender aers = new AllEventReSender(camelContext);
        allEventsInterest = eventBroker.expressInterest(INotificationEvent.class,
                aers,
                amqEventStream);

        LatePluginOnlineListener lpol = new LatePluginOnlineListener();
        pluginStateInterest = eventBroker.expressInterest(EPluginOnline.class,
                lpol,
                amqEventStream);

        final OEMConnectionListener cl = new OEMConnectionListener();
        camelContext.addRoutes(new RouteBuilder() {
            public void configure() {
                // Feeds the advisory bridge topic into the connection listener bean under a fixed
                // route id, which dispose removes before the plugin routes.
                from(OEMConnectionListener.JMS_ADVISORY_BRIDGE_TOPIC_ID).
                        routeId(OEMConnectionListener.ROUTE_ID).
                        bean(cl);

            }
        });

        // The shiro filter policy shall stop the route
        // if no user token is present or it's invalid
        final IContainerName containerName = getCompositeContainerName();
        camelContext.addRoutes(new RouteBuilder() {
            public void configure() {
                StringBuilder sb = new StringBuilder();
                sb.append("jms").
                        append(":queue:").
                        append(containerName.getDomainName()).
                        append(".").
                        append(containerName.getContainerName()).
                        append("?transferException=true").
                        append("&jmsMessageType=Object").
                        append("&concurrentConsumers=1&maxConcurrentConsumers=15");

                // Example: domain D and container C give
                // jms:queue:D.C?transferException=true&jmsMessageType=Object&concurrentConsumers=1&maxConcurrentConsumers=15.
                // This is the queue a peer's probeRemoteContainer sends to. transferException
                // returns exceptions thrown in the route to the requester, and the consumer count
                // scales from 1 to 15.
                final String terminalUrl = sb.toString();

                // Dispatches by the COMPONENT_NAME header: the name is looked up in remotes and
                // the exchange goes to a PluginRemoteProcessor for that remote. With no header, or
                // an unknown component, no plugin is invoked.
                final Processor componentNameProcessor = new Processor() {
                    public void process(Exchange exchng) throws Exception {
                        Message in = exchng.getIn();
                        String componentName = (String) in.
                                getHeader(
                                        "COMPONENT_NAME");
                        if (componentName != null) {
                            IComponentName cn = ComponentName.fromString(componentName);
                            IPluginRemote remote = lookupRemote(cn);
                            if (remote != null) {
                                PluginRemoteProcessor prp = new PluginRemoteProcessor(remote);
                                prp.process(exchng);
                            }
                        }
                    }
                };

                // The token arrives base64 encoded; the shiro policy
                // needs the decoded cipher bytes
                final Processor shiroSecurityTokenProcessor = new Processor() {

                    public void process(Exchange exchng) throws Exception {
                        Message in = exchng.getIn();
                        String base64Token = (String) in.
                                getHeader("SHIRO_SECURITY_TOKEN");
                        // Replaces the Base64 header text with the decoded bytes, wrapped as a
                        // ByteSource, before the policy reads them.
                        byte[] cipherBytes = Base64.decode(base64Token);
                        in.setHeader("SHIRO_SECURITY_TOKEN", ByteSource.Util.
                                bytes(cipherBytes));
                    }
                };

                // A ShiroException from the policy is marked handled and logged, then replaced by
                // an AdminServerSecurityException that wraps it.
                onException(ShiroException.class).
                        handled(true).
                        process(new Processor() {

                            public void process(Exchange exchng) throws Exception {
                                Exception caughtException = exchng.getProperty(
                                        Exchange.EXCEPTION_CAUGHT, Exception.class);
                                ProLog.
                                        logd("ActiveMQS",
                                        5,
                                        "AdminServer Authentication Failed. " + caughtException.
                                        getMessage());
                                throw new AdminServerSecurityException("AdminServer Authentication Failed.",
                                        caughtException);
                            }
                        });
                // The token is decoded before the policy runs, and only exchanges that pass the
                // policy reach componentNameProcessor. The route id is the container name.
                from(terminalUrl).
                        process(shiroSecurityTokenProcessor).
                        policy(shiroSecurityPolicy).
                        process(componentNameProcessor).
                        routeId(containerName.toString());
            }
        });
    }

    /**
     * Builds a new ContainerName from the management plugin's current domain and container on each
     * call.
     */
    private IContainerName getCompositeContainerName() {
        return new ContainerName(
                ManagementPlugin.get().getDomainName(),
                ManagementPlugin.get().getContainerName());
    }

    /**
     * Creates the JNDI-backed Camel context, the JMS component with its thread pools, and a
     * VM-transport connection factory to the local broker. The component is then registered under
     * the jms scheme used by this context's route URIs.
     */
    private void setupComponents() throws Exception {
        jndiContext = new JndiContext();
        camelContext = new DefaultCamelContext(jndiContext);

        // disable JMX in the camel context unless enableJMX is set
        if (!Boolean.getBoolean("enableJMX")) {
            camelContext.disableJMX();
        }

        // Turns on Camel tracing and stream-body debug logging for every route in this context.
        camelContext.getProperties().put("CamelLogDebugStreams", "true");
        camelContext.setTracing(true);
        
        mqComponent = new ActiveMQComponent(camelContext);
        
        // set thread pools for camel
        final ExecutorServiceManager exeManager = camelContext.getExecutorServiceManager();
		// Default profile for pools Camel creates: one core thread, up to five, a 1000-task queue
		// and a 5000 ms idle keep-alive. CallerRuns makes a saturated pool run the task on the
		// submitting thread instead of rejecting it.
		ThreadPoolProfile profile = new ThreadPoolProfile();
		profile.setId(getCompositeContainerName().toString());
		profile.setKeepAliveTime(5000L);
		profile.setTimeUnit(TimeUnit.MILLISECONDS);
		profile.setDefaultProfile(true);
		profile.setMaxPoolSize(5);
		profile.setPoolSize(1);
		profile.setMaxQueueSize(1000);
		profile.setRejectedPolicy(ThreadPoolRejectedPolicy.CallerRuns);
		
		// Cached pools get one core thread and an effectively unbounded maximum. The
		// SynchronousQueue holds no tasks, so each submission goes straight to a free or new
		// thread, and threads beyond the core exit after 5000 ms idle.
		exeManager.setThreadPoolFactory(new DefaultThreadPoolFactory() {
			public ExecutorService newCachedThreadPool(ThreadFactory threadFactory) {
				return new ThreadPoolExecutor(
						1, 
						Integer.MAX_VALUE-1,  
						5000L, 
						TimeUnit.MILLISECONDS,
						new SynchronousQueue<Runnable>());
			}
		});
		
		// sets DefaultProfile on the factory
		exeManager.setDefaultThreadPoolProfile(profile);

		// setup the URL
        // vmBrokerUrl is a pre-started broker that is available in the same vm
        mqComponent.setUsePooledConnection(true);
        mqComponent.setRequestTimeout(REQUEST_TIMEOUT);

        URI vmBrokerURI = getVMBrokerURI();

        ActiveMQConnectionFactory targetFact = new ActiveMQConnectionFactory(brokerUser,
                brokerPassword,
                vmBrokerURI);

        final ActiveMQPrefetchPolicy policy = new ActiveMQPrefetchPolicy();

        // A queue prefetch of 1 hands each consumer one queue message at a time, so the request
        // consumers share the load instead of one of them buffering several requests.
        policy.setQueuePrefetch(1);
        targetFact.setPrefetchPolicy(policy);

        connectionFactory = new PooledConnectionFactory(targetFact);

        mqComponent.setConnectionFactory(targetFact);
        camelContext.addComponent("jms", mqComponent);
    }

    /**
     * The policy loads the realm file and decrypts tokens with the shared passphrase that
     * probeRemoteContainer also uses to encrypt them. Always-reauthenticate makes every exchange
     * present a valid token.
     */
    private void setupSecurityPolicy() throws Exception {
        String brokerRealmFile = getBrokerRealmFile();
        shiroSecurityPolicy = new ShiroSecurityPolicy(brokerRealmFile,
                IAdminServerConst.shiroPassPhrase);
        shiroSecurityPolicy.setAlwaysReauthenticate(true);
    }

    public URI getBrokerURI() throws URISyntaxException {
        StringBuilder sb = new StringBuilder();

        ManagementPlugin mgr = ManagementPlugin.get();

        sb.append("nio://");
        String hostname = mgr.getHostName();
        if (hostname == null || hostname.length() == 0) {
            hostname = "0.0.0.0";
        }
        sb.append(hostname);
        sb.append(":");
        sb.append(mgr.getPort());

        return new URI(sb.toString());

    }

    private URI getVMBrokerURI() throws URISyntaxException {
        StringBuilder sb = new StringBuilder();

        sb.append("vm://");
        sb.append(getBrokerName());
        
        // The broker is local: never create one here and only wait briefly for it to start.
        sb.append("?create=false");
        sb.append("&waitForStart=20");

        return new URI(sb.toString());
    }

    /**
     * Multicast discovery URI grouped by the local domain name.
     */
    private URI getDiscoveryURI() throws URISyntaxException {
        return new URI("multicast://default?groupname=" + ManagementPlugin.get().
                getDomainName());
    }

    /**
     * The nio connector is bound only when the management plugin is monitored; otherwise nothing
     * listens on the broker URI and the choice is only logged.
     */
    private void setupConnectors() throws Exception {
        URI uri = getBrokerURI();

        if (ManagementPlugin.get().getIsMonitored()) {
            TransportServer transport = TransportFactorySupport.
                    bind(broker, uri);
            defaultTransportConnector = new TransportConnector(
                    transport);
            broker.addConnector(defaultTransportConnector);

            ProLog.log("ActiveMQS",
                    3, 7020267394140482910L, uri.
                    toString());
        } else {
            ProLog.log("ActiveMQS",
                    3, 7020267394140482909L);
        }
    }

    /**
     * Uses the xbean configuration file when it is readable and loads without error, and otherwise
     * an embedded non-persistent broker. In both cases the broker name is then set to this
     * container's name, overriding any name from the file.
     */
    private void setupBroker() throws Exception {
        String brokerConfigurationURI = getBrokerConfigurationFile();
        // test if the config file is there.  We should read it from here.
        boolean createEmbeddedBroker = true;

        // A JAAS login configuration already set for the JVM is kept; the default file is used
        // only when none is set.
        if (System.getProperty("java.security.auth.login.config") == null) {
            String confLocation = getBrokerLoginConfigFile();
            System.setProperty("java.security.auth.login.config",
                    confLocation);
        }

        // Makes ActiveMQ run its tasks on pooled threads instead of a dedicated thread per task.
        System.setProperty("org.apache.activemq.UseDedicatedTaskRunner",
                "false");

        File brokerConfigFile = new File(brokerConfigurationURI);
        if (brokerConfigFile.exists() && brokerConfigFile.canRead()) {
            try {
                // false creates the broker without starting it; startBroker starts it later.
                broker = BrokerFactory.createBroker(new URI("xbean:" + brokerConfigFile.
                        toURI().toString()), false);
                createEmbeddedBroker = false;
            } catch (Throwable t) {
                // Any Throwable while loading the file falls back to the embedded broker.
                ProLog.logX(t,
                        ProLog.format(7020267394140488507L,
                        brokerConfigurationURI));
                createEmbeddedBroker = true;
            }
        }

        // If the configuration file is missing or fails to load we set up our own
        // embedded broker.
        if (createEmbeddedBroker == true) {

            ProLog.log("ActiveMQS",
                    3, 7020267394140488508L,
                    brokerConfigurationURI);
            broker = new BrokerService();
            broker.setPersistenceAdapter(
                    new KahaDBPersistenceAdapter());
            // A KahaDB adapter is set but persistence is off, so messages stay in memory.
            broker.setPersistent(false);

            // Anonymous connections are refused; the single accepted user is brokerUser with
            // brokerPassword, in group admin.
            SimpleAuthenticationPlugin simp = new SimpleAuthenticationPlugin();
            simp.setAnonymousAccessAllowed(false);
            List<AuthenticationUser> authenticationUsers = new ArrayList<AuthenticationUser>();
            authenticationUsers.add(new AuthenticationUser(brokerUser,
                    brokerPassword, "admin"));
            simp.setUsers(authenticationUsers);
            // The statistics plugin answers requests on the ActiveMQ.Statistics destinations,
            // which fetchBrokerStatisticsUsingPlugin queries.
            StatisticsBrokerPlugin sbp = new StatisticsBrokerPlugin();
            broker.setPlugins(new BrokerPlugin[]{sbp, simp});

            String dataDir = getDefaultDataDirectory();
            // clear out any data from previous execution
            emptyDirectory(dataDir);

            // Together with the emptied directory and deleteAllMessagesOnStartup, no broker data
            // survives a restart.
            broker.setDataDirectory(dataDir);
            broker.setDeleteAllMessagesOnStartup(true);

            File tmpDataDir = new File(getTempDataDirectory());
            broker.setTmpDataDirectory(tmpDataDir);

            boolean useJmx =
                    Boolean.getBoolean("enableJMX");
            broker.setUseJmx(useJmx);

            // Allow a custom JMX RMI registry port for AMQ to utilize.
            try {
                String portspec = System.getProperty(
                        "activemq.jmx.rmi.port");
                if (portspec != null) {
                    // A non-numeric port throws inside the try and is ignored, leaving the
                    // broker's default management context.
                    int rmiport = Integer.parseInt(portspec);

                    ManagementContext mgrCxt = new ManagementContext();
                    mgrCxt.setConnectorPort(rmiport);
                    broker.setManagementContext(mgrCxt);
                }
            } catch (Exception ex) {
            }
        }

        String brokerName = getBrokerName();

        broker.setBrokerName(brokerName);
        // Make sure that advisory messages are generated; the connection listener route depends on them.
        broker.setAdvisorySupport(true);

        ProLog.log("ActiveMQS",
                4, 7020267394140482905L, String.valueOf(
                broker.isUseJmx()));
        ProLog.log("ActiveMQS",
                4, 7020267394140482906L, String.valueOf(
                broker.isPersistent()));
        ProLog.log("ActiveMQS",
                4, 7020267394140482907L, String.valueOf(
                broker.isAdvisorySupport()));
        ProLog.log("ActiveMQS",
                4, 7020267394140482908L, String.valueOf(
                broker.isEnableStatistics()));
    }

    private void emptyDirectory(String dirPath) {
        final File dirFile = new File(dirPath);
        emptyDirectory(dirFile);
    }

    /**
     * Deletes a directory's contents depth first, so subdirectories are empty before their own
     * delete; the top directory itself remains. Missing, non-directory or non-searchable paths are
     * left alone, and individual delete failures are ignored.
     */
    private void emptyDirectory(File dirFile) {
        if (dirFile.exists() && dirFile.canExecute() && dirFile.isDirectory()) {
            for (File fileToDelete : dirFile.listFiles()) {
                if (fileToDelete.isDirectory()) {
                    emptyDirectory(fileToDelete);
                }
                try {
                    fileToDelete.delete();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Resolves to <work dir>/activemq/temp.
     */
    private String getTempDataDirectory() {
        return getWorkingDir() + File.separator + "activemq" + File.separator +
                "temp";
    }

    private String getWorkingDir() {
        return FathomInitParams.getProgressWorkDir();
    }

    /**
     * Resolves to <work dir>/activemq/data, which setupBroker empties before use.
     */
    private String getDefaultDataDirectory() {
        return getWorkingDir() + File.separator + "activemq" + File.separator +
                "data";
    }

    /**
     * Resolves to <install dir>/properties/activemq.xml; if it is absent, setupBroker builds an
     * embedded broker.
     */
    private String getBrokerConfigurationFile() {
        return FathomInitParams.getProgressDir() + File.separator + "properties" +
                File.separator + "activemq.xml";
    }

    private String getBrokerLoginConfigFile() {
        return AdminServerType.getFathomConfigDir() + File.separator +
                "loginmodule.config";
    }

    private String getBrokerRealmFile() {
        return AdminServerType.AMQS_REALM_INI_FULLFILE;
    }

    /**
     * The container name's string form; used for the VM URI, discovery, and as the name a peer's
     * probe reads back.
     */
    public String getBrokerName() {
        return new ContainerName(
                ManagementPlugin.get().getDomainName(),
                ManagementPlugin.get().getContainerName()).toString();
    }
    
    /**
     * domain.container, e.g. D.C; the name of the local request queue and the prefix of the
     * destinations excluded from network bridges.
     */
    public String getLocalQueuerNamePrefix() {
        return ManagementPlugin.get().getDomainName() + "." +
                ManagementPlugin.get().getContainerName();
    }

    /**
     * Returns the container a broker URI serves. A short connection, authenticated with this
     * broker's credentials, reads the remote broker name. A temporary Camel context then calls
     * isLibraryInitialized through a proxy, sending the given user and password as an encrypted
     * Shiro token to that container's request queue. Returns null without calling anything if the
     * broker name is null.
     */
    public IContainerName probeRemoteContainer(String brokerUri,
            String user, String password) throws Exception, AdminServerSecurityException {
        CamelContext camelCxt = null;

        IContainerName containerName = null;

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUri);
        factory.setUserName(brokerUser);
        factory.setPassword(brokerPassword);
        // Closing the probe connection waits at most 5000 ms.
        factory.setCloseTimeout(5000);//5 seconds
        
        ActiveMQConnection acon = (ActiveMQConnection) factory.createConnection();
        String brokerName;
        try {
            acon.start();
            brokerName = acon.getBrokerName();
            acon.stop();
        } finally {
            acon.close();
        }

        if (brokerName != null) {
            // A dotted name such as D.C is parsed as a full container name; a bare name C is
            // placed in the local domain.
            if (brokerName.indexOf('.') > -1) {
                containerName = ContainerName.fromString(brokerName);
            } else {
                containerName = new ContainerName(ManagementPlugin.get().getDomainName(), brokerName);
            }

            final IComponentName probeComponentName = new ComponentName(containerName, "osmetrics");

            try {
                camelCxt = new DefaultCamelContext();

                ActiveMQComponent comp = new ActiveMQComponent(camelCxt);
                comp.setConnectionFactory(factory);
                comp.start();
                camelCxt.addComponent("jms", comp);

                StringBuilder sb = new StringBuilder();
                sb.append("direct:").
                        append(probeComponentName.getDomainName()).
                        append(".").
                        append(probeComponentName.getContainerName()).
                        append(".").
                        append(probeComponentName.getComponentName());
                final String directRouteUri = sb.toString();

                sb.delete(0, sb.length());

                sb.append("jms:queue:").
                        append(probeComponentName.getDomainName()).
                        append(".").
                        append(probeComponentName.getContainerName()).
                        append("?transferException=true").
                        append("&jmsMessageType=Object");
                // The property is in milliseconds and is converted to whole seconds for
                // requestTimeout: 45000 gives 45s, 999 gives 0s, and unset gives 20s.
                String s = System.getProperty("fathom.activemq.timeout");
                if (s == null) {
                    s = "20";
                } else {
                    long lval = Integer.parseInt(s);
                    lval = lval / 1000L;
                    s = String.valueOf(lval);
                }
                sb.append("&requestTimeout=" + s + "s");
                final String routeUri = sb.toString();

                final ShiroSecurityToken securityToken = new ShiroSecurityToken(user, password);

                // Encrypted with the shared passphrase and Base64-encoded, matching the decoding
                // processor and Shiro policy on the receiving request route.
                final String shiroSecurityTokenBase64Encoded =
                        new ShiroSecurityTokenInjector(securityToken, IAdminServerConst.shiroPassPhrase).encrypt().toBase64();


                camelCxt.addRoutes(new RouteBuilder() {

                    public void configure() {
                        from(directRouteUri).
                                setHeader("COMPONENT_NAME", simple(probeComponentName.
                                        toString())).
                                setHeader("SHIRO_SECURITY_TOKEN", simple(shiroSecurityTokenBase64Encoded)).
                                to("log:anything?showAll=true&multiline=true").
                                to(routeUri);
                    }
                });

                camelCxt.start();

                Endpoint endpoint = camelCxt.getEndpoint(directRouteUri);

                // The proxy turns each ISystemRemote call into an InOut exchange on the direct
                // endpoint.
                ISystemRemote sr = (ISystemRemote) ProxyHelper.createProxy(endpoint,
                        ISystemRemote.class);

                sr.isLibraryInitialized();
            } catch (UndeclaredThrowableException utex) {
                // Checked exceptions not declared by ISystemRemote arrive wrapped. A Camel timeout
                // becomes AMQTimedOutException; anything else is rethrown inside a plain
                // Exception.
                if (utex.getUndeclaredThrowable() instanceof ExchangeTimedOutException) {
                    throw new AMQTimedOutException("Timeout occured while recieving response from remote AdminServer.");
                }
                throw new Exception(utex.getUndeclaredThrowable());
            } finally {
                // The temporary context is stopped on every path once it exists.
                if (camelCxt != null) {
                    camelCxt.stop();
                }
            }
        }
        return containerName;
    }


    /**
     * Combines basic broker facts with the statistics plugin's reply; plugin entries replace
     * broker entries that share a key.
     */
    public Map<String, String> getBrokerStatistics() {

        Map<String, String> stats = new HashMap<String, String>();
        stats.putAll(fetchBrokerInfo());
        stats.putAll(fetchBrokerStatisticsUsingPlugin());
        return stats;
    }

    /**
     * The JMX and advisory flags are always present; the other values appear only when the broker
     * returns an admin view. An exception stops filling the map and keeps what was already
     * collected.
     */
    private Map<String, String> fetchBrokerInfo(){
        Map<String, String> stats = new HashMap<String, String>();
        stats.put("isUseJmx", Boolean.toString(broker.isUseJmx()));
        stats.put("isAdvisorySupport", Boolean.toString(broker.isAdvisorySupport()));
        try {
            BrokerView adminView = broker.getAdminView();
            if (adminView != null) {
                stats.put("brokerVersion", adminView.getBrokerVersion());
                stats.put("uptime", adminView.getUptime());
                stats.put("clientCount", Integer.toString(adminView.getBroker().getClients().length));
                stats.put("queueCount", Integer.toString(adminView.getQueues().length));
                stats.put("brokertempQueueCount", Integer.toString(adminView.getTemporaryQueues().length));
                stats.put("topicCount", Integer.toString(adminView.getTopics().length));
                stats.put("transportConnectorCount", Integer.toString(adminView.getTransportConnectors().size()));
            }
        } catch (Exception ex) {
        }
        
        return stats;
        
    }
 
    /**
     * Adds a temporary route that sends an empty InOut request to the broker statistics queue with
     * a 1000 ms reply timeout. Returns the reply when it is a Map, otherwise an empty map. The
     * route is stopped and removed in finally so the fixed route id can be added again on the next
     * call.
     */
    private Map<String, String> fetchBrokerStatisticsUsingPlugin() {
        Map<String, String> stats = new HashMap<String, String>();

        final String routeId = "ActiveMQStatistics";
        try {
            camelContext.addRoutes(new RouteBuilder() {
                public void configure() throws Exception {
                    from("direct:ActiveMQStatistics").
                            setExchangePattern(ExchangePattern.InOut).
                            to("jms:queue:ActiveMQ.Statistics.Broker?requestTimeout=1000").
                            routeId(routeId);
                }
            });
            ProducerTemplate producerTemplate = camelContext.
                    createProducerTemplate();
            try {
                producerTemplate.start();
                Object responseBodyObject = producerTemplate.
                        sendBody("direct:ActiveMQStatistics",
                        ExchangePattern.InOut,
                        "");

                if (responseBodyObject instanceof Map) {
                    stats = (Map<String, String>) responseBodyObject;
                }
            } finally {
                producerTemplate.stop();
            }
        } catch (Exception e) {
            // Errors are printed to standard error and the empty map is returned.
            e.printStackTrace();
        } finally {
            try {
                camelContext.stopRoute(routeId);
                camelContext.removeRoute(routeId);
            } catch (Exception e) {
            }
        }
        return stats;
    }
}

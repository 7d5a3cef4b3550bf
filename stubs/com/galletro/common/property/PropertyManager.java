// Stand-in for the administration server that hosts the plug-in: a plug-in's property manager. The
// stand-in holds no properties; the plug-in's settings are system properties.
package com.galletro.common.property;

import com.galletro.common.networkevents.EventBroker;

public class PropertyManager {
	public PropertyManager(EventBroker eventBroker) {
	}
}

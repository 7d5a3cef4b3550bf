// Stand-in for the administration server that hosts the plug-in: a plug-in that owns properties.
package com.galletro.common.property;

public interface IPropertyProvider {
	PropertyManager getPlugInPropertyManager();
}

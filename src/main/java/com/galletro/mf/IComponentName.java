package com.galletro.mf;

/**
 * Name of a component (a managed plug-in) of a container; prints as "domain.container.component".
 */
public interface IComponentName extends IContainerName {
	String getComponentName();
}

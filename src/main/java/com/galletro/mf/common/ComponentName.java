package com.galletro.mf.common;

import com.galletro.mf.IComponentName;
import com.galletro.mf.IContainerName;

/**
 * A component name, "domain.container.component".
 */
public class ComponentName extends ContainerName implements IComponentName {
	private static final long serialVersionUID = 1L;

	private final String componentName;

	public ComponentName(String domainName, String containerName, String componentName) {
		super(domainName, containerName);
		this.componentName = componentName;
	}

	public ComponentName(IContainerName container, String componentName) {
		this(container.getDomainName(), container.getContainerName(), componentName);
	}

	/**
	 * @return the name that "domain.container.component" stands for, or null when the text is no
	 *         such name (a route id such as "ConnectionListenerRoute", a container name)
	 */
	public static ComponentName fromString(String name) {
		String[] parts = name == null ? new String[0] : name.split("\\.", 3);
		if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
			return null;
		}
		return new ComponentName(parts[0], parts[1], parts[2]);
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public String toString() {
		return super.toString() + "." + componentName;
	}
}

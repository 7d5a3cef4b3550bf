/*
 * Holds a domain and a container name, parses them from "domain.container" text, and compares
 * names by exact class and printed form, so a ComponentName never equals a ContainerName, and two
 * names built from the same parts are equal and hash alike.
 */
package com.galletro.mf.common;

import com.galletro.mf.IContainerName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A container name, "domain.container".
 */
public class ContainerName implements IContainerName, Serializable {
	private static final long serialVersionUID = 1L;

	private final String domainName;
	private final String containerName;

	public ContainerName(String domainName, String containerName) {
		this.domainName = domainName;
		this.containerName = containerName;
	}

	/**
	 * @return the name that "domain.container" stands for, or null when the text is no such name
	 */
	public static ContainerName fromString(String name) {
		// The limit of 2 keeps further dots in the container part, so "d.c.x" gives domain "d" and
		// container "c.x"; null becomes an empty array and falls through to null.
		String[] parts = name == null ? new String[0] : name.split("\\.", 2);
		// Rejects text with no dot or an empty side, such as "d", ".c" or "d.".
		if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return null;
		}
		return new ContainerName(parts[0], parts[1]);
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public String getContainerName() {
		return containerName;
	}

	@Override
	public boolean equals(Object other) {
		// Requiring the exact class keeps equals symmetric between this class and its subclass
		// ComponentName.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		return toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		// Hashes the same class and text that equals compares.
		return Objects.hash(getClass(), toString());
	}

	@Override
	public String toString() {
		return domainName + "." + containerName;
	}
}

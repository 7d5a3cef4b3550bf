package com.galletro.mf;

/**
 * Name of a container (one administration server) in a domain; prints as "domain.container".
 */
public interface IContainerName {
	String getDomainName();

	String getContainerName();
}

package com.galletro.mf.remote;

import java.util.Map;

/**
 * Statistics of a container's ActiveMQ broker.
 */
public interface IActiveMQStatistics {
	Map<String, String> getBrokerStatistics();
}

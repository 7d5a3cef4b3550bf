// Stand-in for the administration server that hosts the plug-in: a named stream of its event broker.
package com.galletro.common.networkevents;

public interface IEventStream {
}

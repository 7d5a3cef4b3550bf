// Stand-in for the administration server that hosts the plug-in: an event of its event broker.
package com.galletro.common.networkevents;

public interface IEventObject {
}

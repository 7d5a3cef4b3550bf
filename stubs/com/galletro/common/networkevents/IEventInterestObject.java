// Stand-in for the administration server that hosts the plug-in: a listener's interest in a class
// of events.
package com.galletro.common.networkevents;

public interface IEventInterestObject {
}

// Stand-in for the administration server that hosts the plug-in: a notification meant for this
// server only.
package com.galletro.common.networkevents;

public interface ILocalNotificationEvent extends INotificationEvent {
}

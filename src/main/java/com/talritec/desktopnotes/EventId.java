/*
 * Event kinds passed to Event.sendEvent and on to every listener.
 */
package com.talritec.desktopnotes;

public enum EventId {
    BROADCAST,
	NEWGROUP,
	DELGROUP,
	RENAMEGROUP,
	DELNOTE,
	LOGOUT,
	LOGIN,
	NEWNOTE,
    REQUEST_PERMISSIONS,
}

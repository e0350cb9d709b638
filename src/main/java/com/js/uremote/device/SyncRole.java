/*
 * A device's place in a sync group; UNKNOWN until a role is reported.
 */
package com.js.uremote.device;

public enum SyncRole {
    UNKNOWN, STANDALONE, MASTER, SLAVE
}

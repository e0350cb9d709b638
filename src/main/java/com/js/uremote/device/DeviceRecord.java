/*
 * Immutable description of one device found by discovery: its network identity (MAC, IP and
 * control port), its name, its model and its sync status. All values are set once in the
 * constructor and read through getters.
 */
package com.js.uremote.device;

/** A device found by discovery, with the control port it answers on. */
public final class DeviceRecord {
    private final String macAddress;
    private final String ipAddress;
    private final int port;
    private final String name;
    private final DeviceType deviceType;
    private final SyncStatus syncStatus;

    public DeviceRecord(String macAddress, String ipAddress, int port, String name,
                        DeviceType deviceType, SyncStatus syncStatus) {
        // Values are stored exactly as given; nothing is null-checked, and the port is not
        // range-checked.
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.port = port;
        this.name = name;
        this.deviceType = deviceType;
        this.syncStatus = syncStatus;
    }

    public String getMacAddress() { return macAddress; }
    public String getIpAddress() { return ipAddress; }
    public int getPort() { return port; }
    public String getName() { return name; }
    public DeviceType getDeviceType() { return deviceType; }
    public SyncStatus getSyncStatus() { return syncStatus; }
}

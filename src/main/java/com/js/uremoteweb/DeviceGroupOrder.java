/*
 * Reorders devices so that every member of a sync group appears together at the position of the
 * group's first-listed member, while ungrouped devices keep their places. Within a group the
 * master comes first, then slaves by slaveIndex, then slaves with no index, and ties are broken by
 * id.
 */
package com.js.uremoteweb;

import com.js.uremote.device.SyncRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Keeps synchronized links adjacent while preserving first-discovered group order. */
public final class DeviceGroupOrder {
	private DeviceGroupOrder() {}

	public static List<RemoteBackend.Device> order(List<RemoteBackend.Device> devices) {
		HashMap<String, List<RemoteBackend.Device>> groups = new HashMap<>();
		for (RemoteBackend.Device d : devices) if (d.sync().groupId() != null)
			groups.computeIfAbsent(d.sync().groupId(), ignored -> new ArrayList<>()).add(d);
		// With no groups at all, the input order is returned unchanged as an immutable copy.
		if (groups.isEmpty()) return List.copyOf(devices);
		ArrayList<RemoteBackend.Device> ordered = new ArrayList<>(devices.size());
		HashSet<String> emitted = new HashSet<>();
		for (RemoteBackend.Device d : devices) {
			String group = d.sync().groupId();
			if (group == null) { ordered.add(d); continue; }
			// Members after the first are skipped because the whole group was already added at its
			// first occurrence.
			if (!emitted.add(group)) continue;
			List<RemoteBackend.Device> members = groups.get(group);
			// For example, master A, slave B with index 2, slave C with index 1 and slave D
			// without an index give A, C, B, D. Sorting changes only the lists in the local map.
			members.sort(Comparator.comparingInt((RemoteBackend.Device member) ->
				member.sync().role() == SyncRole.MASTER ? 0 :
				member.sync().slaveIndex() == null ? Integer.MAX_VALUE : member.sync().slaveIndex())
				.thenComparing(RemoteBackend.Device::id));
			ordered.addAll(members);
		}
		return List.copyOf(ordered);
	}
}

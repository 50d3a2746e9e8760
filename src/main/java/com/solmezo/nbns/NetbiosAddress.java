/*
 * Holds one resolved NetBIOS name-to-IP mapping with its node type, group flag and a mutable
 * expiry time, and merges lists of such mappings. Equality and hashing cover name, address, node
 * type and group flag but not expiry. This lets the two mergeLists overloads spot the same mapping
 * from two sources and keep the copy with the later expiry.
 */
package com.solmezo.nbns;

import com.solmezo.nbns.io.OsDependencies;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NetbiosAddress {
	private final NetbiosName name;
	private final InetAddress address;
	private final boolean isGroupName;
	private final NetbiosNodeType nodeType;
	/**
	 * This is the only field that is not final; setExpiryTime changes it without affecting equals
	 * or hashCode.
	 */
	private long expiryTime;

	public InetAddress getInetAddress() {
		return address;
	}

	public NetbiosAddress(
			NetbiosName name,
			InetAddress address,
			boolean isGroupName,
			NetbiosNodeType nodeType,
			long expiryTime) {
		this.name = name;
		this.address = address;
		this.isGroupName = isGroupName;
		this.nodeType = nodeType;
		this.expiryTime = expiryTime;
	}

	public NetbiosName getName() {
		return name;
	}

	public NetbiosNodeType getNodeType() {
		return nodeType;
	}

	public boolean isGroupName() {
		return isGroupName;
	}

	/// <summary>
	/// Gets the expiry time.
	/// </summary>
	/// <value>The expiry time.</value>
	public long getExpiryTime() {
		return expiryTime;
	}

	/// <summary>
	/// Returns a string that represents the current address.
	/// </summary>
	/// <returns>A string that represents the current address.</returns>
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name.toString());

		if (isGroupName()) {
			sb.append(" (group)");
		}
		sb.append(" ").append(address.toString()).append(' ').append(nodeType.toString());

		// The TTL is the remaining time in whole seconds, truncated. An expiry 90,500 ms after
		// OsDependencies.currentTimeMillis() prints TTL=90, and an expired entry prints a negative
		// value.
		sb.append(" TTL=").append(((expiryTime - OsDependencies.currentTimeMillis()) / 1000)).append("");

		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetbiosAddress)) return false;
		NetbiosAddress other = (NetbiosAddress) o;
		return
				this.name.equals(other.name) &&
				this.address.equals(other.address) &&
				this.nodeType.equals(other.nodeType) &&
				this.isGroupName == other.isGroupName;

	}

	@Override
	public int hashCode() {
		return name.hashCode() + address.hashCode() * 31 + nodeType.hashCode() * 11 + (isGroupName ? 1 : 0);
	}


	/**
	 * Items of b come first, in their order. Each item of a then replaces an equal entry with an
	 * earlier expiry or is appended, so b=[X expiring at 100] and a=[X expiring at 200, Y] give [X
	 * at 200, Y]. If either list is empty, the other list object itself is returned, not a copy.
	 */
	public static List<NetbiosAddress> mergeLists(List<NetbiosAddress> a, List<NetbiosAddress> b) {
		if (a.size() == 0) return b;
		if (b.size() == 0) return a;

		List<NetbiosAddress> result = new ArrayList<NetbiosAddress>(Math.max(a.size(), b.size()));
		for (NetbiosAddress item: b) {
			result.add(item);
		}
		for (NetbiosAddress item: a) {
			boolean found = false;
			for (int i = 0; i < result.size();++i) {
				NetbiosAddress check = result.get(i);
				if (check.equals(item)) {
					found = true;
					if (item.getExpiryTime() > check.getExpiryTime()) { // keep the longest-lived value.
						result.set(i, item);
					}
					break;
				}
			}
			if (!found) {
				result.add(item);
			}
		}
		return result;
	}
	/**
	 * This is the same merge as the list overload, but the first array is placed first and a null
	 * array counts as empty. A new array is returned unless one side is null or empty.
	 */
	public static NetbiosAddress[] mergeLists(NetbiosAddress [] addresses, NetbiosAddress[] moreAddresses) {
		if (addresses == null || addresses.length == 0) return moreAddresses;
		if (moreAddresses == null || moreAddresses.length == 0) return addresses;

		List<NetbiosAddress> result = new ArrayList<NetbiosAddress>(Math.max(addresses.length, moreAddresses.length));
		int i;
		for (i = 0; i < addresses.length; ++i) {
			result.add(addresses[i]);
		}
		for (NetbiosAddress item: moreAddresses) {
			boolean found = false;
			for (i = 0; i < result.size();++i) {
				NetbiosAddress check = result.get(i);
				if (check.equals(item)) {
					found = true;
					if (item.getExpiryTime() > check.getExpiryTime()) { // keep the longest-lived value.
						result.set(i, item);
					}
					break;
				}
			}
			if (!found) {
				result.add(item);
			}
		}

		return result.toArray(new NetbiosAddress[result.size()]);
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}
}

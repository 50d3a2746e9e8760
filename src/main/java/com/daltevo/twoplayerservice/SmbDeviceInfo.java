/*
 * Describes one SMB server that was either discovered or configured by the user. It holds the
 * server's path, its network address, an id of the form "smb:" plus a UUID, and whether it is a
 * static entry. Because it is Parcelable, writeToParcel and the Parcel constructor must handle the
 * same four values in the same order. getComparator sorts static entries first and then orders by
 * path text.
 */
package com.daltevo.twoplayerservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.smb.SmbPath;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.Comparator;
import java.util.UUID;

public class SmbDeviceInfo implements Parcelable {
	private final String deviceId;
	public String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * The id is the UUID text with a "smb:" prefix, so the UUID
	 * 123e4567-e89b-12d3-a456-426614174000 gives the id
	 * "smb:123e4567-e89b-12d3-a456-426614174000".
	 */
	public SmbDeviceInfo(SmbPath smbPath, InetAddress address, UUID uuid, boolean isStaticEntry) {
		this.smbPath = smbPath;
		this.address = address;
		this.deviceId = "smb:" + uuid.toString();
		this.isStaticEntry = isStaticEntry;
	}

	private final SmbPath smbPath;

	public SmbPath getSmbPath() {
		return smbPath;
	}

	private final InetAddress address;

	public InetAddress getAddress() {
		return address;
	}

	public String getDisplayName()
	{
		return smbPath.toString();
	}

	private boolean isStaticEntry;

	public boolean isStaticEntry() {
		return isStaticEntry;
	}

	public static Comparator<SmbDeviceInfo> getComparator() {
		Collator collator = Collator.getInstance();
		// PRIMARY strength makes the collator ignore case and accent differences, so two paths
		// that differ only in letter case compare as equal.
		collator.setStrength(Collator.PRIMARY);
		return new Comparator<SmbDeviceInfo>() {
			// Negating Boolean.compare puts true first: a static o1 compared with a non-static o2
			// gives -(1) = -1.
			@Override
			public int compare(SmbDeviceInfo o1, SmbDeviceInfo o2) {
				// static entries sort first
				int result = -Boolean.compare(o1.isStaticEntry, o2.isStaticEntry);
				if (result != 0)
					return result;
				return collator.compare(o1.getSmbPath().toString(), o2.getSmbPath().toString());
			}
		};
	}


	protected SmbDeviceInfo(Parcel in) {
		this.deviceId = in.readString();
		this.smbPath = SmbPath.parse(in.readString());
		InetAddress tempAddress = null;
		try {
			// The address was written as a numeric host string, so getByName parses it without a
			// name lookup. If parsing fails, the address stays null.
			tempAddress = InetAddress.getByName(in.readString());
		} catch (UnknownHostException e) {
		}
		this.address = tempAddress;
		isStaticEntry = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceId);
		dest.writeString(smbPath.toString());
		dest.writeString(address.getHostAddress());
		dest.writeInt(isStaticEntry ? 1 : 0);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<SmbDeviceInfo> CREATOR = new Parcelable.Creator<SmbDeviceInfo>() {
		@Override
		public SmbDeviceInfo createFromParcel(Parcel in) {
			return new SmbDeviceInfo(in);
		}

		@Override
		public SmbDeviceInfo[] newArray(int size) {
			return new SmbDeviceInfo[size];
		}
	};
}

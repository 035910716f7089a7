/*
 * Holds one call-cap summary (remaining, name, used, allocation) as a Parcelable so Android can
 * pass it between components. The parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them.
 */
package au.net.jalrimex.data.tapi.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class CapSummaryItem implements Parcelable {
	/**
	 * Parcel stores values without names, so this read order of remaining, name, used, allocation
	 * must stay identical to writeToParcel; moving one read shifts every value after it.
	 */
	private CapSummaryItem(Parcel in) {
		remaining = in.readLong();
		name = in.readString();
		used = in.readLong();
		allocation = in.readLong();
	}

	/**
	 * The argument order puts name first, unlike both the parcel layout and the JSON read order in
	 * ParseServiceDetail.getCallCaps.
	 */
	public CapSummaryItem(String name, long remaining, long used, long allocation) {
		this.remaining = remaining;
		this.name = name;
		this.used = used;
		this.allocation = allocation;
	}

	public static final Parcelable.Creator<CapSummaryItem> CREATOR =
		new Parcelable.Creator<CapSummaryItem>() {
		public CapSummaryItem createFromParcel(Parcel in) {
			return new CapSummaryItem(in);
		}
		public CapSummaryItem[] newArray(int size) {
			return new CapSummaryItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(remaining);
		dest.writeString(name);
		dest.writeLong(used);
		dest.writeLong(allocation);
	}

	@Override
	public String toString() {
		String toStr = super.toString()+"\n"
 				+ "remaining: " + remaining + " ; "
				+ "name: " + name + " ; "
				+ "used: " + used + " ; "
				+ "allocation: " + allocation;
		return toStr;
	}

	public long remaining = -1;
	public String name = null;
	public long used = -1;
	public long allocation = -1;
}

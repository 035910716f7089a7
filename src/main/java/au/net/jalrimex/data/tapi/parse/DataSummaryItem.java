/*
 * Holds one traffic-type usage entry (classification, name, used, allocation) as a Parcelable so
 * Android can pass it between components. The parcel constructor and writeToParcel must share one
 * field order.
 */
package au.net.jalrimex.data.tapi.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class DataSummaryItem implements Parcelable {
	/**
	 * Reads classification, name, used, allocation in the order writeToParcel writes them;
	 * changing one side without the other corrupts every later field.
	 */
	private DataSummaryItem(Parcel in) {
		classification = in.readString();
		name = in.readString();
		used = in.readLong();
		allocation = in.readLong();
	}

	/**
	 * name comes before classification here, the reverse of the parcel layout, so callers must not
	 * swap the two strings.
	 */
	public DataSummaryItem(String name, String classification, long used, long allocation) {
		this.classification = classification;
		this.name = name;
		this.used = used;
		this.allocation = allocation;
	}

	public static final Parcelable.Creator<DataSummaryItem> CREATOR =
		new Parcelable.Creator<DataSummaryItem>() {
		public DataSummaryItem createFromParcel(Parcel in) {
			return new DataSummaryItem(in);
		}
		public DataSummaryItem[] newArray(int size) {
			return new DataSummaryItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(classification);
		dest.writeString(name);
		dest.writeLong(used);
		dest.writeLong(allocation);
	}

	@Override
	public String toString() {
		String toStr = super.toString()+"\n"
 				+ "classification: " + classification + " ; "
				+ "name: " + name + " ; "
				+ "used: " + used + " ; "
				+ "allocation: " + allocation;
		return toStr;
	}

	public String classification = null;
	public String name = null;
	public long used = -1;
	public long allocation = -1;
}

/*
 * Holds an ADSL usage summary as a Parcelable: plan, quota-reset days, peak, offpeak and freezone
 * usage, and connection details. The public constructor sets only plan. The counters keep their
 * defaults, -1 or 0 for quota_peak, and the strings stay empty until the caller assigns the public
 * fields.
 */
package au.net.jalrimex.data.tapi.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageSummaryItem implements Parcelable{
	/**
	 * Read order must mirror writeToParcel exactly: four ints, five longs, then five strings;
	 * moving one read shifts every value after it.
	 */
	private UsageSummaryItem(Parcel in) {
		days_remaining = in.readInt();
		type = in.readInt();
		days_so_far = in.readInt();
		anniversary = in.readInt();
		quota_offpeak = in.readLong();
		used_peak = in.readLong();	
		used_offpeak = in.readLong();
		quota_peak = in.readLong();
		used_freezone = in.readLong();
		offpeak_start = in.readString();
		plan = in.readString();
		on_since = in.readString();
		offpeak_end = in.readString();
		ip = in.readString();
		
	}

	public UsageSummaryItem(String plan) {
		this.plan = plan;
	}

	public static final Parcelable.Creator<UsageSummaryItem> CREATOR =
		new Parcelable.Creator<UsageSummaryItem>() {
		public UsageSummaryItem createFromParcel(Parcel in) {
			return new UsageSummaryItem(in);
		}
		public UsageSummaryItem[] newArray(int size) {
			return new UsageSummaryItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel stores values without names, so any change to this order needs the same change in
		// the private constructor.
		dest.writeInt(days_remaining);
		dest.writeInt(type);
		dest.writeInt(days_so_far);
		dest.writeInt(anniversary);
		dest.writeLong(quota_offpeak);
		dest.writeLong(used_peak);	
		dest.writeLong(used_offpeak);
		dest.writeLong(quota_peak);
		dest.writeLong(used_freezone);
		dest.writeString(offpeak_start);
		dest.writeString(plan);
		dest.writeString(on_since);
		dest.writeString(offpeak_end);
		dest.writeString(ip);
	}

	public boolean is_shaped_peak = false;
	public int days_remaining = -1;
	public int type = -1;
	public int days_so_far = -1;
	public int anniversary = -1;
	public long quota_offpeak = -1;
	public long used_peak = -1;
	public long used_offpeak = -1;
	public long quota_peak = 0;
	public long used_freezone = -1;
	public String offpeak_start = "";
	public String plan = "";
	public String on_since = "";
	public String offpeak_end = "";
	public String ip = "";
}

/*
 * Holds one service's primary name, service token and connection-history flag as a Parcelable so
 * it can be passed between Android components. The parcel read order and write order must match.
 */
package au.net.jalrimex.data.tapi.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceItem implements Parcelable{
	
	/**
	 * Reads pk_v, serviceToken, connectionHistory in the order writeToParcel writes them; all
	 * three are strings, so a reorder would silently swap values rather than fail.
	 */
	private ServiceItem(Parcel in) {
		pk_v = in.readString();
		serviceToken = in.readString();
		this.connectionHistory = in.readString();
	}

	/**
	 * connectionHistory holds "1" or "0" when built by ParseServiceList.getListOfServices.
	 */
	public ServiceItem(String primaryServiceName, String serviceToken, String connectionHistory) {
		this.pk_v = primaryServiceName;
		this.serviceToken = serviceToken;
		this.connectionHistory = connectionHistory;
	}
	
	public static final Parcelable.Creator<ServiceItem> CREATOR =
		new Parcelable.Creator<ServiceItem>() {
		public ServiceItem createFromParcel(Parcel in) {
			return new ServiceItem(in);
		}
		public ServiceItem[] newArray(int size) {
			return new ServiceItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pk_v);
		dest.writeString(serviceToken);
		dest.writeString(connectionHistory);
	}
	
	@Override
	public String toString() {
		String toStr = super.toString()+"\n"
				+ "pk_v: " + pk_v + " ; "
				+ "serviceToken: " + serviceToken;
		return toStr;
	}
	
	/**
	 * primary service name
	 */
	public String pk_v = null;
	
	/**
	 * token for indicating instance
	 */
	public String serviceToken = null;
	
	/**
	 * 0 for no, 1 for yes
	 */
	public String connectionHistory = "0";

}

/*
 * Carries a pending capture or pick across activity recreation as a Parcelable.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A capture or pick in progress: the file it goes to and the attribute column it is added to.
 */
public class MultimediaObjectRequest implements Parcelable {
	public final Uri multimediaRequestUri;
	public final String multimediaColumn;

	public MultimediaObjectRequest(Uri multimediaRequestUri, String multimediaColumn) {
		this.multimediaRequestUri = multimediaRequestUri;
		this.multimediaColumn = multimediaColumn;
	}

	/**
	 * Fields are read in the order writeToParcel writes them, the URI first and then the column,
	 * so both sides must change together.
	 */
	private MultimediaObjectRequest(Parcel source) {
		multimediaRequestUri = source.readParcelable(Uri.class.getClassLoader());
		multimediaColumn = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(multimediaRequestUri, flags);
		dest.writeString(multimediaColumn);
	}

	/**
	 * The platform looks up this static CREATOR field to rebuild instances from a Parcel, singly
	 * or as arrays.
	 */
	public static final Parcelable.Creator<MultimediaObjectRequest> CREATOR = new Parcelable.Creator<MultimediaObjectRequest>() {
		public MultimediaObjectRequest createFromParcel(Parcel in) {
			return new MultimediaObjectRequest(in);
		}

		public MultimediaObjectRequest[] newArray(int size) {
			return new MultimediaObjectRequest[size];
		}
	};
}

/*
 * Holds one whiteboard item: start and end times, an integer mode, a data string, an optional
 * image URL and extra info, passed between Android components as a Parcelable. writeToParcel and
 * CREATOR use the same field order, which must stay in step when fields change.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

public class WhiteBoardExtraData implements Parcelable {
	public WhiteBoardExtraData() {

	}
	
	public WhiteBoardExtraData(long startTime, long endTime, int mode, String data,
			String imageUrl, String info) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.mode = mode;
		this.data = data;
		this.imageUrl = imageUrl;
		this.extraInfo = info;
	}
	
	/**
	 * Leaves imageUrl and extraInfo null.
	 */
	public WhiteBoardExtraData(long startTime, long endTime, int mode, String data) {
		this(startTime, endTime, mode, data, null, null);
	}
	
	public long getStartTime() {
		return this.startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getExtraInfo() {
		return this.extraInfo;
	}

	public void setExtraInfo(String info) {
		this.extraInfo = info;
	}

	/**
	 * These are the values the no-arg constructor keeps: both times -1, mode 1 and all strings
	 * null.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private int mode = 1;
	private String data;
	private String imageUrl = null;
	private String extraInfo = null;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pcl, int flag) {
		// Writes two longs, an int, then three strings; createFromParcel reads them back in the
		// same sequence.
		pcl.writeLong(startTime);
		pcl.writeLong(endTime);
		pcl.writeInt(mode);
		pcl.writeString(data);
		pcl.writeString(imageUrl);
		pcl.writeString(extraInfo);
	}
	
	public static final Parcelable.Creator<WhiteBoardExtraData> CREATOR = new Parcelable.Creator<WhiteBoardExtraData>() {
		public WhiteBoardExtraData createFromParcel(Parcel pcl) {
			WhiteBoardExtraData data = new WhiteBoardExtraData();
			data.startTime = pcl.readLong();
			data.endTime = pcl.readLong();
			data.mode = pcl.readInt();
			data.data = pcl.readString();
			data.imageUrl = pcl.readString();
			data.extraInfo = pcl.readString();
			return data;
		}

		public WhiteBoardExtraData[] newArray(int size) {
			return new WhiteBoardExtraData[size];
		}
	};
}

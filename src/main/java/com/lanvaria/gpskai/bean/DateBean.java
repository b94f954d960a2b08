/*
 * Groups FileInfo entries under one date string and can be written to a Parcel. equals and
 * hashCode use the date alone, so beans with the same date but different files count as equal,
 * which suits finding a date's group in a list.
 */
package com.lanvaria.gpskai.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DateBean implements Parcelable {

    public String date;//时间

    /**
     * Starts empty rather than null; the Parcel constructor replaces it with the list it reads.
     */
    public List<FileInfo> files = new ArrayList<>();

    public DateBean() {
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DateBean) {
            DateBean dateBean = (DateBean) obj;
            return date.equals(dateBean.date);
        }
        // Non-DateBean arguments fall back to identity comparison.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // From the date alone, as equals.
        return date.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.date);
        dest.writeTypedList(this.files);
    }

    /**
     * Reads date then files, the order writeToParcel writes them; the two must change together.
     */
    protected DateBean(Parcel in) {
        this.date = in.readString();
        this.files = in.createTypedArrayList(FileInfo.CREATOR);
    }

    public static final Creator<DateBean> CREATOR = new Creator<DateBean>() {
        @Override
        public DateBean createFromParcel(Parcel source) {
            return new DateBean(source);
        }

        @Override
        public DateBean[] newArray(int size) {
            return new DateBean[size];
        }
    };
}

package com.lanvaria.gpskai.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song picked for a recording: its file, its length and its names, handed between screens as the
 * "data" extra.
 */
public class Song implements Parcelable {
    public String title;
    public String path;
    public String uri;
    public String url;
    /** The song's length in milliseconds. */
    public int duration;

    public Song() {
    }

    protected Song(Parcel in) {
        title = in.readString();
        path = in.readString();
        uri = in.readString();
        url = in.readString();
        duration = in.readInt();
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(uri);
        dest.writeString(url);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}

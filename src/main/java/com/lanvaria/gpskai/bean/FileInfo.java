/*
 * Carries one media file's names, paths, flags and thumbnail offset between Android components by
 * flattening itself into a Parcel and rebuilding from one. writeToParcel and the Parcel
 * constructor must handle the nine fields in the same order, and CREATOR is how the platform
 * reaches that constructor.
 */
package com.lanvaria.gpskai.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media file: on the camera (path, as the camera's FILE_LIST names it, with its createTime
 * "yyyy-MM-dd HH:mm:ss") or saved on the phone (localPath). offset is the position, in ms, of a
 * frame thumbnail inside a video.
 */
public class FileInfo implements Parcelable {
    private String name;
    private String path;
    private String localPath;
    private String thumbPath;
    private String key;
    /**
     * Like offset, this has no setter, so only the Parcel constructor fills it; an object made
     * with the no-argument constructor keeps null here and 0 in offset.
     */
    private String createTime;
    private boolean video;
    private boolean selected;
    private int offset;

    public FileInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCreateTime() {
        return createTime;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(localPath);
        dest.writeString(thumbPath);
        dest.writeString(key);
        dest.writeString(createTime);
        dest.writeInt(video ? 1 : 0);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(offset);
    }

    /**
     * Reads the fields back in writeToParcel's order, and any nonzero int counts as true. A
     * reordering in either method shifts every later value into the wrong field without any error.
     */
    protected FileInfo(Parcel in) {
        name = in.readString();
        path = in.readString();
        localPath = in.readString();
        thumbPath = in.readString();
        key = in.readString();
        createTime = in.readString();
        video = in.readInt() != 0;
        selected = in.readInt() != 0;
        offset = in.readInt();
    }

    /**
     * Android looks up this static field by name to rebuild FileInfo objects and arrays from a
     * Parcel.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            return new FileInfo(source);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}

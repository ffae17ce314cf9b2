/*
 * Immutable description of one audio file that can travel between Android components as a Parcel.
 * The constructor fixes all six fields. writeToParcel emits them in a fixed order, and CREATOR
 * rebuilds the object by reading them back in that same order, so the two must change together.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio file found on the device. cover is the album-art Uri string; duration is in ms.
 */
public class AudioModel implements Parcelable {

    private final String path;
    private final String title;
    private final String artist;
    private final String cover;
    private final long duration;
    private final long size;

    public AudioModel(String path, String title, String artist, String cover, long duration, long size){
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.cover = cover;
        this.duration = duration;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getCover() {
        return cover;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(path);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(cover);
        parcel.writeLong(duration);
        parcel.writeLong(size);
    }

    public static final Creator<AudioModel> CREATOR = new Creator<AudioModel>() {
        @Override
        public AudioModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four readString calls fill path,
            // title, artist and cover, and the two readLong calls fill duration then size,
            // matching writeToParcel.
            return new AudioModel(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public AudioModel[] newArray(int size) {
            return new AudioModel[size];
        }
    };
}

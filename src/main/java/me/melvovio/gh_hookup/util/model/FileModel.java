/*
 * Describes one message attachment and carries it through Parcels. Only type, url, name and size
 * can be given to a constructor. thumbnail, completed and storagePath are filled in later through
 * setters, so until then they read as null or 0. The Parcel constructor and writeToParcel handle
 * all seven fields in the same order, mixing strings, a long and an int, so a single field out of
 * place would shift every read after it.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to a message. url is the local path until the upload completes (completed 1),
 * then the download URL; thumbnail is a data: URI.
 */
public class FileModel implements Parcelable {

    private String type;
    private String url;
    private String name;
    private long size;
    private String thumbnail;
    /**
     * An int flag written with writeInt; it stays 0 until setCompleted changes it.
     */
    private int completed;
    /**
     * Remains null unless setStoragePath is called; a null string written to the Parcel reads back
     * as null.
     */
    private String storagePath;

    public FileModel(){

    }

    public FileModel(String type, String url, String name, long size){
        this.type = type;
        this.url = url;
        this.name = name;
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public FileModel(Parcel parcel){
        type = parcel.readString();
        url = parcel.readString();
        name = parcel.readString();
        // The long size sits between strings, so this readLong must line up with the writeLong at
        // the same position in writeToParcel.
        size = parcel.readLong();
        thumbnail = parcel.readString();
        completed = parcel.readInt();
        storagePath = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeString(url);
        parcel.writeString(name);
        parcel.writeLong(size);
        parcel.writeString(thumbnail);
        parcel.writeInt(completed);
        parcel.writeString(storagePath);
    }

    public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };
}

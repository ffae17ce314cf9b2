/*
 * Holds a link preview in four text fields, built empty and filled through setters, and passes it
 * through Parcels. The Parcel constructor reads title, description, url and image in exactly the
 * order writeToParcel writes them.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A link preview: page title, description, url and the first image.
 */
public class LinkModel implements Parcelable {

    private String title;
    private String description;
    private String url;
    private String image;

    /**
     * Fields start null until the setters run, and a null string written to the Parcel reads back
     * as null.
     */
    public LinkModel(){

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public LinkModel(Parcel parcel){
        title = parcel.readString();
        description = parcel.readString();
        url = parcel.readString();
        image = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(url);
        parcel.writeString(image);
    }

    public static final Creator<LinkModel> CREATOR = new Creator<LinkModel>() {
        @Override
        public LinkModel createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order is kept in one place.
            return new LinkModel(in);
        }

        @Override
        public LinkModel[] newArray(int size) {
            return new LinkModel[size];
        }
    };
}

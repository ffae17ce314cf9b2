/*
 * Groups one user's status entries with an update time, and carries them across Android components
 * as a Parcelable. The list starts empty so the Parcel constructor can fill it in place, and
 * writeToParcel writes the time, the user id and then the list in the order the constructor reads
 * them.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StatusRowModel implements Parcelable {

    private long updated;

    private String userId;

    private List<StatusModel> statusModels = new ArrayList<>();

    public StatusRowModel(){

    }

    public StatusRowModel(String userId){
        setUserId(userId);
    }

    public StatusRowModel(String userId, long time){
        setUserId(userId);
        setUpdated(time);
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the live list, so adding to it changes this row directly.
     */
    public List<StatusModel> getStatusModels() {
        return statusModels;
    }

    public void setStatusModels(List<StatusModel> statusModels) {
        this.statusModels = statusModels;
    }

    public StatusRowModel(Parcel parcel){

        updated = parcel.readLong();
        userId = parcel.readString();
        // Appends into the list created by the field initializer, which already exists when this
        // body runs; StatusModel's class loader lets each element be rebuilt.
        parcel.readList(statusModels, StatusModel.class.getClassLoader());

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(updated);
        parcel.writeString(userId);
        parcel.writeList(statusModels);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StatusRowModel createFromParcel(Parcel in) {

            return new StatusRowModel(in);
        }

        public StatusRowModel[] newArray(int size) {
            return new StatusRowModel[size];
        }
    };
}

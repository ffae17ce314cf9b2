/*
 * Holds a shared location as a float latitude and longitude plus an optional address text, and
 * carries it through Parcels. The two coordinates are written and read as floats before the
 * address, and the Parcel constructor mirrors that order.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapModel implements Parcelable {

    /**
     * Float, not double, so coordinates keep about seven significant digits; for example 5.6037 is
     * stored close to, but not exactly at, that value.
     */
    private float latitude;
    private float longitude;
    private String address;

    /**
     * Coordinates default to 0 and the address to null until the setters run.
     */
    public MapModel(){

    }

    public MapModel(float latitude, float longitude, String address){
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public MapModel(Parcel parcel){
        latitude = parcel.readFloat();
        longitude = parcel.readFloat();
        address = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(latitude);
        parcel.writeFloat(longitude);
        parcel.writeString(address);
    }

    public static final Creator<MapModel> CREATOR = new Creator<MapModel>() {
        @Override
        public MapModel createFromParcel(Parcel in) {
            return new MapModel(in);
        }

        @Override
        public MapModel[] newArray(int size) {
            return new MapModel[size];
        }
    };
}

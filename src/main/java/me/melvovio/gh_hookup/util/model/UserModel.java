/*
 * Describes a user with profile text, presence and messaging tokens, and carries it through
 * Parcels. The seven-argument constructor leaves phone, deviceToken and authTokenProvider null for
 * setters to fill, and the no-argument constructor leaves every field empty. writeToParcel and the
 * Parcel constructor handle all ten fields in one fixed order, with the single long, online, after
 * typingTo.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as stored under users/<uid>. Each getter is one database key.
 */
public class UserModel implements Parcelable {

    private String id;
    private String name;
    private String photo;
    private String email;
    private String about;
    private String phone;
    private String typingTo;
    /**
     * A long filled from the constructor or setOnline; it is 0 when never set.
     */
    private long online;
    private String deviceToken;
    private String authTokenProvider;

    /**
     * All fields start null or 0, and setters fill them one by one.
     */
    public UserModel(){

    }

    /**
     * phone is not a parameter here and must be set with setPhone afterwards.
     */
    public UserModel(String id, String name, String photo, String email, String about, String typingTo, long online){
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.email = email;
        this.about = about;
        this.typingTo = typingTo;
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTypingTo() {
        return typingTo;
    }

    public void setTypingTo(String typingTo) {
        this.typingTo = typingTo;
    }

    public long getOnline() {
        return online;
    }

    public void setOnline(long online) {
        this.online = online;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getAuthTokenProvider() {
        return authTokenProvider;
    }

    public void setAuthTokenProvider(String authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
    }

    /**
     * Ten reads in the same order as writeToParcel. A new field must go in at the same position in
     * both, or every later field reads the wrong value.
     */
    public UserModel(Parcel parcel){
        id = parcel.readString();
        name = parcel.readString();
        photo = parcel.readString();
        email = parcel.readString();
        about = parcel.readString();
        phone = parcel.readString();
        typingTo = parcel.readString();
        online = parcel.readLong();
        deviceToken = parcel.readString();
        authTokenProvider = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Same order as the Parcel constructor.
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(photo);
        parcel.writeString(email);
        parcel.writeString(about);
        parcel.writeString(phone);
        parcel.writeString(typingTo);
        // The only non-string value; writing it as a long keeps the next readString aligned with
        // deviceToken.
        parcel.writeLong(online);
        parcel.writeString(deviceToken);
        parcel.writeString(authTokenProvider);
    }

    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads every field.
            return new UserModel(in);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}

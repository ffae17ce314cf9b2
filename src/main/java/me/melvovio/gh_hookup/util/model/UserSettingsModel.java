/*
 * Holds a user's privacy settings: for each of seven profile details (image, online state, email,
 * number, about, seen, status) a filter string from the FILTER constants plus a list of strings,
 * and one further list named muted_updates with no filter. Number and status default to
 * FILTER_CONTACTS and the other five to FILTER_EVERYONE, and every list starts empty. The model is
 * a Parcelable: writeToParcel writes the seven filters and then the eight lists, and the private
 * Parcel constructor reads them back in that same order, so both must change together.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsModel implements Parcelable {

    /**
     * Possible filter values; fields and setters take plain strings, so nothing here checks that a
     * value is one of these five.
     */
    static final public String FILTER_CONTACTS = "CONTACTS";
    static final public String FILTER_ONLY = "ONLY";
    static final public String FILTER_EXCEPT = "EXCEPT";
    static final public String FILTER_NONE = "NONE";
    static final public String FILTER_EVERYONE = "EVERYONE";

    /**
     * Each filter is paired with the list declared after it; the parcel code handles them in this
     * declaration order.
     */
    private String show_image_filter = FILTER_EVERYONE;
    private List<String> show_image_list = new ArrayList<>();

    private String show_online_filter = FILTER_EVERYONE;
    private List<String> show_online_list = new ArrayList<>();

    private String show_email_filter = FILTER_EVERYONE;
    private List<String> show_email_list = new ArrayList<>();

    private String show_number_filter = FILTER_CONTACTS;
    private List<String> show_number_list = new ArrayList<>();

    private String show_about_filter = FILTER_EVERYONE;
    private List<String> show_about_list = new ArrayList<>();

    private String show_seen_filter = FILTER_EVERYONE;
    private List<String> show_seen_list = new ArrayList<>();

    private String show_status_filter = FILTER_CONTACTS;
    private List<String> show_status_list = new ArrayList<>();

    private List<String> muted_updates = new ArrayList<>();

    public String getShow_image_filter() {
        return show_image_filter;
    }

    public void setShow_image_filter(String show_image_filter) {
        this.show_image_filter = show_image_filter;
    }

    /**
     * Getters return the live lists, so a caller that adds to one changes this model without a
     * setter call.
     */
    public List<String> getShow_image_list() {
        return show_image_list;
    }

    /**
     * Setters keep the caller's list object itself, so later changes to that list show up here.
     */
    public void setShow_image_list(List<String> show_image_list) {
        this.show_image_list = show_image_list;
    }

    public String getShow_online_filter() {
        return show_online_filter;
    }

    public void setShow_online_filter(String show_online_filter) {
        this.show_online_filter = show_online_filter;
    }

    public List<String> getShow_online_list() {
        return show_online_list;
    }

    public void setShow_online_list(List<String> show_online_list) {
        this.show_online_list = show_online_list;
    }

    public String getShow_email_filter() {
        return show_email_filter;
    }

    public void setShow_email_filter(String show_email_filter) {
        this.show_email_filter = show_email_filter;
    }

    public List<String> getShow_email_list() {
        return show_email_list;
    }

    public void setShow_email_list(List<String> show_email_list) {
        this.show_email_list = show_email_list;
    }

    public String getShow_number_filter() {
        return show_number_filter;
    }

    public void setShow_number_filter(String show_number_filter) {
        this.show_number_filter = show_number_filter;
    }

    public List<String> getShow_number_list() {
        return show_number_list;
    }

    public void setShow_number_list(List<String> show_number_list) {
        this.show_number_list = show_number_list;
    }

    public String getShow_about_filter() {
        return show_about_filter;
    }

    public void setShow_about_filter(String show_about_filter) {
        this.show_about_filter = show_about_filter;
    }

    public List<String> getShow_about_list() {
        return show_about_list;
    }

    public void setShow_about_list(List<String> show_about_list) {
        this.show_about_list = show_about_list;
    }

    public String getShow_seen_filter() {
        return show_seen_filter;
    }

    public void setShow_seen_filter(String show_seen_filter) {
        this.show_seen_filter = show_seen_filter;
    }

    public List<String> getShow_seen_list() {
        return show_seen_list;
    }

    public void setShow_seen_list(List<String> show_seen_list) {
        this.show_seen_list = show_seen_list;
    }

    public String getShow_status_filter() {
        return show_status_filter;
    }

    public void setShow_status_filter(String show_status_filter) {
        this.show_status_filter = show_status_filter;
    }

    public List<String> getShow_status_list() {
        return show_status_list;
    }

    public void setShow_status_list(List<String> show_status_list) {
        this.show_status_list = show_status_list;
    }

    public List<String> getMuted_updates() {
        return muted_updates;
    }

    public void setMuted_updates(List<String> muted_updates) {
        this.muted_updates = muted_updates;
    }

    /**
     * Lets callers build default settings; the private Parcel constructor is the only other way to
     * create an instance.
     */
    public UserSettingsModel() {

    }

    /**
     * Private so that instances are rebuilt from a parcel only through CREATOR.
     */
    private UserSettingsModel(Parcel in){

        show_image_filter = in.readString();
        show_online_filter = in.readString();
        show_email_filter = in.readString();
        show_number_filter = in.readString();
        show_about_filter = in.readString();
        show_seen_filter = in.readString();
        show_status_filter = in.readString();

        // The lists already exist from their initializers, so readList appends into them; a null
        // class loader is passed, which is enough for elements read back as plain strings.
        in.readList(show_image_list, null);
        in.readList(show_online_list, null);
        in.readList(show_email_list, null);
        in.readList(show_number_list, null);
        in.readList(show_about_list, null);
        in.readList(show_seen_list, null);
        in.readList(show_status_list, null);
        in.readList(muted_updates, null);
        
    }

    /**
     * Lets Android rebuild a UserSettingsModel or allocate an array of them when the model is
     * passed in a Bundle or Intent.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public UserSettingsModel createFromParcel(Parcel in) {
            return new UserSettingsModel(in);
        }

        @Override
        public UserSettingsModel[] newArray(int size) {
            return new UserSettingsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // Filters come first and lists second; changing this order without matching the Parcel
        // constructor would hand each field another field's data.
        parcel.writeString(show_image_filter);
        parcel.writeString(show_online_filter);
        parcel.writeString(show_email_filter);
        parcel.writeString(show_number_filter);
        parcel.writeString(show_about_filter);
        parcel.writeString(show_seen_filter);
        parcel.writeString(show_status_filter);

        parcel.writeList(show_image_list);
        parcel.writeList(show_online_list);
        parcel.writeList(show_email_list);
        parcel.writeList(show_number_list);
        parcel.writeList(show_about_list);
        parcel.writeList(show_seen_list);
        parcel.writeList(show_status_list);
        parcel.writeList(muted_updates);

    }
}

/*
 * One story with its text or media, display style, timing, upload state and viewers, carried
 * through Parcels. Each construction assigns a fresh random id, and the Parcel constructor
 * overwrites it with the written one, so a parcelled copy keeps its id. The text constructor marks
 * the story complete and stamps it with the current time. The no-argument constructor leaves
 * completed false and added 0 for the caller to fill in. addView keeps the viewer list free of
 * duplicates.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One story of a StatusRowModel. id is generated once and kept through the database, Gson and
 * parcels, because it tags the upload work. data is the text, or the local path until the upload
 * stores the download URL. views holds the uids of the viewers.
 */
public class StatusModel implements Parcelable {

    /**
     * Every construction path assigns a random UUID here; the Parcel constructor and setId replace
     * it, so code that rebuilds a story must set the id or the story gets a new one.
     */
    private String id = UUID.randomUUID().toString();
    private String type;
    private String data;
    private String text;
    private String color;
    private String font;
    private long added;
    private long duration;
    private boolean completed;
    private int progress;
    private String storagePath;
    private String filterType;
    private List<String> filterList = new ArrayList<>();
    private List<String> views = new ArrayList<>();

    public StatusModel(){

    }

    /**
     * A story that needs no upload (text): added now and already completed.
     */
    public StatusModel(String type, String data){
        this.type = type;
        this.data = data;
        // Wall-clock milliseconds since the epoch, the same unit getAdded returns.
        this.added = System.currentTimeMillis();
        this.completed = true;
    }

    /**
     * Returns true only when uid had not viewed this story yet.
     */
    public boolean addView(String uid){
        // contains runs first, so add only happens for a new uid. For an ArrayList, add returns
        // true, which makes the result true exactly when the uid was appended. The check is linear
        // in the number of views.
        return !views.contains(uid) && views.add(uid);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public long getAdded() {
        return added;
    }

    public void setAdded(long added) {
        this.added = added;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public List<String> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<String> filterList) {
        this.filterList = filterList;
    }

    public List<String> getViews() {
        return views;
    }

    public void setViews(List<String> views) {
        this.views = views;
    }

    public StatusModel(Parcel parcel){
        // Reads the id written first, replacing the random one the field initialiser made.
        id = parcel.readString();
        type = parcel.readString();
        data = parcel.readString();
        text = parcel.readString();
        color = parcel.readString();
        font = parcel.readString();
        added = parcel.readLong();
        duration = parcel.readLong();
        // The boolean travels as an int, 1 for true and 0 for false, so any value other than 1
        // reads back as false.
        completed = parcel.readInt() == 1;
        progress = parcel.readInt();
        storagePath = parcel.readString();
        filterType = parcel.readString();
        // Both lists were written with writeStringList, so a null list reads back as null and an
        // empty one as empty.
        filterList = parcel.createStringArrayList();
        views = parcel.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(type);
        parcel.writeString(data);
        parcel.writeString(text);
        parcel.writeString(color);
        parcel.writeString(font);
        parcel.writeLong(added);
        parcel.writeLong(duration);
        parcel.writeInt(completed ? 1 : 0);
        parcel.writeInt(progress);
        parcel.writeString(storagePath);
        parcel.writeString(filterType);
        parcel.writeStringList(filterList);
        parcel.writeStringList(views);
    }

    public static final Creator<StatusModel> CREATOR = new Creator<StatusModel>() {
        @Override
        public StatusModel createFromParcel(Parcel in) {
            return new StatusModel(in);
        }

        @Override
        public StatusModel[] newArray(int size) {
            return new StatusModel[size];
        }
    };
}

/*
 * Holds one entry of a shared-items list: either a header carrying only text, or an item wrapping
 * one file, map, contact or link model. Each single-argument constructor fills exactly one field
 * and sets the header flag to match, while the no-argument constructor leaves every reference null
 * and the flag false. The object travels between Android components as a Parcelable, with
 * writeToParcel and the Parcel constructor using the same field order.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SharedModel implements Parcelable {

    /**
     * True only for header entries; the header constructor sets it and the payload constructors
     * clear it, but the setters can change it independently of which payload is set.
     */
    private boolean isHeader = false;

    private String headerText;

    private FileModel fileModel;

    private MapModel mapModel;

    private ContactModel contactModel;

    private LinkModel linkModel;

    public SharedModel(){

    }

    public SharedModel(String headerText){
        this.isHeader = true;
        this.headerText = headerText;
    }

    public SharedModel(FileModel fileModel){
        this.isHeader = false;
        this.fileModel = fileModel;
    }

    public SharedModel(MapModel mapModel){
        this.isHeader = false;
        this.mapModel = mapModel;
    }

    public SharedModel(ContactModel contactModel){
        this.isHeader = false;
        this.contactModel = contactModel;
    }

    public SharedModel(LinkModel linkModel){
        this.isHeader = false;
        this.linkModel = linkModel;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public FileModel getFileModel() {
        return fileModel;
    }

    public void setFileModel(FileModel fileModel) {
        this.fileModel = fileModel;
    }

    public MapModel getMapModel() {
        return mapModel;
    }

    public void setMapModel(MapModel mapModel) {
        this.mapModel = mapModel;
    }

    public ContactModel getContactModel() {
        return contactModel;
    }

    public void setContactModel(ContactModel contactModel) {
        this.contactModel = contactModel;
    }

    public LinkModel getLinkModel() {
        return linkModel;
    }

    public void setLinkModel(LinkModel linkModel) {
        this.linkModel = linkModel;
    }

    public SharedModel(Parcel parcel){

        // Reads must follow the order of writeToParcel exactly; the flag comes back true only when
        // the stored int is 1.
        isHeader = parcel.readInt() == 1;
        headerText = parcel.readString();
        fileModel = parcel.readParcelable(FileModel.class.getClassLoader());
        mapModel = parcel.readParcelable(MapModel.class.getClassLoader());
        contactModel = parcel.readParcelable(ContactModel.class.getClassLoader());
        linkModel = parcel.readParcelable(LinkModel.class.getClassLoader());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeInt(isHeader ? 1 : 0);
        parcel.writeString(headerText);
        // Each nested model may be null; writeParcelable records the null so the matching
        // readParcelable returns null.
        parcel.writeParcelable(fileModel, i);
        parcel.writeParcelable(mapModel, i);
        parcel.writeParcelable(contactModel, i);
        parcel.writeParcelable(linkModel, i);

    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SharedModel createFromParcel(Parcel in){
            return new SharedModel(in);
        }

        @Override
        public SharedModel[] newArray(int size){
            return new SharedModel[size];
        }
    };

}

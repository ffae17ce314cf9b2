/*
 * Holds a contact chosen for sharing, with its email addresses and phone numbers, and moves it
 * through Parcels. toPhoneModel turns the picker library's phone numbers into the nested Phone
 * type. Phone is itself Parcelable, so the number list can be written as a typed list. The
 * no-argument constructor starts with empty lists, while the full constructor and the setters
 * store whatever list they receive, including null.
 */
package me.melvovio.gh_hookup.util.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.wafflecopter.multicontactpicker.RxContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared contact. photo is base64 image data without a data: prefix, or empty.
 */
public class ContactModel implements Parcelable {

    private String id;
    private String name;
    private String photo;
    /**
     * Starts empty so a contact built with the no-argument constructor can be read or appended to
     * without a null check.
     */
    private List<String> emails = new ArrayList<>();
    private List<Phone> numbers = new ArrayList<>();

    public ContactModel(){

    }

    public ContactModel(String id, String name, String photo, List<String> emails, List<Phone> numbers){
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.emails = emails;
        this.numbers = numbers;
    }

    /**
     * Keeps only the number text of each picker entry, in order; an empty input gives an empty
     * list.
     */
    public static List<Phone> toPhoneModel(List<RxContacts.PhoneNumber> phoneNumbers){
        List<Phone> list = new ArrayList<>();
        for (RxContacts.PhoneNumber phoneNumber : phoneNumbers) {
            list.add(new Phone(phoneNumber.getNumber()));
        }
        return list;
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

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<Phone> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<Phone> numbers) {
        this.numbers = numbers;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; createTypedArrayList needs
     * Phone.CREATOR to rebuild each element.
     */
    public ContactModel(Parcel parcel){
        id = parcel.readString();
        name = parcel.readString();
        photo = parcel.readString();
        emails = parcel.createStringArrayList();
        numbers = parcel.createTypedArrayList(Phone.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(photo);
        // writeStringList and writeTypedList record a length first, which lets the Parcel
        // constructor rebuild both lists; a null list comes back as null.
        parcel.writeStringList(emails);
        parcel.writeTypedList(numbers);
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order lives in one place next to
            // the field list.
            return new ContactModel(in);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    /**
     * One phone number of the contact.
     */
    public static class Phone implements Parcelable {

        private String number;

        public Phone(){

        }

        public Phone(String number){
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(number);
        }

        public static final Creator<Phone> CREATOR = new Creator<Phone>() {
            @Override
            public Phone createFromParcel(Parcel in) {
                // Reads back the one string writeToParcel wrote, so a Phone round-trips as just
                // its number text.
                return new Phone(in.readString());
            }

            @Override
            public Phone[] newArray(int size) {
                return new Phone[size];
            }
        };
    }
}

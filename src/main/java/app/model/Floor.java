package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable floor holding its sections. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
public class Floor implements Parcelable {
    public String id;
    public String name;
    public String address;
    public String city;
    public String country;
    public int floorNumber;
    public String description;
    public String imageUrl;
    public ArrayList<Section> sections = new ArrayList<Section>();

    public Floor() {}

    private Floor(Parcel p) {
        this();
        id = p.readString();
        name = p.readString();
        address = p.readString();
        city = p.readString();
        country = p.readString();
        floorNumber = p.readInt();
        description = p.readString();
        imageUrl = p.readString();
        // Sections are read with Section.CREATOR into the initialized list, so each nested section
        // is rebuilt with its shelves.
        p.readTypedList(sections, Section.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Add new fields here and in the parcel constructor at the same position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeInt(floorNumber);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeTypedList(sections);
    }

    public static final Creator<Floor> CREATOR = new Creator<Floor>() {
        public Floor createFromParcel(Parcel in) {
            return new Floor(in);
        }

        public Floor[] newArray(int size) {
            return new Floor[size];
        }
    };
}

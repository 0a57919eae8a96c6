/*
 * A floor record with text details, a commission value and a list of sections, made Parcelable so
 * it can pass between Android components. The private constructor reads fields in exactly the
 * order writeToParcel writes them. Nested sections are rebuilt through Section's own creator.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Floor implements Parcelable {
    public String title;
    public String category;
    public String opened;
    public String stop;
    public String org;
    public int comission;
    public String description;
    public String discussionLink;
    public ArrayList<Section> sections = new ArrayList<Section>();

    public Floor() {}

    private Floor(Parcel p) {
        this();
        title = p.readString();
        category = p.readString();
        opened = p.readString();
        stop = p.readString();
        org = p.readString();
        comission = p.readInt();
        description = p.readString();
        discussionLink = p.readString();
        // readTypedList fills an existing list, which is why sections is created at declaration
        // instead of being left null.
        p.readTypedList(sections, Section.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * A new field must be written here and read in the constructor at the same position. Otherwise
     * every later value is read into the wrong field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(opened);
        dest.writeString(stop);
        dest.writeString(org);
        dest.writeInt(comission);
        dest.writeString(description);
        dest.writeString(discussionLink);
        dest.writeTypedList(sections);
    }

    /**
     * Android looks up this static CREATOR by name to rebuild floors and floor arrays from a
     * Parcel.
     */
    public static final Creator<Floor> CREATOR = new Creator<Floor>() {
        public Floor createFromParcel(Parcel in) {
            return new Floor(in);
        }

        public Floor[] newArray(int size) {
            return new Floor[size];
        }
    };
}

/*
 * A name and code pair, made Parcelable so it can be carried inside a section's shelf list.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Shelf implements Parcelable {
    public String name;
    public String code;

    public Shelf() {}

    /**
     * Fields are read as name and then code, the order writeToParcel writes them. Swapping either
     * side would exchange the two values.
     */
    private Shelf(Parcel in) {
        name = in.readString();
        code = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
    }

    public static final Creator<Shelf> CREATOR = new Creator<Shelf>() {
        public Shelf createFromParcel(Parcel in) {
            return new Shelf(in);
        }

        public Shelf[] newArray(int size) {
            return new Shelf[size];
        }
    };
}

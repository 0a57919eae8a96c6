/*
 * A section record with name, code, quantity, prices, date and shelves, made Parcelable for
 * passing between Android components. totalPrice is stored as its own field and is not computed
 * here from price, quantity or comission.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Section implements Parcelable {
    public String name;
    public String code;
    public int quantity;
    public float price;
    public float comission;
    public float totalPrice;
    public String date;
    public ArrayList<Shelf> shelves = new ArrayList<Shelf>();

    public Section() {}

    private Section(Parcel p) {
        this();
        name = p.readString();
        code = p.readString();
        quantity = p.readInt();
        price = p.readFloat();
        comission = p.readFloat();
        totalPrice = p.readFloat();
        date = p.readString();
        // Shelves are appended into the list created at declaration, each rebuilt by
        // Shelf.CREATOR.
        p.readTypedList(shelves, Shelf.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the constructor: two strings, an int, three floats, a string, and then
     * the shelf list.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeInt(quantity);
        dest.writeFloat(price);
        dest.writeFloat(comission);
        dest.writeFloat(totalPrice);
        dest.writeString(date);
        dest.writeTypedList(shelves);
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}

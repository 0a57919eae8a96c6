/*
 * Round-trips a Floor holding two Sections through a Parcel and checks that every field comes
 * back, including one section with two shelves and one with none. An int written after the Floor
 * must read back intact, which shows that createFromParcel consumes exactly the bytes that
 * writeToParcel wrote.
 */
package app.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {
    /**
     * Builds a Section with a fixed code, prices and date. Shelves are passed as alternating name
     * and code values, so their count must be even.
     */
    private static Section section(String name, int quantity, String... shelves) {
        Section s = new Section();
        s.name = name;
        s.code = "Осенняя детская одежда";
        s.quantity = quantity;
        s.price = 890f;
        s.comission = 133.5f;
        s.totalPrice = 1023.5f;
        s.date = "18.03.2024";
        for (int i = 0; i < shelves.length; i += 2) {
            Shelf shelf = new Shelf();
            shelf.name = shelves[i];
            shelf.code = shelves[i + 1];
            s.shelves.add(shelf);
        }
        return s;
    }

    @Test
    public void floorKeepsItsSectionsAndShelvesThroughAParcel() {
        Floor floor = new Floor();
        floor.title = "Осенняя детская одежда";
        floor.category = "Детская одежда";
        floor.opened = "01.02.2024";
        floor.stop = "01.03.2024";
        floor.org = "Марина К.";
        floor.comission = 15;
        floor.description = "Куртки";
        floor.discussionLink = "https://forum.shop.example/viewtopic.php?t=301";
        floor.sections.add(section("Комбинезон", 1, "Размер", "98", "Цвет", "синий"));
        floor.sections.add(section("Шапка", 2));
        Parcel parcel = Parcel.obtain();
        floor.writeToParcel(parcel, 0);
        // This sentinel is read back after the Floor, so reading 42 shows the Floor consumed
        // neither too few bytes nor too many.
        parcel.writeInt(42);
        // Rewinds the parcel so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Floor back = Floor.CREATOR.createFromParcel(parcel);
        assertEquals(42, parcel.readInt());
        parcel.recycle();

        // Joining the text fields compares all of them in one assertion.
        assertEquals(String.join("|", floor.title, floor.category, floor.opened, floor.stop, floor.org, floor.description, floor.discussionLink),
                String.join("|", back.title, back.category, back.opened, back.stop, back.org, back.description, back.discussionLink));
        assertEquals(15, back.comission);
        assertEquals(2, back.sections.size());
        Section s = back.sections.get(0);
        assertEquals("Комбинезон|Осенняя детская одежда|1|890.0|133.5|1023.5|18.03.2024",
                s.name + "|" + s.code + "|" + s.quantity + "|" + s.price + "|" + s.comission + "|" + s.totalPrice + "|" + s.date);
        assertEquals("Размер=98 Цвет=синий", s.shelves.get(0).name + "=" + s.shelves.get(0).code + " "
                + s.shelves.get(1).name + "=" + s.shelves.get(1).code);
        assertEquals("Шапка", back.sections.get(1).name);
        assertEquals(2, back.sections.get(1).quantity);
        // The section without shelves must come back with an empty, non-null shelf list.
        assertEquals(0, back.sections.get(1).shelves.size());
    }
}

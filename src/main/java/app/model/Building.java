/*
 * Holds a building id and its floors. countSections adds up the sections on every floor and
 * returns 0 when there are no floors.
 */
package app.model;

import java.util.ArrayList;

public class Building {
    public long id;
    public ArrayList<Floor> floors;

    public Building() {
        this.floors = new ArrayList<Floor>();
    }

    public int countSections() {
        int count = 0;
        for (Floor floor : floors) {
            count += floor.sections.size();
        }
        return count;
    }
}

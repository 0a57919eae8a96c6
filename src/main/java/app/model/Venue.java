package app.model;

import java.util.ArrayList;

/**
 * Plain data holder with no initializers, so sections may be null until filled.
 */
public class Venue {
    public String id;
    public String title;
    public ArrayList<Section> sections;
    public String address;
    public float latitude;
    public float longitude;
    public float rating;
    public String phone;
}

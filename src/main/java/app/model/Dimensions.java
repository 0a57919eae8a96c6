package app.model;

/**
 * Whole-number width and height. This class fixes no unit.
 */
public class Dimensions {
    public int width;
    public int height;
}

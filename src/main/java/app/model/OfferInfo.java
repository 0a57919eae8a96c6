/*
 * Carries one offer's title, dates, org, amounts and sections in public fields, with no logic of
 * its own.
 */
package app.model;

import java.util.ArrayList;

public class OfferInfo {
    public String purchaseTitle;
    public String offerDate;
    public ArrayList<Section> sections;
    public String acceptDate;
    public float price;
    public float comission;
    public float totalPrice;
    public String org;
}

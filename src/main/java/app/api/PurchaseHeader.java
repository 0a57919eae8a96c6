/*
 * A header item carrying only a title, whose type is always HEADER_PURCHASE.
 */
package app.api;

public class PurchaseHeader implements HeaderItem {

    public final String title;

    public PurchaseHeader(String title) {
        this.title = title;
    }

    @Override
    public HeaderType getType() {
        return HeaderType.HEADER_PURCHASE;
    }
}

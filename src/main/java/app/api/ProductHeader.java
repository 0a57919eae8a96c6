/*
 * Wraps a product from a question response as a header item whose type is always HEADER_PRODUCT.
 */
package app.api;

import com.talritor.sm.models.QuestionResponse;

public class ProductHeader implements HeaderItem {

    public final QuestionResponse.ProductResponse product;

    public ProductHeader(QuestionResponse.ProductResponse product) {
        this.product = product;
    }

    @Override
    public HeaderType getType() {
        return HeaderType.HEADER_PRODUCT;
    }
}

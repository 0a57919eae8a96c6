/*
 * Checks that HeaderType.fromCode maps codes 0 to 4 to SUPPORT, HEADER_PURCHASE, HEADER_PRODUCT,
 * QA and DETAILS in that order.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HeaderTypeTest {
    @Test
    public void fromCodeFindsEachTypeAndNothingElse() {
        HeaderType[] byCode = {HeaderType.SUPPORT, HeaderType.HEADER_PURCHASE, HeaderType.HEADER_PRODUCT, HeaderType.QA, HeaderType.DETAILS};
        for (int code = 0; code < byCode.length; code++) {
            assertEquals(byCode[code], HeaderType.fromCode(code).get());
        }
        // The codes just past either end give an empty result.
        assertFalse(HeaderType.fromCode(5).isPresent());
        assertFalse(HeaderType.fromCode(-1).isPresent());
    }
}

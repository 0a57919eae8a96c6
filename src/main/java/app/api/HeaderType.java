/*
 * Lists the header item kinds, each with a fixed integer code, and maps a code back to its
 * constant.
 */
package app.api;

import java.util.Arrays;
import java.util.Optional;

public enum HeaderType {
    SUPPORT(0),
    HEADER_PURCHASE(1),
    HEADER_PRODUCT(2),
    QA(3),
    DETAILS(4);

    public final int code;

    HeaderType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order. An unknown code such as 7 yields an empty Optional
     * rather than an exception.
     */
    public static Optional<HeaderType> fromCode(int code) {
        return Arrays.stream(HeaderType.values()).filter(headerType -> matchesCode(code, headerType)).findFirst();
    }

    private static boolean matchesCode(int code, HeaderType headerType) {
        return headerType.code == code;
    }
}

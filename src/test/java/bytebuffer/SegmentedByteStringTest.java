/*
 * Builds a SegmentedByteString over three segments that each hold part of their array, and checks
 * that it behaves like a ByteString of the same twelve bytes. The checks cover size, byteAt with
 * its bounds, equals in both directions, hashCode, copies, range comparisons, and copyTo into both
 * an empty and a non-empty Buffer.
 */
package bytebuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SegmentedByteStringTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static Segment segment(String data, int pos, int limit) {
        return new Segment(bytes(data), pos, limit, false, true);
    }

    /** "ABC" from pos 2, "DEFGH" whole, "IJKLMN" from pos 2 of which 4 bytes are taken. */
    @Test
    public void answersLikeAPlainByteStringOfTheSameBytes() {
        Buffer buffer = new Buffer();
        Segment[] segments = {segment("xxABC", 2, 5), segment("DEFGH", 0, 5), segment("..IJKLMNzz", 2, 8)};
        for (Segment s : segments) buffer.append(s);
        // A count of 12 stops inside the third segment: 3 + 5 + 4 bytes, leaving M and N out.
        SegmentedByteString segmented = new SegmentedByteString(buffer, 12);
        ByteString plain = new ByteString(bytes("ABCDEFGHIJKL"));
        // Wrapping the segments must mark each one shared, since the string now references its
        // array too.
        for (Segment s : segments) assertTrue(s.shared);

        assertEquals(12, segmented.size());
        for (int i = 0; i < 12; i++) assertEquals(plain.byteAt(i), segmented.byteAt(i));
        // -1 and 12 are the nearest positions outside the valid range 0 to 11.
        for (int pos : new int[] {-1, 12}) {
            try {
                segmented.byteAt(pos);
                fail("byteAt(" + pos + ")");
            } catch (ArrayIndexOutOfBoundsException expected) {
            }
        }
        assertTrue(segmented.equals(plain));
        assertTrue(plain.equals(segmented));
        assertNotEquals(segmented, new ByteString(bytes("ABCDEFGHIJKX")));
        assertNotEquals(new ByteString(bytes("ABCDEFGHIJK")), segmented);
        assertEquals(plain.hashCode(), segmented.hashCode());
        assertArrayEquals(bytes("ABCDEFGHIJKL"), segmented.toByteArray());
        assertEquals("ABCDEFGHIJKL", segmented.utf8());

        ByteString probe = new ByteString(bytes("-BCDEFGHIJ-"));
        assertTrue(segmented.rangeEquals(1, probe, 1, 9));
        assertTrue(segmented.rangeEquals(4, probe, 4, 5));
        // The range is in bounds (1 + 10 = 11 bytes of probe), but the last byte compared is
        // probe's trailing '-' against K.
        assertFalse(segmented.rangeEquals(1, probe, 1, 10));
        // The offsets differ, so C is compared with B.
        assertFalse(segmented.rangeEquals(2, probe, 1, 9));
        // 5 + 8 = 13 is past the 12 bytes, so the result is false before any byte is compared.
        assertFalse(segmented.rangeEquals(5, plain, 5, 8));
        assertTrue(plain.rangeEquals(2, segmented, 2, 10));
        assertTrue(segmented.arrayRangeEquals(7, bytes("HIJKL"), 0, 5));
        // An otherOffset of 1 with 5 bytes needs 6 array bytes but the array has only 5, so the
        // result is false.
        assertFalse(segmented.arrayRangeEquals(7, bytes("HIJKL"), 1, 5));

        Buffer copy = new Buffer();
        copy.append(segment("01", 0, 2));
        segmented.copyTo(copy);
        // Two bytes were already there, plus the 12 copied.
        assertEquals(14, copy.size);
        assertEquals(new ByteString(bytes("01ABCDEFGHIJKL")), new SegmentedByteString(copy, 14));
        Buffer empty = new Buffer();
        segmented.copyTo(empty);
        // Copied into an empty buffer, the 12 bytes alone must read back equal to plain.
        assertEquals(plain, new SegmentedByteString(empty, 12));
    }
}

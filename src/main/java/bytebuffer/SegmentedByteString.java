/*
 * Presents a byte string whose bytes stay in the arrays of a Buffer's segments instead of one
 * contiguous array. The constructor walks the buffer's segment chain twice. The first pass sizes
 * the tables. The second records each segment's array, cumulative end offset and start position,
 * and marks the segment shared. Point reads and range comparisons map a logical position to a
 * segment by binary search over the cumulative ends. hashCode, toByteArray and copyTo walk all
 * segments in order, while text, case, substring and reverse operations first copy everything into
 * a plain ByteString.
 */
package bytebuffer;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
    final transient byte[][] segments;
    // First half: cumulative end offsets of the segments; second half: start positions within each segment's data.
    final transient int[] directory;

    /**
     * Takes the first byteCount bytes of buffer; checkOffsetAndCount rejects a count beyond
     * buffer.size, and the first loop counts how many segments are needed to cover it.
     */
    SegmentedByteString(Buffer buffer, int byteCount) {
        super((byte[]) null);
        Util.checkOffsetAndCount(buffer.size, 0, (long) byteCount);
        Segment s = buffer.head;
        int segmentCount = 0;
        int byteCount2 = 0;
        while (byteCount2 < byteCount) {
            // An empty segment met before byteCount is covered aborts construction, since it would
            // add a zero-width entry to directory.
            if (s.limit != s.pos) {
                byteCount2 += s.limit - s.pos;
                segmentCount++;
                s = s.next;
            } else {
                throw new AssertionError("s.limit == s.pos");
            }
        }
        this.segments = new byte[segmentCount][];
        this.directory = new int[(segmentCount * 2)];
        Segment s2 = buffer.head;
        int i = 0;
        int offset = 0;
        while (offset < byteCount) {
            // The segment's array is stored by reference, so reads later go straight to the
            // buffer's memory.
            this.segments[i] = s2.data;
            offset += s2.limit - s2.pos;
            // The last segment may hold more than requested; clamping makes its cumulative end
            // exactly byteCount, e.g. segments of 3 and 5 bytes with byteCount 6 give ends 3 and
            // 6.
            if (offset > byteCount) {
                offset = byteCount;
            }
            this.directory[i] = offset;
            this.directory[this.segments.length + i] = s2.pos;
            // Flags the segment as shared, since this object now references its array.
            s2.shared = true;
            i++;
            s2 = s2.next;
        }
    }

    /**
     * Finds the segment holding logical position pos: searching pos + 1 among the cumulative ends
     * gives the first end greater than pos. With ends [3, 8], pos 2 finds 3 at index 0, pos 3
     * misses 4 and its insertion point 1 comes back through ~i, and pos 7 finds 8 at index 1.
     */
    private int segmentIndex(int pos) {
        int i = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    /**
     * Flattens into a contiguous ByteString for the operations not done segment by segment; each
     * call copies every byte.
     */
    private ByteString asByteString() {
        return new ByteString(toByteArray());
    }

    @Override
    public String base64() {
        return asByteString().base64();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ByteString)) {
            return false;
        }
        ByteString that = (ByteString) o;
        if (that.size() != size() || !rangeEquals(0, that, 0, size())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A cached 0 means not yet computed, so a string whose hash really is 0 is recomputed on
        // each call.
        int result = this.hash;
        if (result != 0) {
            return result;
        }
        // Folds bytes in logical order as 31 * result + byte starting from 1, the same sequence
        // Arrays.hashCode gives over toByteArray().
        int result2 = 1;
        int segmentCount = this.segments.length;
        int s = 0;
        int i = 0;
        while (i < segmentCount) {
            byte[] segment = this.segments[i];
            int segmentOffset = this.directory[segmentCount + i];
            int segmentLimit = this.directory[i];
            int j = segmentOffset;
            // s is the previous cumulative end, so segmentLimit - s is this segment's length;
            // adding the start gives the exclusive end index in its array.
            int end = (segmentLimit - s) + segmentOffset;
            while (j < end) {
                result2 = (result2 * 31) + segment[j];
                j++;
            }
            i++;
            s = segmentLimit;
        }
        this.hash = result2;
        return result2;
    }

    @Override
    public byte byteAt(int pos) {
        // The bound is size(), so any pos outside 0..size()-1 is rejected before the lookup.
        Util.checkOffsetAndCount((long) this.directory[this.segments.length - 1], (long) pos, 1);
        int segment = segmentIndex(pos);
        // Offset inside the segment is pos minus the previous cumulative end, shifted by the
        // segment's start; with ends [3, 8], pos 5 lands 2 past the second segment's start.
        return this.segments[segment][(pos - (segment == 0 ? 0 : this.directory[segment - 1])) + this.directory[this.segments.length + segment]];
    }

    @Override
    public String hex() {
        return asByteString().hex();
    }

    /**
     * No single array holds the bytes, so a fresh copy is returned each call.
     */
    @Override
    byte[] internalArray() {
        return toByteArray();
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Written as offset > size() - byteCount so offset + byteCount is never computed.
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }
        int s = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = s == 0 ? 0 : this.directory[s - 1];
            // Reduces to min(byteCount, directory[s] - offset), the bytes left in segment s; with
            // ends [3, 8], offset 2 and byteCount 4 compare 1 byte in segment 0, then 3 in segment
            // 1.
            int stepSize = Math.min(byteCount, (this.directory[s] - segmentOffset) + segmentOffset - offset);
            if (!other.arrayRangeEquals(otherOffset, this.segments[s], this.directory[this.segments.length + s] + (offset - segmentOffset), stepSize)) {
                return false;
            }
            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
            // After the first step offset sits at the next segment's start, so s + 1 is correct
            // without another search.
            s++;
        }
        return true;
    }

    @Override
    public boolean arrayRangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Also requires byteCount bytes in other from otherOffset, so neither side is read out of
        // range.
        if (offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        int s = segmentIndex(offset);
        while (byteCount > 0) {
            int segmentOffset = s == 0 ? 0 : this.directory[s - 1];
            int stepSize = Math.min(byteCount, (this.directory[s] - segmentOffset) + segmentOffset - offset);
            if (!Util.arrayEquals(this.segments[s], this.directory[this.segments.length + s] + (offset - segmentOffset), other, otherOffset, stepSize)) {
                return false;
            }
            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
            s++;
        }
        return true;
    }

    @Override
    public ByteString toAsciiLowercase() {
        return asByteString().toAsciiLowercase();
    }

    @Override
    public ByteString toAsciiUppercase() {
        return asByteString().toAsciiUppercase();
    }

    @Override
    public int size() {
        // The last cumulative end is the total length.
        return this.directory[this.segments.length - 1];
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return asByteString().substring(beginIndex, endIndex);
    }

    @Override
    public ByteString reverse() {
        return asByteString().reverse();
    }

    @Override
    public String toString() {
        return asByteString().toString();
    }

    @Override
    public byte[] toByteArray() {
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int segmentCount = this.segments.length;
        int s = 0;
        int i = 0;
        while (i < segmentCount) {
            int pos = this.directory[segmentCount + i];
            int nextSegmentOffset = this.directory[i];
            // Copies this segment's length, its cumulative end minus the previous one, to position
            // s of the result.
            System.arraycopy(this.segments[i], pos, result, s, nextSegmentOffset - s);
            i++;
            s = nextSegmentOffset;
        }
        return result;
    }

    @Override
    public String utf8() {
        return asByteString().utf8();
    }

    @Override
    void copyTo(Buffer buffer) {
        int segmentCount = this.segments.length;
        int s = 0;
        int i = 0;
        while (i < segmentCount) {
            int pos = this.directory[segmentCount + i];
            // Despite its name this is an end index in the array: the start plus the segment's
            // length.
            int segmentSize = pos + (this.directory[i] - s);
            Segment segment = new Segment(this.segments[i], pos, segmentSize, true, false);
            // An empty buffer gets a one-segment circular list; otherwise the segment is pushed
            // after the current tail, head.prev.
            if (buffer.head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                buffer.head.prev.push(segment);
            }
            // segmentSize - pos is this segment's length, so s ends as the total byte count.
            s += segmentSize - pos;
            i++;
        }
        buffer.size += (long) s;
    }
}

package bytebuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable sequence of bytes over an array that is never changed after construction. Base64,
 * hex and ASCII case mapping are done by okio.
 */
public class ByteString {
    final byte[] data;
    // 0 until hashCode() has computed it; SegmentedByteString caches its own hash here too.
    transient int hash;
    private transient String utf8;

    ByteString(byte[] data) {
        this.data = data;
    }

    public String utf8() {
        String result = this.utf8;
        if (result == null) {
            result = new String(this.data, StandardCharsets.UTF_8);
            this.utf8 = result;
        }
        return result;
    }

    public String base64() {
        return okio.ByteString.of(this.data).base64();
    }

    public String hex() {
        return okio.ByteString.of(this.data).hex();
    }

    public ByteString toAsciiLowercase() {
        return new ByteString(okio.ByteString.of(this.data).toAsciiLowercase().toByteArray());
    }

    public ByteString toAsciiUppercase() {
        return new ByteString(okio.ByteString.of(this.data).toAsciiUppercase().toByteArray());
    }

    public ByteString substring(int beginIndex, int endIndex) {
        if (beginIndex < 0 || endIndex > this.data.length || beginIndex > endIndex) {
            throw new IllegalArgumentException("beginIndex=" + beginIndex + " endIndex=" + endIndex + " size=" + this.data.length);
        }
        return new ByteString(Arrays.copyOfRange(this.data, beginIndex, endIndex));
    }

    public ByteString reverse() {
        byte[] result = new byte[this.data.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.data[this.data.length - 1 - i];
        }
        return new ByteString(result);
    }

    public byte byteAt(int pos) {
        return this.data[pos];
    }

    public int size() {
        return this.data.length;
    }

    public byte[] toByteArray() {
        return this.data.clone();
    }

    /**
     * The backing array itself, not a copy; callers must not change it.
     */
    byte[] internalArray() {
        return this.data;
    }

    /**
     * Appends one segment sharing this string's array, which is never written to.
     */
    void copyTo(Buffer buffer) {
        if (this.data.length > 0) {
            buffer.append(new Segment(this.data, 0, this.data.length, true, false));
        }
    }

    /**
     * Compares this string's bytes from offset with other's bytes from otherOffset.
     */
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        return other.arrayRangeEquals(otherOffset, this.data, offset, byteCount);
    }

    /**
     * Compares this string's bytes from offset with the array's bytes from otherOffset; false if
     * either range is out of bounds.
     */
    public boolean arrayRangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= this.data.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Util.arrayEquals(this.data, offset, other, otherOffset, byteCount);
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
        return that.size() == this.data.length && that.arrayRangeEquals(0, this.data, 0, this.data.length);
    }

    @Override
    public int hashCode() {
        int result = this.hash;
        if (result != 0) {
            return result;
        }
        result = Arrays.hashCode(this.data);
        this.hash = result;
        return result;
    }

    @Override
    public String toString() {
        return this.data.length == 0 ? "[size=0]" : "[size=" + this.data.length + " hex=" + hex() + "]";
    }
}

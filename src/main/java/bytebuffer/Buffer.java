package bytebuffer;

/**
 * Bytes held in a circular, doubly linked list of segments starting at head (null when empty),
 * with size the total of their readable bytes.
 */
public final class Buffer {
    Segment head;
    long size;

    /**
     * Links segment in as the new tail and counts its bytes. Segments must not be empty.
     */
    void append(Segment segment) {
        if (this.head == null) {
            segment.prev = segment;
            segment.next = segment;
            this.head = segment;
        } else {
            this.head.prev.push(segment);
        }
        this.size += segment.limit - segment.pos;
    }
}

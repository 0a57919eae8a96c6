package app.model;

/**
 * The daily window for sending notifications, as seconds since midnight.
 */
public class SendingInterval {
    public int start;
    public int end;
}

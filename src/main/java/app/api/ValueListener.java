/*
 * Callback receiving an int selector together with a string value.
 */
package app.api;

public interface ValueListener {
    void onEvent(int which, String value);
}

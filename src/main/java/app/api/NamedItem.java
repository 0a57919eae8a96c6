/*
 * Contract for objects whose name string can be both set and read.
 */
package app.api;

public interface NamedItem {
    void setName(String value);
    String getName();
}

/*
 * Common contract for header list items, each reporting its HeaderType.
 */
package app.api;

public interface HeaderItem {
    HeaderType getType();
}

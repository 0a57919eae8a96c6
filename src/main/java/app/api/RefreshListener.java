/*
 * Single no-argument callback; implementers decide what onRefresh does.
 */
package app.api;

public interface RefreshListener {
    void onRefresh();
}

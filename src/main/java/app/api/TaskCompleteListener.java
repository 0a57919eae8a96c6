package app.api;

/**
 * Implemented by the settings screens: the load task calls onTaskFinished when its request ends
 * and buildPreferences when the data has arrived.
 */
public interface TaskCompleteListener {
    void onTaskFinished();
    void buildPreferences();
}

/*
 * Has a single method, so an implementation only needs to handle the sync result code.
 */
package unnamed;

/**
 * Told the result of a class board sync: 1 reloaded, 2 failed.
 */
public interface CourseCallback {

    void onSyncResult(int synResult);
}

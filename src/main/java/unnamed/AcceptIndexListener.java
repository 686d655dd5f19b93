/*
 * Interface with two empty default methods, so an implementer overrides only the index it tracks,
 * and a call for the other index is silently dropped.
 */
package unnamed;

/**
 * Told which answer row the user is acting on (-1 for none): the row being accepted, or the row
 * being replied to. An adapter that tracks only one of them ignores the other.
 */
public interface AcceptIndexListener {
    default void setAcceptingIndex(int acceptingIndex) {
    }

    default void setSelectedIndex(int selectedIndex) {
    }
}

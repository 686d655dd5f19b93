/*
 * Supplies a total count and a count for a given integer type.
 */
package unnamed;

public interface CountProvider {
    int getCount();

    int getCountAt(int type);
}

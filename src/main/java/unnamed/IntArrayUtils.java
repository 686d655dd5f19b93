/*
 * Unboxes an Integer array into an int array. Null input gives null, and an empty input gives the
 * shared EMPTY_INTS.
 */
package unnamed;

public class IntArrayUtils {
    public static final int[] EMPTY_INTS = {};


    public static int[] toPrimitiveArray(Integer[] intsIn) {
        if (intsIn == null) {
            return null;
        } else if (intsIn.length == 0) {
            return EMPTY_INTS;
        }
        final int[] intsOut = new int[intsIn.length];
        for (int i = 0; i < intsIn.length; ++i) {
            // Auto-unboxing throws NullPointerException on a null element.
            intsOut[i] = intsIn[i];
        }
        return intsOut;
    }

}

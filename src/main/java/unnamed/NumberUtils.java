/*
 * Numeric string helpers. One checks that a string parses as an int from 0 to 9, and the other
 * makes a random three-digit string padded with zeros.
 */
package unnamed;

import android.support.annotation.Nullable;
import java.util.Random;

public class NumberUtils {

    public static boolean isSingleDigit(@Nullable String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            // Parse failures are caught below and give false. "05" and "+5" parse to 5 and count,
            // while "10" and "-1" fall outside the range.
            int value = Integer.valueOf(str);
            if (value >= 0 && value <= 9) {
                return true;
            }
            return false;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String randomThreeDigits() {
        int digits = new Random().nextInt(1000);
        String digitsString = "";
        // nextInt(1000) yields 0 to 999. For example, 7 becomes "007", 42 becomes "042" and 512
        // stays "512", so the result is always three characters.
        if (digits < 10) {
            digitsString = "00" + digits;
        } else if (digits < 100) {
            digitsString = "0" + digits;
        } else {
            digitsString = digits + "";
        }
        return digitsString;
    }
}

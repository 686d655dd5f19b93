/*
 * Holds one public static int constant, FLASH_MODE_ON, set to 1.
 */
package unnamed;

public class CameraConstants {
    public static final int FLASH_MODE_ON = 1;
}

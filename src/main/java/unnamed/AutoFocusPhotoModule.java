/*
 * Photo module that reports itself as always available and gives a fixed display rotation value of
 * 90.
 */
package unnamed;

import android.content.Context;

public class AutoFocusPhotoModule extends PhotoModule {

    public AutoFocusPhotoModule(CameraControls controls, Context context) {
        super(controls, context);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int getDisplayRotation() {
        return 90;
    }
}

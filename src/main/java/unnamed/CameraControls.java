/*
 * Wraps the camera screen widgets and forwards user actions to one CaptureListener. A Builder
 * collects the shutter view, torch view, overlay, landscape checkbox and status text. build
 * creates the object, attaches the overlay and status text, then binds listeners. Shutter clicks,
 * flash toggles and overlay taps are relayed to the listener. Landscape toggles only change the
 * grid and hint, and the auto-flash box stores its state in AppPreferences. PhotoModule enables
 * and disables the widgets through setControlsEnabled as the camera opens, previews and captures.
 */
package unnamed;

import android.graphics.Point;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.camera.CameraManager;
import com.obtezo.zuoyeshenqi.afanti.view.CameraOverlay;
import com.obtezo.zuoyeshenqi.afanti.view.FlashTorchView;

public class CameraControls {

    private View takePictureButton;

    private CheckBox flashCheckBox;

    private CameraOverlay overlay;


    // capture listener
    private CaptureListener listener;

    private FlashTorchView flashTorchView;
    private CheckBox autoFlashCheckBox;
    private TextView statusText;
    private CheckBox landscapeCheckBox;
    /**
     * Last flash state passed to the listener; it stays unchanged when a toggle happens while no
     * listener is set.
     */
    private boolean flashOn = false;

    /**
     * The torch view must be set on the Builder, since both flash checkboxes are looked up inside
     * it and a null view throws here.
     */
    private CameraControls(Builder builder) {
        takePictureButton = builder.shutterView;
        flashTorchView = builder.torchView;
        flashCheckBox = (CheckBox) flashTorchView.findViewById(R.id.cbFlash);
        autoFlashCheckBox = (CheckBox) flashTorchView.findViewById(R.id.cbAutoFlash);
        landscapeCheckBox = builder.landscapeCheckBox;
    }

    /**
     * The overlay must not be null, because its tap listener is attached at once. The listener
     * field is read on each tap, so a CaptureListener set later still receives taps.
     */
    private void setOverlay(CameraOverlay overlay) {
        this.overlay = overlay;
        this.overlay.setOnTapToFocusListener(new CameraOverlay.OnTapToFocusListener() {
            @Override
            public void onTapToFocus(Point point) {
                if (listener != null) {
                    listener.onTapToFocus(point);
                }
            }
        });
    }

    private void setStatusText(TextView statusText) {
        this.statusText = statusText;
    }

    /**
     * Unchecking fires the flash change listener only if the box was checked, and that listener
     * then reports flash off.
     */
    void resetFlash() {
        if (flashCheckBox != null) {
            flashCheckBox.setChecked(false);
        }
    }

    private void bindListeners() {
        if (landscapeCheckBox != null) {
            landscapeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    updateHint(checked);
                }
            });
        }

        if (flashCheckBox != null) {
            flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean flashOn) {
                    Analytics.startPageByResId(
                            flashOn ? R.string.umeng1_flash_on : R.string.umeng1_flash_off,
                            null);
                    if (listener != null) {
                        listener.onFlashToggled(flashOn);
                        CameraControls.this.flashOn = flashOn;
                    }
                }
            });
            // A click also sets CameraActivity.guideShown to true, in addition to the change
            // listener above.
            flashCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraActivity.guideShown = true;
                }
            });
        }
        if (autoFlashCheckBox != null) {
            autoFlashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean autoFlash) {
                    // The choice is saved under FLASH_MODE_AUTO, and the torch view collapses with
                    // its icon updated. No CaptureListener method is called, so the camera is not
                    // told here.
                    if (autoFlash) {
                        AppPreferences.getInstance().putBoolean("FLASH_MODE_AUTO", true).applyChanges();
                    } else {
                        AppPreferences.getInstance().putBoolean("FLASH_MODE_AUTO", false).applyChanges();
                    }
                    flashTorchView.collapse();
                    flashTorchView.setFlashIcon(autoFlash);
                }
            });
        }

        if (takePictureButton != null) {
            takePictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.startPageByResId(R.string.umeng1_take_picture, null);
                    // Controls are disabled before the capture starts so repeated taps are
                    // ignored; they stay disabled until a caller enables them again.
                    setControlsEnabled(false);
                    if (listener != null) {
                        listener.onShutterClick();
                    }
                }
            });
        }
    }

    /**
     * The auto-flash checkbox and the torch view are not touched here.
     */
    public void setControlsEnabled(boolean enabled) {
        if (landscapeCheckBox != null) {
            landscapeCheckBox.setEnabled(enabled);
        }
        if (flashCheckBox != null) {
            flashCheckBox.setEnabled(enabled);
        }
        if (takePictureButton != null) {
            takePictureButton.setEnabled(enabled);
        }
        if (overlay != null) {
            overlay.setEnabled(enabled);
        }
    }


    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Checked shows the overlay grid and the longer hint text; unchecked hides the grid and shows
     * the short hint.
     */
    private void updateHint(boolean landscape) {
        if (overlay != null) {
            overlay.setShowGrid(landscape);
        }
        if (statusText != null) {
            statusText.setText(landscape ? "请横屏拍照，文字与参考线平行哦" : "请横屏拍照");
        }
    }

    public void showFocusStatus(CameraManager.FocusStatus status) {
        if (overlay != null) {
            overlay.setFocusStatus(status);
        }
    }

    public void showFocusSuccess() {
        if (overlay != null) {
            overlay.resetFocusPoint();
        }
    }

    public void hideFocusIndicator() {
        if (overlay != null) {
            overlay.flash();
        }
    }

    /**
     * INVISIBLE keeps the widgets' layout space, so surrounding views do not shift when flash is
     * unavailable.
     */
    public void setFlashVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (flashCheckBox != null) {
            flashCheckBox.setVisibility(visibility);
        }
        if (flashTorchView != null) {
            flashTorchView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Has no null check and relies on build having set a non-null overlay.
     */
    public void setFocusEnabled(boolean enabled) {
        overlay.setFocusEnabled(enabled);
    }


    /**
     * As with resetFlash, a real change goes through the change listener, so with a listener set
     * this also switches the camera flash.
     */
    public void setFlashChecked(boolean isFlashOn) {
        if (flashCheckBox != null) {
            flashCheckBox.setChecked(isFlashOn);
        }
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Expands the torch view so the flash choices show; PhotoModule calls this on a dark scene.
     */
    public void refreshFlashTorch() {
        flashTorchView.expand();
    }

    public static class Builder {

        private View shutterView;
        private FlashTorchView torchView;
        private CameraOverlay overlay;
        private TextView statusText;
        private CheckBox landscapeCheckBox;

        public Builder setShutterView(View shutterView) {
            this.shutterView = shutterView;
            return this;
        }

        public Builder setHintViews(
                CheckBox landscapeCheckBox,
                TextView instruction) {
            this.landscapeCheckBox = landscapeCheckBox;
            this.statusText = instruction;
            return this;
        }

        public Builder setOverlay(CameraOverlay overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder setTorchView(FlashTorchView torchView) {
            this.torchView = torchView;
            return this;
        }

        /**
         * Order matters: the constructor needs the torch view, setOverlay needs a non-null
         * overlay, and listeners are bound last on the finished object.
         */
        public CameraControls build() {
            CameraControls controls = new CameraControls(this);
            controls.setOverlay(this.overlay);
            controls.setStatusText(statusText);
            controls.bindListeners();
            return controls;
        }
    }

    /**
     * Receives shutter clicks, overlay tap points and flash checkbox changes; PhotoModule
     * implements it.
     */
    public interface CaptureListener {
        void onShutterClick();

        void onTapToFocus(final Point point);

        void onFlashToggled(boolean flashOn);
    }
}

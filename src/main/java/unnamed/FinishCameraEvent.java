package unnamed;

/**
 * Posted when the screens over the camera should close (CameraActivity finishes on it).
 */
public class FinishCameraEvent {
}

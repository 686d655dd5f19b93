/*
 * Holds one path string, fixed when the event is built.
 */
package unnamed;

/**
 * Posted on the event bus with the file an album picture is to be saved to before it is cropped.
 */
public class ImagePathEvent {
    public final String path;

    public ImagePathEvent(String path) {
        this.path = path;
    }
}

/*
 * A single-method listener; implementers react to one crop box being removed.
 */
package unnamed;

/**
 * Told when a crop box leaves the crop view; type is the box's id.
 */
public interface OnCropBoxRemovedListener {
    void onCropBoxRemoved(int type);
}

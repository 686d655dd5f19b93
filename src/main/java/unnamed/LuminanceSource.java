package unnamed;

/**
 * This is an image of per-pixel luminance bytes. Width and height are fixed at construction and
 * are not validated.
 */
public abstract class LuminanceSource {

  private final int width;
  private final int height;

  protected LuminanceSource(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * @return width of image from {@link #getRow(int, byte[])}
   */
  public final int getWidth() {
    return width;
  }

  /**
   * @return height of image from {@link #getMatrix()}
   */
  public final int getHeight() {
    return height;
  }

  /**
   * @return true if this implementation supports crop()
   */
  public boolean isCropSupported() {
    return false;
  }

  /**
   * Returns a new object with cropped image data. Only callable if isCropSupported() is true.
   *
   * @param left   The left coordinate
   * @param top    The top coordinate
   * @param width  The width of the rectangle to crop.
   * @param height The height of the rectangle to crop.
   * @return A cropped version of this object.
   */
  public LuminanceSource crop(int left, int top, int width, int height) {
    // The base class always throws here, so callers must check isCropSupported first.
    throw new RuntimeException("This luminance source does not support cropping.");
  }

  /**
   * @return true if this implementation supports rotation.
   */
  public boolean isRotateSupported() {
    return false;
  }

  /**
   * Returns a new object with rotated image data.
   * Only callable if {@link #isRotateSupported()} is true.
   *
   * @return A rotated version of this object.
   */
  public LuminanceSource rotate() {
    // The base class always throws here, so callers must check isRotateSupported first.
    throw new RuntimeException("This luminance source does not support rotation.");
  }

  /**
   * Fetches one row of luminance data.
   *
   * @param y  The row to fetch
   * @param row An optional preallocated array.
   * @return An array containing the luminance data.
   */
  public abstract byte[] getRow(int y, byte[] row);

  /**
   * Fetches luminance data for the whole image.
   *
   * @return A row-major 2D array of luminance values.
   */
  public abstract byte[] getMatrix();

}

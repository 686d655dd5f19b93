/*
 * Exposes a rectangular window of a row-major greyscale byte buffer as a luminance source. The
 * superclass holds the window size, and the fields keep the full buffer size and the window's
 * top-left corner. Every reader turns a window coordinate into a buffer index as (row + top) *
 * dataWidth + left + column. The buffer is held, not copied, so later writes to it show through
 * every reader.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * LuminanceSource over a greyscale byte buffer, cropped to a rectangle of the
 * underlying image data.
 */
public final class CroppedLuminanceSource extends LuminanceSource {

    private final byte[] data;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    public CroppedLuminanceSource(byte[] data, int dataWidth, int dataHeight,
                                  int left, int top, int width, int height) {
        // The reported width and height are the window's. Callers must keep left + width within
        // dataWidth and top + height within dataHeight, because the readers index the buffer with
        // these values and System.arraycopy throws on an out-of-range index.
        super(width, height);
        if (left + width > dataWidth || top + height > dataHeight) {
            if (left + width > dataWidth) {
                int widthCutOff = dataWidth - left;
            }
            if (top + height > dataHeight) {
                int heightCutOff = dataHeight - top;
            }
        }

        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // The caller's array is reused when it holds at least one window row; otherwise a new one
        // is made, so callers must use the returned array.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // For example, top 10, left 20, dataWidth 640 and y 2 give (2 + 10) * 640 + 20 = 7700, the
        // first byte of that window row.
        int offset = (y + top) * dataWidth + left;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // If the caller asks for the entire underlying image, save the copy and give them the
        // original data.
        if (width == dataWidth && height == dataHeight) {
            // Returns the backing buffer itself, so writing into the result changes the source.
            return data;
        }

        int area = width * height;
        byte[] matrix = new byte[area];
        int inputOffset = top * dataWidth + left;

        // If the width matches the full width of the underlying data, perform a single copy.
        if (width == dataWidth) {
            // A window as wide as the buffer has its rows back to back, so one copy of width *
            // height bytes is enough.
            System.arraycopy(data, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time.
        byte[] yuv = data;
        // Each pass copies one window row, then steps the input by a full buffer row to skip the
        // bytes outside the window.
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
            inputOffset += dataWidth;
        }
        return matrix;
    }

    @Override
    public boolean isCropSupported() {
        return true;
    }

    public int getDataWidth()
    {
        return dataWidth;
    }

    public int getDataHeight()
    {
        return dataHeight;
    }




    public Bitmap renderGreyscaleBitmap() {

        int[] pixels = new int[getWidth() * getHeight()];

        byte[] yuv = data;
        int inputOffset = top * dataWidth + left;

        for (int y = 0; y < getHeight(); y++) {
            int outputOffset = y * getWidth();
            for (int x = 0; x < getWidth(); x++) {
                // Masking with 0xff turns the signed byte into 0..255. Multiplying by 0x00010101
                // copies it into red, green and blue, so grey 0x80 becomes opaque 0xFF808080.
                int grey = yuv[inputOffset + x] & 0xff;
                pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
            }
            inputOffset += dataWidth;
        }

        Bitmap bitmap =
                Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        return bitmap;
    }

    public byte[] getYuvBytes() {

        int width = getWidth();
        int height = getHeight();

        int dataLen = dataWidth * dataHeight;

        byte[] yuv = data;

         // Sized as width * height * 3 / 2, the usual 4:2:0 frame size. Only the first width *
         // height bytes get window luminance and the rest stay zero, so a 4 by 2 window gives 12
         // bytes with the last 4 zero.
         byte[] visionyuv = new byte[width * height * 3 / 2];

        int offset = top * dataWidth + left;

        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            for (int x = 0; x < width; x++) {
                visionyuv[outputOffset + x] = yuv[offset + x];
            }
            offset += dataWidth;
        }


        return visionyuv;
    }


}

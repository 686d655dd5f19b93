/*
 * Holds an activity result code and its Intent data as one event; EventPoster.postActivityResult
 * fills both and posts it.
 */
package unnamed;

import android.content.Intent;

public class ActivityResultEvent {
    public static final int DEFAULT_CODE = 1;
    private int code;
    private Intent data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }
}

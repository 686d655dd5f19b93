/*
 * An AsyncTask whose background step does nothing and returns null; the constructor's string is
 * only stored in value.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * 后台任务,doInBackground 不做任何操作
 */
public class StringParamTask extends AsyncTask {
    private String value = null;

    public StringParamTask(String value) {
        this.value = value;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }
}

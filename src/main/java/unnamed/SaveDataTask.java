/*
 * Background task that writes one Serializable value under a key through StorageWriter. It holds
 * the Context only weakly, so a pending task does not keep it alive.
 */
package unnamed;

import android.content.Context;

import com.obtezo.zuoyeshenqi.afanti.task.EasyTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class SaveDataTask extends EasyTask {

    private final WeakReference<Context> contextRef;
    private final Serializable data;
    private final String key;

    @Override
    public Object doInBackground(Object[] params) {
        return saveData((Void[]) params);
    }

    public SaveDataTask(Context context, Serializable data, String key) {
        super(context);
        this.contextRef = new WeakReference<>(context);
        this.data = data;
        this.key = key;
    }

    public Void saveData(Void... params) {
        // If the context has already been collected, get returns null and StorageWriter receives
        // that null.
        StorageWriter.save(contextRef.get(), data, key);
        return null;
    }


}

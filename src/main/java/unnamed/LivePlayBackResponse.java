/*
 * Response that pairs the inherited meta with a playback data object, which can be read and
 * replaced.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.LivePlayBack;

public class LivePlayBackResponse extends BaseResponse2 {

    private LivePlayBack data;

    public LivePlayBack getData() {
        return data;
    }

    public void setData(LivePlayBack data) {
        this.data = data;
    }
}

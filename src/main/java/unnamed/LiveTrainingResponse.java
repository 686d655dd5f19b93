/*
 * Response that pairs the inherited meta with a live training data object, which can be read and
 * replaced.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.LiveTraining;

public class LiveTrainingResponse extends BaseResponse2 {

    private LiveTraining data;

    public LiveTraining getData() {
        return data;
    }

    public void setData(LiveTraining data) {
        this.data = data;
    }

}

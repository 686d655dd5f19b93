/*
 * Static helpers that wrap values in event objects and post them on the default EventBus, where
 * subscribers receive them by the event's type.
 */
package unnamed;

import android.content.Intent;

import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/***
 * 事件发送
 */
public class EventPoster {

    public static void postFinishScreensEvent() {
        EventBus.getDefault().post(new FinishScreensEvent());
    }


    public static void postFinishCameraEvent() {
        EventBus.getDefault().post(new FinishCameraEvent());
    }

    /***
     * 微信回调结果
     */
    public static void postWxResponse(BaseResp resp) {
        EventBus.getDefault().post(new WxResultEvent(resp));
    }

    /***
     * Activity返回结果
     */
    public static void postActivityResult(int code, Intent data) {
        // Code and Intent are wrapped in an ActivityResultEvent so that subscribers receive both
        // together.
        ActivityResultEvent event = new ActivityResultEvent();
        event.setCode(code);
        event.setData(data);
        EventBus.getDefault().post(event);
    }

    /***
     * 发送{@link EnglishWordEntity}
     */
    public static void postEnglishWord(EnglishWordEntity entity) {
        // Posted as is, so subscribers match on EnglishWordEntity itself.
        EventBus.getDefault().post(entity);
    }

}

package unnamed;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCallbacks {

    //调用js-web端的回调函数，传出两个参数，success、fail
    public static void invokeJsCallback(WebView webView, JSONArray jsArray, boolean success, String data){
        final int paramNum = jsArray.length();
        try {
            if(paramNum > 1 ){
                JSONObject jsonObject = jsArray.getJSONObject(1);
                final String jsName =  success ? jsonObject.getString("success") : jsonObject.getString("fail");
                webView.loadUrl("javascript:"
                        + jsName + "(" + JSONObject.quote(buildResponse(success, data).toString()) + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //把获得的数据封装成 JavaScript 调用的格式
    public static JSONArray buildResponse(boolean success, String data) {
        JSONArray resArr = new JSONArray();
        try {
            JSONObject jobj1 = new JSONObject();
            jobj1.put("status", success ? 0 : 1);
            jobj1.put("msg", success ? "success" : "fail");
            resArr.put(jobj1);

            JSONObject jobj2 = new JSONObject();
            try {
                JSONArray jsArray = new JSONArray(data);
                jobj2.put("result", jsArray);
                resArr.put(jobj2);
            } catch (JSONException e1) {
                try{
                    JSONObject jDtata = new JSONObject(data);
                    jobj2.put("result", jDtata);
                    resArr.put(jobj2);
                } catch (JSONException e2){
                    jobj2.put("result", data);
                    resArr.put(jobj2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resArr;
    }
}

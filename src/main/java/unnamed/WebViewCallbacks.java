/*
 * Answers a page request by calling back into its JavaScript. The second element of the request
 * array must be an object naming a "success" and a "fail" function; one is chosen by the outcome
 * and called through a javascript: URL. Its single argument is the quoted JSON text of
 * buildResponse, so the page receives a string. That response holds a status object (0/"success"
 * or 1/"fail"), then a result object.
 */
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
            // With one element or none there is no callback object, so nothing is called. A
            // missing function name or a non-object element is caught and only printed.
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
            JSONObject statusObj = new JSONObject();
            statusObj.put("status", success ? 0 : 1);
            statusObj.put("msg", success ? "success" : "fail");
            resArr.put(statusObj);

            JSONObject resultObj = new JSONObject();
            try {
                // The data is tried first as a JSON array, then as an object, and is otherwise
                // stored as a plain string. For example, "ok" stays "ok".
                JSONArray jsArray = new JSONArray(data);
                resultObj.put("result", jsArray);
                resArr.put(resultObj);
            } catch (JSONException e1) {
                try{
                    JSONObject jsonObject = new JSONObject(data);
                    resultObj.put("result", jsonObject);
                    resArr.put(resultObj);
                } catch (JSONException e2){
                    resultObj.put("result", data);
                    resArr.put(resultObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resArr;
    }
}

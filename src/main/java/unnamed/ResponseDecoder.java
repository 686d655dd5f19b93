/*
 * Pulls status codes, messages and data out of server reply strings without throwing. Two reply
 * shapes appear. One is a JSON array of objects, with the status object first. The other is a JSON
 * object with meta and data members. The single-object helpers parse one object, and the indexed
 * helpers pick an array element and pass it to them. Failures are caught and logged, and the
 * caller gets a fallback value instead: 1000 from getStatus, -1 from the other int and long
 * readers, and null from the string readers and the parse methods.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDecoder {
    public static int getStatus(String data) {
        // The fallback here is 1000, not -1, so checks against -1 or -2 do not match an unreadable
        // status.
        int status = 1000;
        try {
            JSONObject jsonObject = new JSONObject(data);
            status = jsonObject.getInt("status");
        } catch (JSONException e) {
            AppLog.logVerbose("Status decoder", e.toString());
        }
        return status;
    }

    public static int getStatusField(String data, String field) {
        int status = -1;
        try {
            JSONObject jsonObject = new JSONObject(data);
            status = jsonObject.getInt(field);
        } catch (JSONException e) {
            AppLog.logVerbose("Status decoder", e.toString());
        }
        return status;
    }

    public static long getLongField(String data, String field) {
        long value = -1;
        try {
            JSONObject jsonObject = new JSONObject(data);
            value = jsonObject.getLong(field);
        } catch (JSONException e) {
            AppLog.logVerbose("Status decoder", e.toString());
        }
        return value;
    }

    public static String getMsg(String data) {
        String msg = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            msg = jsonObject.getString("msg");
        } catch (JSONException e) {
            AppLog.logVerbose("Status decoder", e.toString());
        }
        return msg;
    }

    public static String getStringField(String data, String field) {
        String value = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            value = jsonObject.getString(field);
        } catch (JSONException e) {
            AppLog.logVerbose("Status decoder", e.toString());
        }
        return value;
    }

    public static int getStatusAt(String data, int index, String field) {
        int status = -1;
        try {
            // Null data returns -1 before any parsing.
            if (data == null)
                return status;
            JSONArray jsonArray = new JSONArray(data);
            // An index past the end also gives -1. For example, on [{"status":0}] index 0 gives 0
            // and index 1 gives -1.
            if (index < jsonArray.length()) {
                // getString turns the element back into JSON text, which getStatusField then
                // parses again.
                status = ResponseDecoder.getStatusField(jsonArray.getString(index), field);
            }
        } catch (Exception exp) {
            AppLog.logVerbose("Status decoder getStatusFromResponse", exp.toString());
        }
        return status;
    }

    public static int getFirstStatus(String data) {
        return getStatusAt(data, 0, "status");
    }

    public static String getMsgAt(String data, int index, String field) {
        String msg = null;
        try {
            if (data == null)
                return msg;
            JSONArray jsonArray = new JSONArray(data);
            if (index < jsonArray.length()) {
                // Unlike the status readers, a missing field yields an empty string here. Null
                // data or an index past the end yields null.
                msg = jsonArray.getJSONObject(index).optString(field, "");
            }
        } catch (Exception exp) {
            AppLog.logVerbose("Message decoder getStatusFromResponse", exp.toString());
        }
        return msg;
    }

    public static String getFirstMsg(String data) {
        return getMsgAt(data, 0, "msg");
    }

    /**
     * Works like getStatusAt without the explicit null check. Any failure here also ends in -1.
     */
    public static int getStatusAtIndex(String data, int index, String field) {
        int status = -1;
        try {
            JSONArray jsonArray = new JSONArray(data);
            if (index < jsonArray.length()) {
                status = ResponseDecoder.getStatusField(jsonArray.getString(index), field);
            }
        } catch (Exception exp) {
            AppLog.logVerbose("Status decoder getStatusFromResponse", exp.toString());
        }
        return status;
    }

    public static long getLongAt(String data, int index, String field) {
        long value = -1;
        try {
            JSONArray jsonArray = new JSONArray(data);
            if (index < jsonArray.length()) {
                value = ResponseDecoder.getLongField(jsonArray.getString(index), field);
            }
        } catch (Exception exp) {
            AppLog.logVerbose("Status decoder getStatusFromResponse", exp.toString());
        }
        return value;
    }

    /**
     * Reads the status from element 0 of an already parsed array. An empty array gives -1.
     */
    public static int getStatusFromArray(JSONArray jsonArray) {
        int status = -1;
        try {
            if (jsonArray.length() > 0) {
                status = ResponseDecoder.getStatusField(jsonArray.getString(0), "status");
            }
        } catch (Exception exp) {
            AppLog.logVerbose("Status decoder getStatusFromJSONArray", exp.toString());
        }
        return status;
    }

    public static ApiResult parseResult(String data) {
        ApiResult result = null;
        try {
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray.length() > 0) {
                String dataStr = jsonArray.getString(0);
                // Status and message are read independently. A first element with a status but no
                // msg gives a result with that status and a null message.
                int status = ResponseDecoder.getStatus(dataStr);
                String message = ResponseDecoder.getMsg(dataStr);
                result = new ApiResult(status, message);
            }
        } catch (Exception e) {
            AppLog.logVerbose("Status decoder getStatusResultFromResponse", e.toString());
            result = null;
        }
        return result;
    }

    public static ApiResult parseMeta(String data) {
        ApiResult result = null;
        try {
            // Null or empty input returns null without parsing. A reply with no meta member also
            // gives null, so callers must check for null before reading the status.
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("meta")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("meta");
                    // The meta object is turned back into text so getStatus and getMsg can be
                    // reused. A meta without a status gives 1000.
                    int status = ResponseDecoder.getStatus(resultJsonObject.toString());
                    String message = ResponseDecoder.getMsg(resultJsonObject.toString());
                    result = new ApiResult(status, message);
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("Status decoder getResultFromExceptiveResponse", e.toString());
            result = null;
        }
        return result;
    }

    public static String getData(String data) {
        String dataStr = null;
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // Only a data member that is an object is returned, as JSON text. A data member of
                // any other type throws inside and gives null.
                if (jsonObject != null && jsonObject.has("data")) {
                    JSONObject resultJsonObject = jsonObject.getJSONObject("data");
                    dataStr = resultJsonObject.toString();
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("Status decoder getDataFromExceptiveResponse", e.toString());
        }
        return dataStr;
    }
}

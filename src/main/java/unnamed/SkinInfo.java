/*
 * Describes one entry of a skin listing by extending Skin with an id, size, download URL, MD5,
 * display name, image URL and payment fields. The JSON constructor fills both inherited and own
 * fields and derives the local package file from the download URL and resource name. parseSkinList
 * turns a whole response array into a list, which may start with a built-in default entry made by
 * reset.
 */
package unnamed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinInfo extends Skin {

    private long skinInfoId;
    private long size;
    private String downloadUrl;
    private String md5;

    private String displayName;
    private String imageUrl;

    private int payType;
    private int price;
    private int payResult;

    public SkinInfo() {
        super();
    }

    public SkinInfo(JSONObject jsonObject) {
        super();

        // Each lookup passes its own default, an empty string or 0, for use when the key is
        // missing.
        skinInfoId = ObtezoUtils.getJsonInt(jsonObject, "skin_info_id", 0);
        imageUrl = ObtezoUtils.getJsonString(jsonObject, "image_url", "");
        downloadUrl = ObtezoUtils.getJsonString(jsonObject, "download_url", "");
        md5 =  ObtezoUtils.getJsonString(jsonObject, "md5", "");
        // res_name goes into the inherited name field, which SkinManager uses when it builds paths
        // and matches files.
        name =  ObtezoUtils.getJsonString(jsonObject, "res_name", "");
        displayName =  ObtezoUtils.getJsonString(jsonObject, "display_name", "");
        packageName =  ObtezoUtils.getJsonString(jsonObject, "package_name", "");
        size =  ObtezoUtils.getJsonLong(jsonObject, "size", 0L);

        version =  ObtezoUtils.getJsonInt(jsonObject, "skin_version", 0);
        payType = ObtezoUtils.getJsonInt(jsonObject, "pay_type",0);
        price = ObtezoUtils.getJsonInt(jsonObject, "price",0);
        payResult = ObtezoUtils.getJsonInt(jsonObject, "pay_result",0);

        // The file is set only when both URL and name are present and SkinConfig returns a
        // non-empty path; otherwise it stays null, and SkinManager.loadSkin rejects the skin as
        // invalid.
        if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(name)) {
            String resPath = SkinConfig.buildSkinPath(downloadUrl, name);
            if (!TextUtils.isEmpty(resPath))
                setFile(new File(resPath));
        }

    }

    /**
     * Turns this object into the built-in default entry: "normal" matches SkinManager's default
     * skin name, and "localhost" matches the URL SkinManager passes to buildSkinPath for the
     * bundled skin. md5, packageName, file, version and payResult are left unchanged, and it
     * returns this so it can be chained.
     */
    public SkinInfo reset() {
        this.skinInfoId = 0;
        this.name = "normal";
        this.displayName = "默认";
        this.size = 0;
        this.downloadUrl = "localhost";
        this.payType = 0;
        this.price = 0;
        return this;
    }

    public long getSkinInfoId() {
        return skinInfoId;
    }

    public void setSkinInfoId(long skinInfoId) {
        this.skinInfoId = skinInfoId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }


    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPayResult() {
        return payResult;
    }

    public void setPayResult(int payResult) {
        this.payResult = payResult;
    }

    /**
     * Expects element 1 to hold the skin array as JSON text and an optional element 2 to be an
     * object for the default entry; element 0 is not read. With fewer than two elements it returns
     * null rather than an empty list. For example, [x, "[{..},{..}]", {"display_name":"Classic"}]
     * gives three entries with the default first.
     */
    @Nullable
    public static ArrayList<SkinInfo> parseSkinList(String response) throws JSONException {
        JSONArray result = new JSONArray(response);

        ArrayList<SkinInfo> skinList = null;
        if (result.length() > 1) {
            skinList = new ArrayList<SkinInfo>();

            if (result.length() > 2) {
                JSONObject json = result.getJSONObject(2);
                // The default entry is added only when the object has display_name; a missing
                // image_url becomes an empty string.
                if (json.has("display_name")) {
                    SkinInfo defaultSkin = new SkinInfo().reset();
                    defaultSkin.setDisplayName(json.optString("display_name", "默认"));
                    defaultSkin.setImageUrl(json.optString("image_url", ""));
                    skinList.add(defaultSkin);
                }
            }

            // Element 1 is parsed again as JSON text, so the skin array may arrive as a string
            // inside the outer array.
            JSONArray dataArray = new JSONArray(result.getString(1));
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject rowJson = dataArray.getJSONObject(i);
                SkinInfo skinInfo = new SkinInfo(rowJson);
                skinList.add(skinInfo);
            }
        }

        return skinList;
    }

}

/*
 * Carries the five query values of an image search link (file path, image hash, partner id,
 * timestamp and sign) between a Uri and an object, and checks them. fromUri reads the values from
 * a link and toUri writes them back under the same parameter names. isValid requires the expected
 * partner id, a matching two-stage signature, a file whose hash equals imageHash, and a current
 * time before a fixed cutoff. isFileMatching checks only the file hash.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Params needed for image search, usually passed in a uri.
 */
public class ImageSearchParams {
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }


    private String path;  // 文件绝对路径
    private String timestamp; // 时间戳
    private String sign;  // 签名
    private String partnerId; // 合作id
    private String imageHash; // 图像md5


    /**
     * A null uri gives null. A missing query parameter leaves its field null.
     */
    public static ImageSearchParams fromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        ImageSearchParams params = new ImageSearchParams();
        params.path = uri.getQueryParameter("path");
        params.timestamp = uri.getQueryParameter("timestamp");
        params.sign = uri.getQueryParameter("sign");
        params.partnerId = uri.getQueryParameter("partner_id");
        params.imageHash = uri.getQueryParameter("image_hash");
        return params;
    }

    /**
     * Values are joined without encoding, under the same names that fromUri reads.
     */
    public Uri toUri() {
        return Uri.parse("app://search.example/open_search?path=" + path + "&image_hash=" + imageHash +
                "&partner_id=" + partnerId + "&timestamp=" + timestamp + "&sign=" + sign);
    }

    public boolean isValid() {

        boolean signMatching = false;

        // Stage one hashes "image_hash=…&partner_id=…&timestamp=…". Stage two appends the fixed
        // partner key to that hash and hashes again, and the result must equal sign.
        String inputLight = "image_hash=" + imageHash + "&partner_id=" + partnerId + "&timestamp=" + timestamp;

        inputLight = FileHasher.md5(inputLight);

        inputLight += "&partner_key=PARTNER_KEY_PLACEHOLDER";
        inputLight = FileHasher.md5(inputLight);

        // The File is built before the partner check, so a null path throws NullPointerException
        // even when the partner id is wrong.
        File file = new File(path);

        String fileHash = FileHasher.md5(file);

        // 1. 使用timestamp partner_key partner获取到sign
        // 2. 使用path获取imageHash, 和传过来的比较
        // 3. 判断sign 如果是之前的, 有效, 否则无效

        if (!TextUtils.equals(partnerId, "PARTNER_ID_PLACEHOLDER")) {
            return false;
        }

        // If either hash is null, signMatching stays false and the link is rejected.
        if (inputLight != null && fileHash != null) {
            if (fileHash.equals(imageHash) && inputLight.equals(sign)) {
                signMatching = true;
            }
        }

        if (!signMatching) {
            return false;
        }

        // This value is compared with System.currentTimeMillis, so both sides are in milliseconds.
        // From that instant on, every link fails, whatever its timestamp field holds.
        long timestampSeconds = 1491281132000L;
        long now = System.currentTimeMillis();
        if(now >= timestampSeconds) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the file exists and FileHasher.md5 of it equals imageHash. Because
     * existence is checked first, a missing file fails even when imageHash is null.
     */
    public boolean isFileMatching() {
        boolean fileMatching = false;

        File file = new File(path);
        if (file.exists() && TextUtils.equals(FileHasher.md5(file), imageHash)) {
            fileMatching = true;
        }

        return fileMatching;
    }

}

/*
 * Holds one process-wide user object, created eagerly, that extends User with telephone, push,
 * cash-balance and VIP fields. initWithJSONObject fills it from a server JSON object. clearAll
 * empties the user-specific parts but keeps the device's install and push ids, and checkInstallId
 * fills installId when it is empty. Changes to the cash balance are passed on to the listeners
 * registered with it.
 */
package com.obtezo.zuoyeshenqi.afanti.utils;

import android.content.Context;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.InstallationIdManager;

/**
 * The signed-in user of this device (one instance), plus the device's install and push ids.
 * An anonymous user has userID -1 (after clearAll) or 0.
 */
public class UserInfo extends User {

    /**
     * Told when setCashBalance changes the balance text.
     */
    public interface CashBalanceChangeListener {
        void onCashBalanceChanged();
    }

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final UserInfo instance = new UserInfo();

    /**
     * Starts out null; checkInstallId fills it when it is empty.
     */
    public String installId;
    private String telephone;
    private String pushId;
    private String pushChannel;
    private String cashBalance;
    private int isVip;
    private String vipValidity;
    private int vipDate;
    /**
     * Kept in registration order without duplicates; setCashBalance notifies the listeners in that
     * order.
     */
    private final List<CashBalanceChangeListener> cashBalanceListeners = new ArrayList<>();

    public static UserInfo getInstance() {
        return instance;
    }

    /**
     * Fills the user from the login or user-info JSON. user_id is required; the other keys are
     * read when present. A birthday (yyyyMMdd) that does not parse throws ParseException.
     */
    public void initWithJSONObject(JSONObject json) throws JSONException, ParseException {
        // getInt throws JSONException when user_id is absent or cannot be read as an int, and
        // because it comes first, nothing has been changed at that point.
        setUserId(json.getInt("user_id"));
        if (json.has("user_name")) setUserName(json.getString("user_name"));
        if (json.has("real_name")) setRealName(json.getString("real_name"));
        if (json.has("user_photo_url")) iconURL = json.getString("user_photo_url");
        if (json.has("telephone")) telephone = json.getString("telephone");
        // Some keys are read as ints and others as strings; a present key with a value that cannot
        // be converted throws JSONException and leaves the fields set so far as they are.
        if (json.has("account_balance")) setAccount_balance(json.getInt("account_balance"));
        if (json.has("adopted_num")) setNum_accepted(json.getString("adopted_num"));
        if (json.has("adoption_num")) setNum_accepting(json.getString("adoption_num"));
        if (json.has("post_num")) setNum_post(json.getString("post_num"));
        if (json.has("image_search_num")) setNum_search(json.getString("image_search_num"));
        if (json.has("participated_post_num")) setNum_reply(json.getString("participated_post_num"));
        if (json.has("gender")) setSextual(json.getString("gender"));
        if (json.has("constellation")) setStar_sign(json.getString("constellation"));
        if (json.has("age")) setAge(json.getString("age"));
        if (json.has("grade")) setGrade(json.getString("grade"));
        if (json.has("identity")) setUserIdentity(json.getString("identity"));
        if (json.has("qq")) setQQ(json.getString("qq"));
        if (json.has("attention_num")) setAttentionNum(json.getInt("attention_num"));
        if (json.has("fan_num")) setFanNum(json.getInt("fan_num"));
        if (json.has("invite_code")) setInviteCode(json.getString("invite_code"));
        if (json.has("used_invite_code")) setUsedInviteCode(json.getString("used_invite_code"));
        if (json.has("user_type")) setUserType(json.getInt("user_type"));
        if (json.has("user_certify")) setUserCertify(json.getInt("user_certify"));
        if (json.has("user_star")) setFcloverLevel(json.getInt("user_star"));
        if (json.has("user_id_secret")) setSecretId(json.getString("user_id_secret"));
        // A missing or empty birthday skips parsing and leaves the current birthday unchanged
        // rather than clearing it.
        String birthday = json.optString("birthday", "");
        if (!TextUtils.isEmpty(birthday)) {
            // Parsing comes last, so a bad birthday throws only after every other field has
            // already been updated.
            setBirthday(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(birthday));
        }
    }

    /**
     * Signs the user out in memory; the install and push ids stay, they belong to the device.
     */
    public void clearAll() {
        clearUser();
        // The fields below belong to this class, not to User, so they are reset here by hand.
        telephone = null;
        cashBalance = null;
        isVip = 0;
        vipValidity = null;
        vipDate = 0;
        setSecretId(null);
    }

    public String getInstallId() {
        return installId;
    }

    /**
     * Makes sure this device has its install id (read back or newly made by InstallationIdManager).
     */
    public void checkInstallId(Context context) {
        // InstallationIdManager is asked only when no id is held, so repeated calls keep the first
        // id.
        if (TextUtils.isEmpty(installId)) {
            installId = InstallationIdManager.getInstance().getOrCreateInstallId();
        }
    }

    /**
     * Sets the grade; with save, it is also kept in the preferences (GRADE) for the next start.
     */
    public void setGrade(String grade, boolean save) {
        setGrade(grade);
        if (save) {
            // Without save, the new grade is held only in this object.
            AppPreferences.getInstance().putString("GRADE", grade).applyChanges();
        }
    }

    public String getName() {
        return getUserName();
    }

    /**
     * The nickname, or the telephone number when there is none.
     */
    public String getDisplayName() {
        // TextUtils.isEmpty treats null and an empty string alike, so either one falls back to the
        // telephone, which may itself be null.
        return TextUtils.isEmpty(getUserName()) ? telephone : getUserName();
    }

    public String getIdentity() {
        return getUserIdentity();
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushChannel() {
        return pushChannel;
    }

    public void setPushChannel(String pushChannel) {
        this.pushChannel = pushChannel;
    }

    public String getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(String cashBalance) {
        // TextUtils.equals handles null, so setting the same text again, or null over null,
        // notifies nobody.
        boolean changed = !TextUtils.equals(this.cashBalance, cashBalance);
        this.cashBalance = cashBalance;
        if (changed) {
            // A copy of the list is iterated, so a listener can add or remove listeners during its
            // callback without a ConcurrentModificationException.
            for (CashBalanceChangeListener listener : new ArrayList<>(cashBalanceListeners)) {
                listener.onCashBalanceChanged();
            }
        }
    }

    public void addOnCashBalanceChangeListener(CashBalanceChangeListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per change.
        if (listener != null && !cashBalanceListeners.contains(listener)) {
            cashBalanceListeners.add(listener);
        }
    }

    public void removeOnCashBalanceChangeListener(CashBalanceChangeListener listener) {
        // Removing a listener that was never registered, or null, does nothing.
        cashBalanceListeners.remove(listener);
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public void setVipValidity(String vipValidity) {
        this.vipValidity = vipValidity;
    }

    public void setVipDate(int vipDate) {
        this.vipDate = vipDate;
    }
}

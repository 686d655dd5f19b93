/*
 * Shows the signed-in user's profile and lets them edit it, using the UserInfo singleton as the
 * source and cache of every shown value. onCreate builds the ProfileEditDialog presenter and opens
 * the "CONFIG_SP_ACCOUNT" preferences before initViews and bindListeners, because both read them.
 * Tapping a row opens a presenter dialog, which calls back one of the on...Changed methods; each
 * sends a request through NetworkManager2 with a PersonalityDetailUpdateListener tagged by a
 * request code. When the server accepts, updateItem writes the value into UserInfo and refreshes
 * the row. Avatar changes go image source, then ProcessUserPhotoActivity for cropping, then
 * ChangeUserPhotoTask for the upload, all routed through onActivityResult and the shared imagePath
 * field.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.PersonalityDetailItem;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ProfileEditDialog;
import unnamed.ChangeUserPhotoTask;
import unnamed.ConnectionManager;
import unnamed.ResponseDecoder;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.AppLog;
import unnamed.BitmapUtil;
import unnamed.AvatarLoader;
import unnamed.ImageGenerator;
import unnamed.AppPreferences;
import unnamed.ToastUtils2;
import unnamed.UserTypeUtils;

/**
 * Implements the presenter's listener so edit dialogs report confirmed values straight back to
 * this activity, which performs the network update.
 */
public class PersonalityDetailActivity extends BackActionBarActivity implements ProfileEditDialog.OnProfileEditListener {
    private static String TAG = "PersonalityDetail";

    private Context context;
    private VView avatarView;

    private FrameLayout lineLayout;
    private PersonalityDetailItem usernameItem;
    private PersonalityDetailItem realNameItem;
    private PersonalityDetailItem sexItem;
    private PersonalityDetailItem identityItem;
    private PersonalityDetailItem gradeItem;
    private PersonalityDetailItem birthdayItem;
    private PersonalityDetailItem starSignItem;
    private PersonalityDetailItem qqItem;
    private PersonalityDetailItem phoneItem;

    private ProgressDialog changeProgressDialog;
    /**
     * Created in onCreate before bindListeners; every row click handler calls it, and the update
     * listener dismisses its dialog when a request finishes.
     */
    private ProfileEditDialog presenter;
    /**
     * Target file path for the new avatar, set by the ImageGenerator callback before the camera or
     * album returns. It is kept in the saved instance state because the activity can be recreated
     * while the other app is in front.
     */
    private String imagePath;
    /**
     * Must be assigned before initViews, which reads a per-field state int from it for most rows.
     */
    private SharedPreferences preferences;

    /**
     * Holds the chosen date while the birthday request is in flight; the listener copies it into
     * UserInfo only when the server reports success.
     */
    private Date birthday = null;

    /**
     * Preference keys whose int values, defaulting to -1 when absent, are passed to
     * setValueWithState in initViews.
     */
    private static final String keyUsername = "username";
    private static final String keyRealName = "realname";
    private static final String keyGender = "gender";
    private static final String keyIdentity = "identity";
    private static final String keyBirthday = "birthday";
    private static final String keyGrade = "grade";
    private static final String keyQq = "qq";
    private static final String keyInvite = "invite";
    private static final String keyPhone = "phone";
    /**
     * Action codes carried by PersonalityDetailUpdateListener so its callbacks and updateItem know
     * which field a response belongs to.
     */
    private static final int REQUEST_USERNAME = 0x6731;
    private static final int REQUEST_GENDER = 0x6732;
    private static final int REQUEST_IDENTITY = 0x6736;
    private static final int REQUEST_BIRTHDAY = 0x6733;
    private static final int REQUEST_GRADE = 0x6734;
    private static final int REQUEST_QQ = 0x6735;
    private static final int REQUEST_REAL_NAME = 0x4ea5;
    private static final int REQUEST_INVITE = 0x4ea6;
    /**
     * Request code for ProcessUserPhotoActivity; the album and camera codes come from
     * ImageGenerator instead.
     */
    private static final int REQUEST_CROP = 196;

    /**
     * Depends on preferences already being set. Each row gets its label, then its current value
     * from UserInfo together with a stored state int.
     */
    private void initViews() {
        changeProgressDialog = new ProgressDialog(this);
        changeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        changeProgressDialog.setMessage("更改中...");

        //Get views from Layout
        lineLayout = (FrameLayout) findViewById(R.id.fl_line);
        avatarView = (VView) findViewById(R.id.ivbPersonalityDetailAvator);
        birthdayItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeUserBirthday);
        birthdayItem.setKey("生日");
        // This local string is separate from the birthday field; it only holds the formatted text
        // for the row.
        String birthday = UserInfo.getInstance().getBirtydayFormedString();
        birthdayItem.setValueWithState(birthday, preferences.getInt(keyBirthday, -1));
        gradeItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeGrade);
        gradeItem.setKey("年级");
        String grade = UserInfo.getInstance().getGrade();
        gradeItem.setValueWithState(grade, preferences.getInt(keyGrade, -1));
        sexItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeSexual);
        sexItem.setKey("性别");
        String gender = UserInfo.getInstance().getSextual();
        sexItem.setValueWithState(gender, preferences.getInt(keyGender, -1));
        identityItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeIdentity);
        identityItem.setKey("身份");
        String identity = UserInfo.getInstance().getIdentity();
        identityItem.setValueWithState(identity, preferences.getInt(keyIdentity, -1));
        usernameItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeUsername);
        usernameItem.setKey("昵称");
        String userName = UserInfo.getInstance().getUserName();
        // The nickname row uses plain setValue, so no stored state is applied to it.
        usernameItem.setValue(userName);
        qqItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeUserQQ);
        qqItem.setKey("QQ");
        String qq = UserInfo.getInstance().getQQString();
        qqItem.setValueWithState(qq, preferences.getInt(keyQq, -1));
        realNameItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangeRealName);
        realNameItem.setKey("真实姓名");
        String realName = UserInfo.getInstance().getRealNameString();
        realNameItem.setValueWithState(realName, preferences.getInt(keyRealName, -1));
        starSignItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailStarSign);
        starSignItem.setKey("星座");
        // The star sign row has no arrow and always gets state -1; its value changes only through
        // the birthday response.
        starSignItem.hideArrow();
        String starSign = UserInfo.getInstance().getStar_sign();
        starSignItem.setValueWithState(starSign, -1);
        phoneItem = (PersonalityDetailItem) findViewById(R.id.personalityDetailChangePhone);
        phoneItem.setKey("绑定手机");
        String phone = UserInfo.getInstance().getTelephone();
        phoneItem.setValueWithState(phone, preferences.getInt(keyPhone, -1));
        // Once a phone number is bound, the arrow is hidden. Null, empty and the placeholder texts
        // count as unbound, so the arrow stays.
        if (!isUnsetValue(phone)) {
            phoneItem.hideArrow();
        }

        //Edit views according to user's state
        if (UserTypeUtils.isTeacher()) {
            realNameItem.setVisibility(View.VISIBLE);
            lineLayout.setVisibility(View.VISIBLE);
        } else {
            realNameItem.setVisibility(View.GONE);
            lineLayout.setVisibility(View.GONE);
        }

        setStatusBarHoldView(findViewById(R.id.statusbar_persondetail1));
    }

    /**
     * Closes the screen. The public View-parameter signature is the form Android uses for click
     * handlers.
     */
    public void backClick(View v) {
        finish();
    }

    /**
     * Requires presenter to be non-null, since each row's handler delegates to one of its show
     * methods.
     */
    private void bindListeners() {
        birthdayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showBirthdayDialog();
            }
        });
        gradeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showGradeDialog();
            }
        });
        sexItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showGenderDialog();
            }
        });
        identityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showIdentityDialog();
            }
        });
        usernameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showNicknameDialog();
            }
        });
        qqItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showQqDialog();
            }

        });
        realNameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showRealNameDialog();
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback only records the path; the image itself arrives later through
                // onActivityResult.
                ImageGenerator generator = new ImageGenerator() {
                    @Override
                    public void onImagePathReady(String path) {
                        imagePath = path;
                    }
                };
                generator.showDialogWithSource(PersonalityDetailActivity.this, R.layout.dialog_change_user_photo, 4);
            }
        });
        phoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo.getInstance().getTelephone();
                // Opens the registration screen in mode 5 with request code 5, which the
                // requestCode == 5 branch of onActivityResult matches to refresh the phone row.
                Intent normalIntent = new Intent(PersonalityDetailActivity.this, RegisterActivity.class);
                normalIntent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 5);
                PersonalityDetailActivity.this.startActivityForResult(normalIntent, 5);
            }
        });
    }

    /**
     * Order matters: presenter and preferences must exist before initViews and bindListeners use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();

        context = this;
        presenter = new ProfileEditDialog(this, this);
        preferences = getSharedPreferences("CONFIG_SP_ACCOUNT", MODE_PRIVATE);
        initViews();
        bindListeners();

        // The avatar is loaded from the cached icon URL and certification value rather than from a
        // fresh request.
        AvatarLoader.showAvatar(avatarView, UserInfo.getInstance().iconURL, UserInfo.getInstance().getCertify());
    }

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_personality_detial;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves imagePath so the crop step still knows the target file after recreation.
        super.onSaveInstanceState(outState);
        outState.putString("GENERATED_IMAGE_PATH", imagePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the path written by onSaveInstanceState; it may be null if no image source was
        // chosen.
        imagePath = savedInstanceState.getString("GENERATED_IMAGE_PATH");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImageGenerator.REQUEST_CODE_ALBUM) {
                // Without a target path the album result cannot be saved, so nothing happens.
                if (imagePath != null) {
                    //Save bitmap to SD card before cropping
                    try {
                        // The picked image's URI is loaded scaled to fit within 500 by 500 and
                        // rewritten as JPEG at quality 80 to imagePath, so the crop screen works
                        // from a local file. Any exception, such as a null data intent, is logged
                        // and the crop is skipped.
                        String resultPath = data.getData().toString();
                        Bitmap bmp = BitmapUtil.loadBitmapSized(resultPath, 500, 500);
                        if (bmp != null && !bmp.isRecycled()) {
                            BitmapUtil.saveBitmapWithFormat(bmp, imagePath, 80, Bitmap.CompressFormat.JPEG);
                            bmp.recycle();
                        }
                        Intent cropIntent = new Intent(context, ProcessUserPhotoActivity.class);
                        cropIntent.putExtra("PATH", imagePath);
                        startActivityForResult(cropIntent, REQUEST_CROP);
                    } catch (Exception e) {
                        AppLog.logVerbose(TAG, "processing bitmap from album");
                    }
                }
            } else if (requestCode == ImageGenerator.REQUEST_CODE_CAMERA) {
                // The camera writes directly to imagePath, so cropping starts only if that file
                // exists and is not empty.
                if (imagePath != null) {
                    File imageFile = new File(imagePath);
                    if (imageFile.exists() && imageFile.length() > 0) {
                        Intent cropIntent = new Intent(context, ProcessUserPhotoActivity.class);
                        cropIntent.putExtra("PATH", imagePath);
                        startActivityForResult(cropIntent, REQUEST_CROP);
                    } else {
                        AppLog.logDebug(TAG, "file not exists");
                    }
                }
            } else if (requestCode == REQUEST_CROP) {
                // The crop screen returns the compressed file under COMPRESSED_PATH. The task
                // receives the avatar view and progress dialog, and the dialog is shown before the
                // upload starts.
                String targetPath = data.getStringExtra("COMPRESSED_PATH");
                ChangeUserPhotoTask changeTask = new ChangeUserPhotoTask();
                changeTask.setIconFromView(avatarView);
                changeTask.setProgressDialog(changeProgressDialog);
                changeProgressDialog.show();
                changeTask.uploadFile(targetPath);
            } else if (requestCode == 5) {
                // The phone number is read back from UserInfo rather than from the result intent.
                String phone = UserInfo.getInstance().getTelephone();
                phoneItem.setValue(phone);
                phoneItem.hideArrow();
                ToastUtils2.showLong("绑定成功");
            }
        }
    }

    /**
     * One instance per request, carrying the action code and submitted value so the shared
     * callbacks can update the right field.
     */
    class PersonalityDetailUpdateListener extends GenericVolleyListener<String> {

        int actionCode;
        String value;

        public PersonalityDetailUpdateListener(int actionCode, String value) {
            this.actionCode = actionCode;
            this.value = value;
        }

        @Override
        public void onSuccess(String response) {
            // The presenter's dialog is dismissed on success and on failure alike.
            if (presenter != null) {
                presenter.dismissDialog();
            }

            // Status 0 is plain success. Status 16 also saves USER_TYPE 16 and refreshes the
            // connection user agent before applying the change. Any other status shows the
            // server's first message.
            int status = ResponseDecoder.getFirstStatus(response);
            if (status == 0) {
                // The date is committed to UserInfo here, after success, instead of when it was
                // picked.
                if (actionCode == REQUEST_BIRTHDAY) {
                    UserInfo.getInstance().setBirthday(birthday);

                    // 更新年龄（生日变更后，服务器会先计算年龄，然后一同返回给客户端）
                    try {
                        // The response is a JSON array whose second element is a JSON string. The
                        // age and constellation are copied only if present. A parse error is
                        // printed, and the row update below still runs.
                        JSONArray jsonArray = new JSONArray(response);
                        JSONObject responseObject = new JSONObject(jsonArray.getString(1));
                        if (responseObject.has("age")) {
                            String age = responseObject.getString("age");
                            UserInfo.getInstance().setAge(age);
                        }
                        if (responseObject.has("constellation")) {
                            String starSign = responseObject.getString("constellation");
                            UserInfo.getInstance().setStar_sign(starSign);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                updateItem(actionCode, value);
            } else if (status == 16) {
                ToastUtils2.showLong("成功加入卓越群组");
                AppPreferences.getInstance().putInt("USER_TYPE", 16).applyChanges();
                ConnectionManager.getInstance().refreshUserAgent();
                updateItem(actionCode, value);
            } else {
                ToastUtils2.showLong("" + ResponseDecoder.getFirstMsg(response));
            }
        }

        @Override
        public void onFailure(VolleyError error) {
            if (presenter != null) {
                presenter.dismissDialog();
            }

            // Invite-code requests get their own failure text; every other code shows a generic
            // failure.
            if (actionCode == REQUEST_INVITE) {
                ToastUtils2.showLong("邀请码验证失败");
            } else {
                ToastUtils2.showLong("修改失败");
            }
        }
    }

    /**
     * For each handled code, the value is stored in UserInfo, a toast is shown, and the row is
     * refilled through UserInfo's getter, so the row shows the getter's formatting. Codes with no
     * case, such as REQUEST_INVITE, change nothing here.
     */
    private void updateItem(int actionCode, String value) {
        switch (actionCode) {
            case REQUEST_REAL_NAME:// 修改真实姓名
                UserInfo.getInstance().setRealName(value);
                ToastUtils2.showShort("修改真实姓名成功");
                realNameItem.setValue(UserInfo.getInstance().getRealNameString());
                break;
            case REQUEST_USERNAME:// 修改用户名
                UserInfo.getInstance().setUserName(value);
                ToastUtils2.showShort("修改用户名成功");
                usernameItem.setValue(UserInfo.getInstance().getUserName());
                break;
            case REQUEST_GENDER:// 修改性别
                UserInfo.getInstance().setSextual(value);
                ToastUtils2.showShort("修改性别成功");
                sexItem.setValue(UserInfo.getInstance().getSextual());
                break;
            // No value is written here because onSuccess already stored the date, age and star
            // sign; both the birthday and star sign rows are refreshed.
            case REQUEST_BIRTHDAY:// 修改生日
                ToastUtils2.showShort("修改生日成功");
                // 更新星座
                starSignItem.setValue(UserInfo.getInstance().getStar_sign());
                birthdayItem.setValue(UserInfo.getInstance().getBirtydayFormedString());
                break;
            case REQUEST_GRADE:// 修改年级
                UserInfo.getInstance().setGrade(value);
                ToastUtils2.showShort("修改年级成功");
                gradeItem.setValue(UserInfo.getInstance().getGrade());
                break;
            case REQUEST_QQ:// 修改QQ
                UserInfo.getInstance().setQQ(value);
                ToastUtils2.showShort("修改QQ成功");
                qqItem.setValue(UserInfo.getInstance().getQQ());
                break;
            case REQUEST_IDENTITY:// 修改身份
                UserInfo.getInstance().setUserIdentity(value);
                ToastUtils2.showShort("修改身份成功");
                identityItem.setValue(UserInfo.getInstance().getIdentity());
                break;
        }
    }


    @Override
    public void onNicknameChanged(String username) {
        // Each change callback below follows the same pattern: send the request, with a listener
        // tagged by the matching code and value.
        NetworkManager2.getInstance().changeUserName(username, new PersonalityDetailUpdateListener(REQUEST_USERNAME, username));
    }

    @Override
    public void onRealNameChanged(String realName) {
        NetworkManager2.getInstance().changeUserRealName(realName, new PersonalityDetailUpdateListener(REQUEST_REAL_NAME, realName));
    }

    @Override
    public void onGenderChanged(String gender) {
        // Gender, identity, grade, QQ and birthday go through the generic changeUserInfo call with
        // a server field name.
        NetworkManager2.getInstance().changeUserInfo("gender", gender, new PersonalityDetailUpdateListener(REQUEST_GENDER, gender));
    }

    @Override
    public void onIdentityChanged(String identity) {
        NetworkManager2.getInstance().changeUserInfo("identity", identity, new PersonalityDetailUpdateListener(REQUEST_IDENTITY, identity));
    }

    @Override
    public void onGradeChanged(String grade) {
        NetworkManager2.getInstance().changeUserInfo("grade", grade, new PersonalityDetailUpdateListener(REQUEST_GRADE, grade));
    }

    @Override
    public void onQqChanged(String qq) {
        NetworkManager2.getInstance().changeUserInfo("qq", qq, new PersonalityDetailUpdateListener(REQUEST_QQ, qq));
    }

    @Override
    public void onBirthdaySet(Date date) {
        // The default DateFormat instance is cast to SimpleDateFormat and repatterned, so the
        // server gets a four-digit year, two-digit month and two-digit day with no separators.
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getInstance();
        dateFormat.applyPattern("yyyyMMdd");
        String dateString = dateFormat.format(date);
        // Stored before the request so the listener can commit this exact Date once the server
        // accepts it.
        birthday = date;
        NetworkManager2.getInstance().changeUserInfo("birth_date", dateString, new PersonalityDetailUpdateListener(REQUEST_BIRTHDAY, dateString));
    }

    @Override
    public void onInviteCodeChanged(String inviteCode) {
        // There is no case for REQUEST_INVITE in updateItem, so a successful invite changes no
        // row. Status 16 still updates the user type.
        NetworkManager2.getInstance().sendInviteCode(inviteCode, new PersonalityDetailUpdateListener(REQUEST_INVITE, inviteCode));
    }

    /**
     * True for null or empty text and for the three placeholder strings the profile shows for a
     * missing value.
     */
    private boolean isUnsetValue(String value) {
        return TextUtils.equals(value, "未设置") ||
                TextUtils.equals(value, "未填写") ||
                TextUtils.equals(value, "未知") ||
                TextUtils.isEmpty(value);
    }
}

/*
 * Shows a red-packet screen for the RedPacketPojo passed in the launching Intent, posts a claim
 * request to the server, and lists the bonuses that come back. loadData reads the extra and then
 * takes one of two paths. When autoRequest is 1 it requests at once behind a frame-animation
 * loader. Otherwise it waits for a tap on the submit layout, and a logged-out user is sent to
 * RegisterActivity instead. startLoading shows the right spinner and calls requestPackets, whose
 * Volley callbacks land in ResponseListener or ErrorListener. On success showPackets fills the
 * list, decides whether the submit button comes back as a recharge link, and posts a
 * PacketsLoadedEvent on the EventBus.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;
import com.obtezo.zuoyeshenqi.afanti.pojo.GetRedPackets;
import com.obtezo.zuoyeshenqi.afanti.pojo.RedPacketPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.List;

import unnamed.AppPreferences;
import unnamed.ApiResult;
import unnamed.FormRequest;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.PacketsLoadedEvent;
import unnamed.RedPacketAdapter;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;
import unnamed.EventBus;


/**
 * 领取红包
 */
public class GetRedPacketActivity extends BackActionBarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_get_red_packet;
    }

    /**
     * Set once in loadData from the Intent. Every later method reads autoRequest, id or whereBy
     * from it without a null check, and loadData wires up a request only when it is non-null.
     */
    private RedPacketPojo redPacket;
    private TextView titleView;
    private TextView contentView;
    private ListView packetList;
    private RedPacketAdapter packetAdapter;
    private RelativeLayout submitLayout;
    private TextView submitText;
    private ImageView submitDoing;
    /**
     * Built once in initViews and reused each time the manual-mode submit spinner starts.
     */
    private RotateAnimation rotateAnimation;
    private ImageView loadingImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set action bar
        hideActionBar();
        // initViews must run before loadData, because loadData writes to these views and may call
        // startLoading straight away.
        initViews();
        loadData();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.get_red_packet_title);
        contentView = (TextView) findViewById(R.id.get_red_packet_content);
        packetList = (ListView) findViewById(R.id.red_packet_list);
        submitLayout = (RelativeLayout) findViewById(R.id.red_packet_submit);
        submitText = (TextView) findViewById(R.id.red_packet_submit_txt);
        submitDoing = (ImageView) findViewById(R.id.red_packet_submit_doing);

        submitDoing.setVisibility(View.INVISIBLE);
        loadingImage = (ImageView) findViewById(R.id.loading_imgView);
        // Rotates 0 to 359 degrees about the view's center (both pivots 0.5 of its own size). With
        // 500 ms per turn, infinite repeats and a linear interpolator, this gives a steady two
        // turns per second.
        rotateAnimation = new RotateAnimation(0f, 359f, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    private void startLoading() {
        // In manual mode the spinner's visibility serves as the in-flight flag, so taps made while
        // it shows send no second request. In auto mode submitDoing stays invisible, so this check
        // never blocks.
        if (submitDoing.getVisibility() != View.VISIBLE) {
            if (redPacket.autoRequest == 1) {
                loadingImage.setVisibility(View.VISIBLE);
                // The cast assumes the loader's background drawable is an AnimationDrawable and
                // would throw otherwise.
                AnimationDrawable anim = (AnimationDrawable) loadingImage.getBackground();
                anim.start();
            } else {
                submitDoing.setVisibility(View.VISIBLE);
                submitDoing.startAnimation(rotateAnimation);
            }
            requestPackets();
        }
    }

    private void loadData() {
        Intent args = getIntent();
        // If the extra is missing, the texts stay empty, no listener is set and no request is
        // sent.
        redPacket = (RedPacketPojo) args.getSerializableExtra("red_packet_activity");
        if (redPacket != null) {
            titleView.setText(redPacket.title);
            contentView.setText(redPacket.content);
            if (redPacket.autoRequest == 1) {
                submitLayout.setVisibility(View.GONE);
                startLoading();
            } else {
                submitLayout.setVisibility(View.VISIBLE);
                submitLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only ACCOUNT_LOGIN_SUCCESS_S counts as logged in. Any other status opens
                        // RegisterActivity and leaves this screen open without requesting.
                        if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                            startActivity(new Intent(GetRedPacketActivity.this, RegisterActivity.class));
                        } else {
                            startLoading();
                        }
                    }
                });
            }
        }
    }

    public void onClickClose(View v) {
        finish();
    }

    /**
     * 白板红包点击领取
     */
    private void requestPackets() {
        // For example, a packet id of 42 posts to apiBaseUrl + "/white_board/42/red_packets/".
        String url = ObtezoUtils.apiBaseUrl + "/white_board/" + redPacket.id + "/red_packets/";
        Request request = new FormRequest.Builder()
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setListener(new ResponseListener())
                .setErrorListener(new ErrorListener())
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    class ResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            //check response failed.
            ApiResult apiResult = ResponseDecoder.parseMeta(response);
            // A response whose meta cannot be parsed is reported as a network problem, and the
            // spinners are left as they are.
            if (apiResult == null) {
                ToastUtils2.showMessage("请检查网络!");
                return;
            }
            // Status 0 means success. If the data field is empty, the screen is left unchanged.
            if (apiResult.getStatus() == 0) {
                String data = ResponseDecoder.getData(response);
                GetRedPackets packets;
                if (!TextUtils.isEmpty(data)) {
                    packets = JsonHelper.fromJson(data, GetRedPackets.class);
                    if (packets == null) {
                        ToastUtils2.showMessage("获取数据错误!");
                        return;
                    }
                    showPackets(packets.items, packets.instruction);
                }
            } else {
                // Any non-zero status stops the manual spinner, shows the server's message and
                // closes the screen.
                submitDoing.clearAnimation();
                submitDoing.setVisibility(View.INVISIBLE);
                ToastUtils2.showMessage(apiResult.getMessage());
                finish();
            }
        }
    }

    class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The manual spinner is stopped in both modes. In auto mode the frame loader also
            // stops, and the hidden submit layout becomes a retry button that hides itself and
            // calls startLoading again.
            submitDoing.clearAnimation();
            submitDoing.setVisibility(View.INVISIBLE);
            if (redPacket.autoRequest == 1) {
                ((AnimationDrawable) loadingImage.getBackground()).stop();
                loadingImage.setVisibility(View.GONE);
                submitLayout.setVisibility(View.VISIBLE);
                submitLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitLayout.setVisibility(View.GONE);
                        startLoading();
                    }
                });
            }
            ToastUtils2.showFailure("领取失败");
        }
    }

    /**
     * The first call creates the adapter. Later calls hand new items to the existing one through
     * setBonuses.
     */
    public void showPackets(List<Bonus> items, String instruction) {
        if (packetAdapter == null) {
            packetAdapter = new RedPacketAdapter(this, items);
            packetList.setAdapter(packetAdapter);
        } else {
            packetAdapter.setBonuses(items);
        }
        packetList.setVisibility(View.VISIBLE);
        submitDoing.clearAnimation();
        submitDoing.setVisibility(View.INVISIBLE);
        // A null or empty instruction clears the text rather than keeping the original content.
        if(TextUtils.isEmpty(instruction)){
            contentView.setText("");
        }else{
            contentView.setText(instruction);
        }

        if (redPacket.autoRequest == 1) {//如果是自动请求
            loadingImage.setVisibility(View.GONE);
        }
        // whereBy 1 always shows the button. whereBy 2 shows it only if some bonus has type 4:
        // items of types [1, 4] give hasRecharge true and a visible button. Other values keep the
        // current visibility, which is GONE in auto mode and VISIBLE in manual mode.
        if (redPacket.whereBy == 1) {
            submitLayout.setVisibility(View.VISIBLE);
        } else if (redPacket.whereBy == 2) {
            boolean hasRecharge = false;
            for (Bonus item : items) {
                if (item.type == 4) {
                    hasRecharge = true;
                    break;
                }
            }
            submitLayout.setVisibility(hasRecharge ? View.VISIBLE : View.GONE);
        }

        // The button is relabelled and its listener replaced, so from now on a tap opens the
        // recharge page instead of claiming again.
        submitText.setText(getString(R.string.red_packet_submit2));
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //to recharge page;
                String whiteboardRechargeUrl = AppPreferences.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
                // The URL comes from the "whiteborad_recharge_url" preference, with a
                // ChargeActivity constant as the fallback. It is passed as TARGET_URL to the
                // browser screen, and this screen then closes.
                Intent intent = new Intent(GetRedPacketActivity.this, BrowserNewActivity.class);
                Bundle values = new Bundle();
                values.putString("TARGET_URL", whiteboardRechargeUrl);
                intent.putExtras(values);
                startActivity(intent);
                finish();
            }
        });
        // Posted only after the list and button are updated.
        EventBus.getDefault().post(new PacketsLoadedEvent());
    }
}

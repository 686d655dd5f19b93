/*
 * Shows a list of Bonus entries passed in the launching intent, with a title and body text, and a
 * bottom bar that opens a recharge page in the in-app browser. onCreate hides the action bar,
 * looks up the views, then fills them from the extras. The views must be found first because
 * bindData writes into them. The bottom bar is shown only when at least one Bonus has type 4.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;

import java.util.List;

import unnamed.AppPreferences;
import unnamed.RedPacketAdapter;

public class ShowRedPacketDialog extends BackActionBarActivity {

    private TextView titleView;
    private TextView contentView;
    private ListView listView;
    private RedPacketAdapter redPacketAdapter;
    private RelativeLayout bottom;
    private String title;
    private String content;

    private List<Bonus> items;
    private TextView submit;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_red_package;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        initViews();
        bindData();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.get_red_packet_title);
        contentView = (TextView) findViewById(R.id.get_red_packet_content);
        listView = (ListView) findViewById(R.id.red_packet_list);
        bottom = (RelativeLayout) findViewById(R.id.red_packet_submit);
        submit = (TextView) findViewById(R.id.red_packet_submit_txt);
    }

    /**
     * Reads the extras "title", "content" and "bonus_list". With no extras at all it returns
     * early: the views keep their layout defaults and the bottom bar gets no click listener.
     */
    private void bindData() {
        Bundle args = getIntent().getExtras();
        if (args == null) {
            return;
        }
        title = args.getString("title");
        content = args.getString("content");
        items = (List<Bonus>) args.getSerializable("bonus_list");
        titleView.setText(title);
        contentView.setText(content);
        // The scan stops at the first Bonus whose type is 4, since one match is enough to show the
        // bottom bar.
        boolean hasWhiteboardCount = false;
        for (Bonus item : items) {
            if (item.type == 4) {
                hasWhiteboardCount = true;
                break;
            }
        }
        redPacketAdapter = new RedPacketAdapter(this, items);
        listView.setAdapter(redPacketAdapter);
        bottom.setVisibility(hasWhiteboardCount ? View.VISIBLE : View.GONE);
        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from preferences under "whiteborad_recharge_url", falling back to
                // a constant on ChargeActivity when nothing is stored. finish() closes this dialog
                // after the browser starts, so going back from the browser skips it.
                String learnMartUrl = AppPreferences.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
                Intent intent = new Intent(ShowRedPacketDialog.this, BrowserNewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("TARGET_URL", learnMartUrl);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * Has the View-argument signature that an XML onClick attribute needs, and only finishes the
     * activity.
     */
    public void onClickClose(View v) {
        finish();
    }
}

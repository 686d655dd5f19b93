/*
 * Shows the device's contacts as a checkable list and opens an SMS compose screen addressed to the
 * checked ones, with a share or invite message as its body. onCreate wires the views and adapter,
 * shows a progress dialog and starts a thread whose only job is to post CONTACTS_LOADED_WHAT. The
 * contacts are then loaded inside contactHandler, which fills visibleContacts, snapshots it into
 * allContacts and adds one unchecked state per contact. Search mode swaps visibleContacts between
 * a prefix-filtered subset and the full snapshot. The invite button reads checkedStates by index
 * against visibleContacts, so the two lists must keep the same length and order.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UmengUtil;

import java.util.ArrayList;

import unnamed.AppLog;
import unnamed.ContactInfo;
import unnamed.ContactListAdapter;
import unnamed.ContactLoader;
import unnamed.ToastUtil;

@Deprecated
public class ChooseContactActivity extends BackActionBarActivity {

    private static String LOG_TAG = "ChooseContactActivity";
    private static String INVITE_TITLE = "邀请联系人";

    private ListView contactList;
    private Button inviteButton;
    private ImageView failedImage;
    TextView titleView;
    ImageButton clearButton;
    private ImageButton searchButton;
    private EditText searchInput;

    Context context;
    /*
    all contacts and current visible ones (maybe equal)
     */
    private ArrayList<ContactInfo> visibleContacts;
    /**
     * Copy of the full loaded list, taken once in the handler. Filtering clears and refills
     * visibleContacts from it, so it must not be cleared itself. It stays null until a load
     * succeeds.
     */
    private ArrayList<ContactInfo> allContacts;
    /*
    checked states of current contactsList
    */
    private ArrayList<Boolean> checkedStates;
    private ArrayList<Boolean> pendingStates;
    ContactListAdapter contactAdapter;
    private final static int CONTACTS_LOADED_WHAT = 0x6702;
    private final static int CONTACTS_FAILED_WHAT = 0x6703;
    private boolean itemClickEnabled = true;

    /**
     * Created while the activity is constructed, so it handles messages on that thread. The thread
     * started in onCreate only posts a message; ContactLoader.loadContacts runs here, inside
     * handleMessage.
     */
    private Handler contactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTACTS_LOADED_WHAT:
                    boolean success = ContactLoader.loadContacts(context, visibleContacts, true);
                    if (success) {
                        // ArrayList's copy constructor gives a separate list, so later clear()
                        // calls on visibleContacts leave this snapshot intact.
                        allContacts = new ArrayList<>(visibleContacts);
                        checkedStates.ensureCapacity(visibleContacts.size() + 1);
                        // One false per loaded contact keeps checkedStates index-aligned with
                        // visibleContacts; for 30 contacts, indices 0 to 29 all start unchecked.
                        for (int i = 0; i < visibleContacts.size(); i++) {
                            checkedStates.add(false);
                        }
                        contactAdapter.notifyDataSetChanged();
                        failedImage.setVisibility(View.GONE);
                    }
                    else {
                        failedImage.setVisibility(View.VISIBLE);
                        ToastUtil.show("获得通讯录失败");
                    }
                    dismissProgress();
                    break;
                case CONTACTS_FAILED_WHAT:
                    dismissProgress();
                    failedImage.setVisibility(View.VISIBLE);
                    ToastUtil.show("获得通讯录失败");
                    break;
                default:break;
            }
        }
    };

    UmengUtil.SHARE_TYPE shareType;
    String shareContent;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_choose_contact;
    }

    /**
     * Any shareType other than SHARE, including null, selects the inviting text.
     */
    private void loadShareContent() {
        if (shareType == UmengUtil.SHARE_TYPE.SHARE) {
            shareContent = getResources().getString(R.string.umeng_share_content_for_share);
        }
        else {
            shareContent = getResources().getString(R.string.umeng_share_content_for_inviting);
        }
    }

    private boolean searchMode = false;

    /**
     * With backAll true, every contact is restored from allContacts with all checks cleared; with
     * false, both lists are emptied so nothing is listed. Both lists are cleared and refilled in
     * place, never reassigned, so they remain the objects handed to ContactListAdapter in
     * onCreate.
     */
    private void resetContacts(boolean backAll) {
        if (backAll) {
            visibleContacts.clear();
            visibleContacts.ensureCapacity(allContacts.size());
            checkedStates.clear();
            checkedStates.ensureCapacity(allContacts.size());
            for (int i = 0; i < allContacts.size();i ++) {
                visibleContacts.add(allContacts.get(i));
                checkedStates.add(false);
            }
        }
        else {
            visibleContacts.clear();
            checkedStates.clear();
        }
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps contacts whose name starts with the typed text, case-sensitive and in allContacts
     * order; typing "Li" keeps "Lin" and "Liu" but drops "Wang" and "Oli". Empty input leaves the
     * list empty instead of showing everyone. Any earlier checks are lost because checkedStates is
     * rebuilt all false.
     */
    private void filterContacts() {
        visibleContacts.clear();
        checkedStates.clear();
        if (searchInput.getText().toString().equals("")) {
            contactAdapter.notifyDataSetChanged();
            return;
        }
        int i = 0;
        for (i = 0; i < allContacts.size(); i++) {
            if (allContacts.get(i).getName().startsWith(searchInput.getText().toString())) {
                visibleContacts.add(allContacts.get(i));
            }
        }
        for (i = 0; i < visibleContacts.size();i ++) {
            checkedStates.add(false);
        }
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Starts search with a blank title and query and an empty list, so rows appear only once
     * filterContacts has text to match.
     */
    private void enterSearchMode() {
        titleView.setText("");
        searchInput.setText("");
        clearButton.setVisibility(View.GONE);
        resetContacts(false);
    }

    private void exitSearchMode() {
        titleView.setText(INVITE_TITLE);
        clearButton.setVisibility(View.VISIBLE);
        resetContacts(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While searching, Back restores the full list and title instead of closing the activity,
        // and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchMode) {
            exitSearchMode();
            searchMode = false;
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        try{
            // A missing extras bundle, or a TYPE value of another type, throws here and falls back
            // to INVITING_FRIEND.
            shareType = (UmengUtil.SHARE_TYPE)getIntent().getExtras().get("TYPE");
        }catch (Exception e) {
            shareType = UmengUtil.SHARE_TYPE.INVITING_FRIEND;
        }
        AppLog.d("ChooseContactAction", "now share type:" + shareType.toString());
        context = this;
        visibleContacts = new ArrayList<>();
        checkedStates = new ArrayList<>();
        pendingStates = new ArrayList<>();
        contactList = (ListView) findViewById(R.id.lv_contact_list);
        failedImage = (ImageView) findViewById(R.id.ivChooseContactFailed);
        inviteButton = (Button) findViewById(R.id.btnChooseContactInvite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuffer numberAccumulator = null;
                if (checkedStates.size() == 0);
                numberAccumulator = new StringBuffer();
                // Each checked number is followed by ';'. With rows 0 and 2 checked, holding 123
                // and 456, the URI becomes "smsto:123;456;"; with none checked it is just
                // "smsto:". Indices pick rows from visibleContacts, so a filtered list sends to
                // the filtered rows.
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (checkedStates.get(i)) {
                        numberAccumulator.append(visibleContacts.get(i).getPhoneNumber()).append(';');
                    }
                }

                Uri smsUri = Uri.parse("smsto:" + numberAccumulator.toString());
                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
                loadShareContent();
                smsIntent.putExtra("sms_body", shareContent);
                startActivity(smsIntent);
            }
        });
        contactAdapter = new ContactListAdapter(visibleContacts, context, checkedStates);
        contactAdapter.setCheckMode(true);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling the row's CheckBox is how a tap checks a contact; the size guard skips
                // taps while no contacts are shown.
                if(!itemClickEnabled)
                    return;
                if(visibleContacts.size() > 0){
                    CheckBox checkBox = (CheckBox)(view.findViewById(R.id.cbContactListCheckBox));
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        });

        showProgressDialog("正在获取通讯录信息");
        new Thread() {
            @Override
            public void run() {
                contactHandler.sendEmptyMessage(CONTACTS_LOADED_WHAT);
            }
        }.start();
    }

}

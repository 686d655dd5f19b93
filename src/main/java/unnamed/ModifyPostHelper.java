/*
 * Binds to a form inside the given container: the seek bar sets the reward, the friends label
 * opens SeekHelpActivity, whose result the host must pass on to onActivityResult, and the button
 * submits. submit builds the new text from the post's current information, sends it through
 * NetworkManager2 and, only on status 0, writes the new text, reward and friends into the post
 * before telling the listener. The button stays disabled while a request is in flight.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.SeekHelpActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds information to a post already sent: more text, a reward and friends asked for help. The
 * added text follows two U+001E and each friend is written like SubmitPostHelper does (two U+001F,
 * "@name", two U+001F), the marks QuestionDetailListAdapter reads to stop offering this screen.
 * The change goes to /image_search/modify_post/.
 */
public class ModifyPostHelper implements SeekBar.OnSeekBarChangeListener {
    /**
     * Request code for SeekHelpActivity; results with any other code are ignored.
     */
    private static final int REQUEST_SEEK_HELP = 87;

    private final Post post;
    private final BackActionBarActivity activity;
    private final EditText infoInput;
    private final SeekBar rewardBar;
    private final TextView rewardText;
    private final TextView seekHelpText;
    private final Button submitButton;
    private ModifyPostListener listener;
    /**
     * Current seek bar value, 0 until the user moves the bar.
     */
    private int reward;
    /**
     * Friends picked so far; each pick replaces the list, and their ids go out with the request.
     */
    private ArrayList<User> referredUsers = new ArrayList<>();

    public ModifyPostHelper(View container, Post post, BackActionBarActivity activity) {
        this.post = post;
        this.activity = activity;
        infoInput = (EditText) container.findViewById(R.id.etAddPostInfo);
        rewardBar = (SeekBar) container.findViewById(R.id.sbAddPostInfoReward);
        rewardText = (TextView) container.findViewById(R.id.tvAddPostInfoReward);
        seekHelpText = (TextView) container.findViewById(R.id.tvAddPostInfoSeekHelp);
        submitButton = (Button) container.findViewById(R.id.btAddPostInfoSubmit);

        // A negative balance counts as 0; the bar stops at the smaller of the balance and
        // SubmitPostHelper.MAX_REWARD, so a balance of 30 under a larger cap allows 0 to 30.
        int balance = Math.max(UserInfo.getInstance().getAccount_balance(), 0);
        rewardBar.setMax(Math.min(balance, SubmitPostHelper.MAX_REWARD));
        rewardBar.setOnSeekBarChangeListener(this);
        rewardText.setText("0/" + balance);
        seekHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ModifyPostHelper.this.activity, SeekHelpActivity.class);
                // Passes the current pick so the friend screen can start from it.
                intent.putParcelableArrayListExtra("SELECTED_USERS", referredUsers);
                ModifyPostHelper.this.activity.startActivityForResult(intent, REQUEST_SEEK_HELP);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void setListener(ModifyPostListener listener) {
        this.listener = listener;
    }

    private void submit() {
        String info = infoInput.getText().toString().trim();
        // With nothing to add no request is sent; a toast asks for more text, a reward or a
        // friend.
        if (info.isEmpty() && reward <= 0 && referredUsers.isEmpty()) {
            ToastUtils2.showShort("请补充问题描述、悬赏或求助好友");
            return;
        }
        // When checkLogin answers false nothing is sent.
        if (!activity.checkLogin()) {
            return;
        }
        // The title sent is the whole old text plus the additions; old text x, info y and one
        // friend A give x, two U+001E, y, two U+001F, @A, two U+001F.
        StringBuilder text = new StringBuilder(post.getQuestionInformation() == null ? "" : post.getQuestionInformation());
        if (!info.isEmpty()) {
            text.append('\u001e').append('\u001e').append(info);
        }
        StringBuilder ids = new StringBuilder();
        for (User user : referredUsers) {
            // Each id gets a leading #, so users 12 and 34 give "#12#34".
            ids.append("#").append(user.getUserId());
            text.append('\u001f').append('\u001f').append("@").append(user.getUserName()).append('\u001f').append('\u001f');
        }
        // Final copies for the response handler, which writes them into the post only on success.
        final String newText = text.toString();
        final int newReward = reward;

        // Called before the request is sent, whatever its outcome.
        if (listener != null) listener.onPostPrepared(post);
        // Disabled while the request is in flight so a second tap cannot send it twice; both
        // response paths enable it again.
        submitButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("post_id", String.valueOf(post.getPostId()));
        params.put("title", newText);
        params.put("reward", String.valueOf(newReward));
        params.put("seek_help", ids.toString());
        NetworkManager2.getInstance().modifyPost(params, new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                submitButton.setEnabled(true);
                // Status 0 from ResponseDecoder means success; the post is then updated locally
                // with what was sent.
                if (ResponseDecoder.getFirstStatus(response) == 0) {
                    post.setQuestionInformation(newText);
                    post.setRewards(newReward);
                    post.setReferedFriends(referredUsers);
                    ToastUtils2.showShort("补充信息成功");
                    if (listener != null) {
                        listener.onPostUpdated(post);
                        // onPostUpdated always comes before onSubmitSuccess.
                        listener.onSubmitSuccess(post);
                    }
                } else {
                    String msg = ResponseDecoder.getFirstMsg(response);
                    // The server's message is shown when it has one, else a generic failure text.
                    ToastUtils2.showShort(msg == null || msg.isEmpty() ? "补充信息失败" : msg);
                    if (listener != null) listener.onSubmitFailed(post);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setEnabled(true);
                ToastUtils2.showShort("网络链接失败，请检查网络");
                if (listener != null) listener.onSubmitFailed(post);
            }
        });
    }

    /**
     * Takes the friends picked in SeekHelpActivity; a new pick replaces the old one.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_SEEK_HELP || resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        ArrayList<User> users = intent.getParcelableArrayListExtra("USERS");
        // A missing list clears the pick, and the label goes back to its default text.
        referredUsers = users != null ? users : new ArrayList<User>();
        StringBuilder names = new StringBuilder();
        for (User user : referredUsers) {
            // Names are joined with a comma and a space.
            if (names.length() > 0) names.append(", ");
            names.append(user.getUserName());
        }
        seekHelpText.setText(names.length() > 0 ? names.toString() : "求助好友");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress cannot pass the max set in the constructor, so reward stays within both balance
        // and cap.
        reward = progress;
        // The balance is read again on each change, so the label follows the current account.
        rewardText.setText(reward + "/" + Math.max(UserInfo.getInstance().getAccount_balance(), 0));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public interface ModifyPostListener {
        void onPostPrepared(Post post);

        void onSubmitSuccess(Post post);

        void onSubmitFailed(Post post);

        void onPostUpdated(Post post);
    }
}

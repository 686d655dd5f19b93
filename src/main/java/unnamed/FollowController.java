/*
 * Toggles whether the current user follows another user, driven by a follow button. performToggle
 * checks login, disables the button, logs an analytics page and calls requestRelation.
 * requestRelation picks the action from the user's current relation type and reduces the response
 * to a type in 1..4, or to null on failure. onResult then re-enables the button and either shows a
 * failure toast or stores the new type on the user and button and notifies the listener.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;

public class FollowController {

    private FollowImageButton button;
    private User user;
    /**
     * While this is -1, as the constructor leaves it, onResult applies any result without
     * comparing it to the button's tag.
     */
    private int requestTag;
    private BackActionBarActivity activity;
    private FollowController.RelationListener listener;

    public FollowController(FollowImageButton button, User user, BackActionBarActivity activity, FollowController.RelationListener listener) {
        this.requestTag = -1;
        this.button = button;
        this.user = user;
        this.activity = activity;
        this.listener = listener;
    }

    public FollowController(FollowImageButton button, User user, BackActionBarActivity activity) {
        this(button, user, activity, null);
    }

    public void toggle() {
        this.performToggle();
    }

    protected void onResult(Integer relationType) {
        this.button.setEnabled(true);
        if(relationType == null) {
            // The relation type has not been changed yet, so the failure toast names the action
            // that was attempted: types 2 and 4 get the cancel-follow text.
            boolean cancelFollow = this.user.getRelationType() == 2 || this.user.getRelationType() == 4;
            ToastUtil.showLong(cancelFollow?"取消关注失败":"关注失败");
        } else if(this.requestTag == -1 || this.requestTag == ((Integer)this.button.getTag()).intValue()) {
            this.user.setRelationType(relationType);
            this.button.setState(relationType);
            if(this.listener != null) {
                this.listener.onRelationChanged(relationType);
            }
        }

    }

    protected void requestRelation() {
        int toUserId = this.user.getUserId();
        int relationType = this.user.getRelationType();
        // Relation types 2 and 4 send action 1 and every other type sends 0; for example, relation
        // 2 sends 1 and relation 3 sends 0.
        int attentionAction = relationType == 2 || relationType == 4?1:0;
        NetworkManager2.getInstance().attention(toUserId, attentionAction, new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError error) {
                FollowController.this.onResult(null);
            }

            @Override
            public void onSuccess(String response) {
                // Starts at 0 so a non-zero status falls into the failure branch below.
                int result = 0;
                int status = ResponseDecoder.getFirstStatus(response);
                if(status == 0) {
                    result = ResponseDecoder.getStatusAtIndex(response, 1, "relation_type");
                }

                // Only 1 through 4 count as valid; 0 and values from 5 up are treated as failure,
                // the same as a network error.
                if(result > 0 && result < 5) {
                    FollowController.this.onResult(Integer.valueOf(result));
                } else {
                    FollowController.this.onResult(null);
                }

            }
        });
    }

    protected void performToggle() {
        if(ObtezoUtils.checkLoginOrRegister(this.activity)) {
            // Disabled until onResult re-enables it, so a second tap cannot start another request
            // while one is pending. When the login check fails, nothing changes and the button
            // stays enabled.
            this.button.setEnabled(false);
            int relationType = this.user.getRelationType();
            boolean cancelFollow = relationType == 2 || relationType == 4;
            if(!cancelFollow) {
                Analytics.startPageByResId(R.string.umeng1_focuse_sb, this.activity);
            } else {
                Analytics.startPageByResId(R.string.umeng1_unfocuse_sb, this.activity);
            }

            this.requestRelation();
        }

    }

    public interface RelationListener {
        void onRelationChanged(Integer relationType);
    }
}

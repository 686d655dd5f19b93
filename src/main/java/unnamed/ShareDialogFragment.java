/*
 * Share panel dialog offering QQ, Qzone, Weixin and Weixin circle rows. newInstance stores a title
 * or takes a prepared Bundle, and onAttach requires the host activity to implement ShareCallback.
 * onCreateDialog picks the body text from the argument keys and sends each row tap to the matching
 * callback together with this fragment, leaving dismissal to the host.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

@SuppressWarnings("FieldCanBeLocal")
@Deprecated
public class ShareDialogFragment extends DialogFragment {

    /**
     * Argument key for the panel title, read by onCreateDialog whichever factory method built the
     * fragment.
     */
    private static String titleKey = "TITLE";
    private ShareCallback callback;
    private LinearLayout qqLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout weixinLayout;
    private LinearLayout weixinCircleLayout;
    private LinearLayout panelLayout;


    public static ShareDialogFragment newInstance(String title) {
        ShareDialogFragment dialog = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(titleKey, title);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Passes the caller's Bundle through as it is; its TITLE, CONTENT and FROM_ keys drive
     * onCreateDialog.
     */
    public static ShareDialogFragment newInstance(Bundle bundle) {
        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }


    /**
     * Implemented by the host activity; each method receives this dialog fragment.
     */
    public interface ShareCallback {
        void onQqShare(DialogFragment dialog);

        void onQzoneShare(DialogFragment dialog);

        void onWeixinShare(DialogFragment dialog);

        void onWeixinCircleShare(DialogFragment dialog);

        void onShareDismiss(DialogFragment dialog);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time with a message naming the activity, rather than on the
        // first tap.
        try {
            this.callback = (ShareCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SharePannelCallBack!!");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 使用Builder类来帮助我们创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewDialogView = inflater.inflate(R.layout.dialog_main_share, null);
        TextView tvSharePanelTitle = (TextView) viewDialogView.findViewById(R.id.tvSharePannelTitle);
        TextView tvSharePannelContent = (TextView) viewDialogView.findViewById(R.id.tvSharePannelContent);
        TextView tvSharePannelBottom = (TextView) viewDialogView.findViewById(R.id.tvSharePannelBottom);

        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // Body text comes from the first of CONTENT, CONTENT_ANONYMOUS or LUCKMONEY_CONSUM
            // present; the last hides both body and footer.
            if (arguments.containsKey("CONTENT")) {
                String content = arguments.getString("CONTENT");
                SpannableString spannableString = new SpannableString(content);
                // Colors characters 9 to 13 red (end index 14 is exclusive), so CONTENT must be at
                // least 14 characters long or setSpan throws.
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 9, 14, 0);
                tvSharePannelContent.setText(spannableString);
            } else if (arguments.containsKey("CONTENT_ANONYMOUS")) {
                tvSharePannelContent.setText(arguments.getString("CONTENT_ANONYMOUS"));
            } else if (arguments.containsKey("LUCKMONEY_CONSUM")) {
                tvSharePannelContent.setVisibility(View.GONE);
                tvSharePannelBottom.setVisibility(View.GONE);
            }

            // The FROM_ checks below run one after another after the choice above, so a later
            // match overrides body text or visibility set earlier.
            if (arguments.containsKey("FROM_QUESTION_DISCUS")) {
                tvSharePannelContent.setVisibility(View.GONE);
                tvSharePannelBottom.setVisibility(View.GONE);
            }
            if (arguments.containsKey("FROM_QUESTION_DISCUS_ADOPTED")) {
                String text = arguments.getString("TEXT");
                SpannableString spannableString = new SpannableString(text);
                // Colors characters 18 to 22 red; TEXT must be at least 23 characters long.
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 18, 23, 0);
                tvSharePannelContent.setText(spannableString);
                tvSharePannelBottom.setVisibility(View.GONE);

            }

            if (arguments.containsKey("FROM_QUESTION_DETAIL")) {
                String text = arguments.getString("TEXT");
                tvSharePannelContent.setText(text);
                tvSharePannelBottom.setVisibility(View.GONE);
            }


            // An empty or missing title leaves the layout's own title text.
            String title = arguments.getString(titleKey);
            if (!TextUtils.isEmpty(title)) {
                tvSharePanelTitle.setText(title);
            }
        }


        builder.setView(viewDialogView);
        qqLayout = (LinearLayout) viewDialogView.findViewById(R.id.llSharePannelQQ);
        // Row taps only forward to the callback; the dialog stays open until something dismisses
        // it.
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onQqShare(ShareDialogFragment.this);
            }
        });
        qzoneLayout = (LinearLayout) viewDialogView.findViewById(R.id.llSharePannelQZone);
        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onQzoneShare(ShareDialogFragment.this);
            }
        });
        weixinLayout = (LinearLayout) viewDialogView.findViewById(R.id.llSharePannelWeixin);
        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onWeixinShare(ShareDialogFragment.this);
            }
        });
        weixinCircleLayout = (LinearLayout) viewDialogView.findViewById(R.id.llSharePannelWeixinCircle);
        weixinCircleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onWeixinCircleShare(ShareDialogFragment.this);
            }
        });
        return builder.create();
    }

    private void dismissAndLaunch() {
        Intent targetIntent = new Intent();
        dismiss();
        startActivity(targetIntent);
    }
}

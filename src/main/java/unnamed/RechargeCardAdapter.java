/*
 * Renders recharge package cards in a skinned list and lets the user activate a card that is not
 * yet active. Each row shows the tutoring duration, the answer count and validity text. The use
 * button opens a confirmation dialog whose positive button calls activateCard, which sends the
 * card's record id through the network manager while a progress dialog shows. handleActivation
 * then dismisses the progress, parses the JSON reply, updates that same card object in place and
 * calls notifyDataSetChanged so that createView redraws the row as active.
 */
package unnamed;

import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.RechargeCardsActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.RechargeCard;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeCardAdapter extends SkinAwareAdapter {
    final Handler handler = new Handler();
    private RechargeCardsActivity activity;
    private LayoutInflater inflater;
    private List<RechargeCard> cards;
    private String title;

    public RechargeCardAdapter(RechargeCardsActivity activity, List<RechargeCard> cards) {
        this.activity = activity;
        this.cards = cards;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public Object getItem(int i) {
        return getCard(i);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    /**
     * Reads straight from the list with no range check, so the position must lie in
     * 0..getCount()-1.
     */
    public RechargeCard getCard(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View createView(int position, View convert, ViewGroup parent) {
        final RechargeCardViewHolder holder;

        // Without a recycled view the row layout is inflated and its six child views are cached in
        // a holder on the tag. Reused rows take the holder back from the tag.
        if (convert == null) {
            holder = new RechargeCardViewHolder();
            convert = inflater.inflate(R.layout.item_recharge_card, null);
            holder.titleText = (TextView) convert.findViewById(R.id.recharge_card_title);
            holder.tipText = (TextView) convert.findViewById(R.id.recharge_card_tip);
            holder.timeText = (TextView) convert.findViewById(R.id.recharge_card_time);
            holder.numText = (TextView) convert.findViewById(R.id.recharge_card_num);
            holder.effectiveText = (TextView) convert.findViewById(R.id.recharge_card_effective);
            holder.useButton = (SkinButton) convert.findViewById(R.id.recharge_card_use);
            convert.setTag(holder);
        } else {
            holder = (RechargeCardViewHolder) convert.getTag();
        }

        final RechargeCard card = cards.get(position);
        // A null entry is skipped, and the row is returned without being rebound.
        if (card != null) {
            holder.titleText.setText(card.package_title);
            // tutor_duration is split by 60 into the minute and second parts of the label. For
            // example, 125 gives 2 and 5.
            int minute = card.tutor_duration / 60;
            int second = card.tutor_duration % 60;
            holder.timeText.setText("辅导时长:" + minute + "分" + second + "秒");
            holder.numText.setText("求助题数:" + card.answer_times + "题");
            // An active value of 0 marks a card that is not yet activated. Its validity line shows
            // valid_days and the activation deadline active_exp_time.
            if (card.active == 0) {
                holder.tipText.setText("套餐包含");
                holder.effectiveText.setText("自激活日期起有效期" + card.valid_days + "天(请在" + card.active_exp_time + "前激活)");
                holder.effectiveText.setVisibility(View.VISIBLE);
                // With zero valid days the button is disabled and uses the blue disabled
                // background. Only unactivated cards with days left get an enabled button.
                if (card.valid_days == 0) {
                    holder.useButton.setSelected(true);
                    holder.useButton.setEnabled(false);
                    holder.useButton.setBackgroundResource(R.drawable.common_blue_disable2);
                } else {
                    holder.useButton.setSelected(false);
                    holder.useButton.setEnabled(true);
                    holder.useButton.setBackgroundResource(R.drawable.skin_normal_tutor_normal);
                }
            } else {
                // Activated cards always disable the button, and they hide the validity line when
                // end_time_str is empty.
                holder.tipText.setText("套餐剩余");
                holder.effectiveText.setText(card.end_time_str);
                holder.effectiveText.setVisibility(TextUtils.isEmpty(card.end_time_str) ? View.GONE : View.VISIBLE);
                holder.useButton.setSelected(true);
                holder.useButton.setEnabled(false);
                holder.useButton.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
            }
            // The button label is the package_status text from the card, which handleActivation
            // replaces after a successful activation.
            holder.useButton.setText(card.package_status);
            // A new listener is set on every bind, so a recycled button always targets the card
            // now bound to it. Disabled buttons do not receive clicks, so only enabled cards reach
            // the dialog.
            holder.useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(card);
                }
            });
        }
        return convert;
    }

    /**
     * Returns an empty list instead of null so that callers can iterate without a check. When
     * cards is present, the adapter's own list is returned.
     */
    public List<RechargeCard> getCards() {
        return cards == null ? new ArrayList<RechargeCard>() : cards;
    }

    /**
     * Shows a progress dialog first. Both the success and the error callback go to
     * handleActivation, and an error passes null so that it takes the same failure branch as an
     * empty reply.
     */
    private void activateCard(final RechargeCard card) {
        activity.showProgressDialog("激活中...");
        WBNetWorkManager.getInstance().activateWhiteBoardPackage(card.record_id, new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                handleActivation(response, card);
            }

            @Override
            public void onError(VolleyError error) {
                handleActivation(null, card);
            }
        });
    }

    private void handleActivation(String response, RechargeCard card) {
        activity.dismissProgress();
        // A null or empty response shows a generic activation-failed toast.
        if (TextUtils.isEmpty(response)) {
            ToastUtils2.showLong("激活失败");
        } else {
            try {
                // The reply must hold an int status and a string msg, and on status 0 a data
                // object with valid_days and package_status. A missing key throws JSONException,
                // which is only logged, so the progress is gone but no toast appears.
                JSONObject json = new JSONObject(response);
                int status = json.getInt("status");
                String msg = json.getString("msg");
                if (status == 0) {
                    JSONObject data = json.getJSONObject("data");
                    card.valid_days = data.getInt("valid_days");
                    card.package_status = data.getString("package_status");
                    // Setting active to 1 moves the row into the activated branch of createView
                    // when notifyDataSetChanged redraws it.
                    card.active = 1;
                    notifyDataSetChanged();
                } else {
                    ToastUtils2.showLong(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null list is ignored and the current cards are kept.
     */
    public void setCards(List<RechargeCard> cards) {
        if (cards != null) {
            this.cards = cards;
            notifyDataSetChanged();
        }
    }

    private void showConfirmDialog(final RechargeCard card) {
        SimpleDialog dialog = new SimpleDialog(activity);
        // The %1$s placeholder in the title resource is filled by a plain string replace with the
        // card's valid_days.
        dialog.setTitle(activity.getResources().getString(R.string.recharge_card_tip).replace("%1$s",
                String.valueOf(card.valid_days)));
        dialog.setPositiveButton(activity.getResources().getString(R.string.recharge_card_submit),
                new SimpleDialog.DialogButtonListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        activateCard(card);
                    }
                });
        dialog.setNegativeButton(activity.getResources().getString(R.string.recharge_card_cancel), new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.createDialog().show();
    }

    static class RechargeCardViewHolder {
        TextView titleText;
        TextView tipText;
        TextView timeText;
        TextView numText;
        TextView effectiveText;
        SkinButton useButton;
    }
}

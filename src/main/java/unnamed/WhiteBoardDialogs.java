/*
 * Each nested class offers a static show method that builds a whiteboard-related popup, wires its
 * one action and displays it at once. Four of them inflate a layout into an AlertDialog, fetch a
 * button from it and attach a click listener; WifiToastDialog uses SimpleDialog with confirm and
 * cancel buttons instead. Every show returns without showing anything for a null context. On click
 * a dialog is dismissed and may then start ConsumptionDetailsActivity or ChargeActivity, call the
 * application's openRegister, or report back through ResultCallback. No state is shared between
 * the dialogs or across calls.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ConsumptionDetailsActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONObject;

public class WhiteBoardDialogs {

    /**
     * WifiToastDialog hands back the action it was shown with, unchanged, and 0 as params when the
     * user confirms.
     */
    public static interface ResultCallback {
        void onResult(int action, int params);
    }

    public static class NeedPayDialog {

        /**
         * action 1 opens the consumption details and 2 goes to skipConsumptionDetails. Any other
         * value only closes the dialog. A null context shows nothing.
         */
        public static void show(final Context context, final int action, final String orderObject) {

            if (context == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent because the builder, not a view group, hosts the layout.
            View view = inflater.inflate(R.layout.item_need_to_pay, null);
            builder.setView(view);
            // Kept final so the click listener below can dismiss the same instance it belongs to.
            final AlertDialog dialog = builder.create();

            Button btnPayInTime = (Button) view.findViewById(R.id.btnNeedPayDealResult);
            btnPayInTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before branching, so the dialog closes whichever action value was
                    // given.
                    dialog.dismiss();
                    if (action == 1) {
                        gotoConsumptionDetails(context, orderObject);
                    } else if (action == 2) {
                        skipConsumptionDetails(context, orderObject);
                    }
                }
            });
            dialog.show();
        }

        /**
         * Parses orderObject as JSON and starts ConsumptionDetailsActivity with both ids as
         * extras. For example {"teacher_id":5,"tutor_id":-1} returns without opening anything, and
         * malformed JSON or a missing or non-integer key throws, is caught and only logged at
         * debug level, so nothing visible happens.
         */
        private static void gotoConsumptionDetails(final Context context, final String orderObject) {
            Logger.logDebug("ShowNeedPayDlg", "need goto detail");
            try {
                JSONObject orderObjectJson = new JSONObject(orderObject);
                int teacherId = orderObjectJson.getInt("teacher_id");
                int tutorId = orderObjectJson.getInt("tutor_id");
                if (teacherId == -1 || tutorId == -1) {
                    return;
                }
                if (context != null) {
                    Intent intent = new Intent(context, ConsumptionDetailsActivity.class);
                    intent.putExtra("TEACHER_ID", teacherId);
                    intent.putExtra("TUTOR_ID", tutorId);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Logger.logDebug("NeedPayDlg",
                        "error,\t" + e);
            }
        }

        private static void skipConsumptionDetails(final Context context, final String orderObject) {
            Logger.logDebug("ShowNeedPayDlg", "need goto detail");
        }
    }

    public static class SelfBusyDialog {

        /**
         * The button first calls the application's openRegister with this context and 3, then
         * dismisses the dialog.
         */
        public static void show(final Context context) {

            if (context == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_whiteboard_self_busy, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();

            Button btnPayInTime = (Button) view.findViewById(R.id.btnWhiteBoardChangePwd);
            btnPayInTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LeshangxueApplication.getGlobalContext().openRegister(context, 3);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public static class SelfBusySameDeviceDialog {
        public static void show(final Context context) {

            if (context == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_whiteboard_self_busy_same_device, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();

            // The only button just closes the dialog; no other action follows.
            Button btnPayInTime = (Button) view.findViewById(R.id.btnOK);
            btnPayInTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public static class NoMoneyDialog {

        /**
         * moneyLeft is read only when the button is clicked, not when the dialog is shown, and
         * must be a plain integer string.
         */
        public static void show(final Context context, final String moneyLeft,
                                 final WhiteBoardExtraData extraData) {

            if (context == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_white_board_no_mony, null);
            builder.setView(view);
            final AlertDialog dialog = builder.create();

            Button btnPayInTime = (Button) view.findViewById(R.id.btnWhiteBoardNoMoney);
            btnPayInTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logDebug("ApplyTrainingUtil", "去充值");
                    boolean hasException = false;
                    int balance = 0;
                    try {
                        // For example "1250" becomes 1250, is formatted by
                        // PayUtils.formatFenToYuan and stored as the user's cash balance; "12.5"
                        // or null make parseInt throw NumberFormatException.
                        balance = Integer.parseInt(moneyLeft);
                        UserInfo.getInstance()
                                .setCashBalance(PayUtils.formatFenToYuan(balance));
                    } catch (Exception e) {
                        // Any failure, including one inside setCashBalance, lands here and
                        // suppresses the charge screen below.
                        hasException = true;
                    }
                    dialog.dismiss();
                    // Only open the charge screen when the balance could be parsed
                    if (!hasException) {
                        Bundle bundle = new Bundle();
                        // extraData is forwarded to ChargeActivity under the key "wbExtraData".
                        bundle.putParcelable("wbExtraData", extraData);
                        Intent intent = new Intent(context, ChargeActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                }
            });
            dialog.show();
        }
    }

    public static class WifiToastDialog {

        /**
         * callback must not be null, since the confirm button calls it without a check.
         */
        public static void show(final Context context, final ResultCallback callback, final int action) {

            if (context == null) {
                return;
            }
            SimpleDialog dialog = new SimpleDialog(context);
            dialog.setMessage(context.getString(R.string.wifi_toast));
            dialog.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    // Reports the action passed to show, with 0 as params, after the dialog is
                    // closed.
                    callback.onResult(action, 0);
                }
            });
            dialog.setNegativeButton("取消", new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    // Cancelling closes the dialog without calling the callback, so the caller
                    // hears only about confirmations.
                    dialog.cancel();
                }
            });
            // Takes a color resource id, not a resolved color value.
            dialog.setNegativeTextColor(R.color.tab_content_green_text);
            dialog.createDialog(false).show();
        }

    }
}

/*
 * Lists SkinInfo entries for SkinActivity, binding each row's name, price label, preview image and
 * download button. The button goes to SkinDownloader.bindSkinButton together with this adapter.
 * The adapter exposes showBuyConfirm to ask for purchase confirmation and onPurchaseDone to call
 * the activity's openRegister.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.SkinActivity;
import com.obtezo.zuoyeshenqi.afanti.view.AnimDownloadProgressButton;
import com.obtezo.zuoyeshenqi.afanti.view.FixedImageView;

import java.util.List;

public class SkinAdapter extends BaseAdapter {

    private List<SkinInfo> items;
    private SkinActivity activity;

    public SkinAdapter(List<SkinInfo> items, SkinActivity skinActivity) {
        this.items = items;
        this.activity = skinActivity;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SkinViewHolder holder;

        if (convertView == null) {
            holder = new SkinViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.item_skin, null);
            holder.skinImage = (FixedImageView) convertView.findViewById(R.id.imvItemSkinImage);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvItemSkinName);
            holder.priceText = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.downloadButton = (AnimDownloadProgressButton) convertView.findViewById(R.id.pbSkin);
            holder.priceIcon = (ImageView) convertView.findViewById(R.id.ivPrice);

            convertView.setTag(holder);
        } else {
            holder = (SkinViewHolder) convertView.getTag();
        }

        SkinInfo skinInfo = items.get(position);
        holder.nameText.setText(skinInfo.getDisplayName());
        bindPrice(holder.priceText, holder.priceIcon, skinInfo);

        BitmapUtil.displayImageUrl(holder.skinImage, 0, skinInfo.getImageUrl(), true, false);
        // The button's state and actions come from SkinDownloader, which is given this adapter
        // along with the skin.
        SkinDownloader.bindSkinButton(skinInfo, holder.downloadButton, this);

        return convertView;
    }

    /**
     * Callback run only when the user taps the positive button of the purchase dialog.
     */
    public static interface ConfirmListener {
        public void onConfirm();
    }

    /**
     * The price is inserted into an HTML title with colour highlighting. The positive button
     * dismisses the dialog before calling the listener, which may be null; the negative button
     * only dismisses.
     */
    public void showBuyConfirm(String price, final ConfirmListener listener) {
        SimpleDialog dlg = new SimpleDialog(activity);
        dlg.setTitle(Html.fromHtml("您确定花费 <font color='#FFB215'>" + price + "</font> 购买该皮肤么？"));

        dlg.setPositiveButton(activity.getResources().getString(R.string.dialog_positive), new SimpleDialog.DialogButtonListener() {
            @Override public void onClick(Dialog dialog) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        dlg.setNegativeButton(activity.getResources().getString(R.string.dialog_negative), new SimpleDialog.DialogButtonListener() {
            @Override public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });

        dlg.createDialog().show();
    }

    public void onPurchaseDone() {
        activity.openRegister();
    }

    @SuppressLint("SetTextI18n") private void bindPrice(TextView priceText, ImageView priceIcon, SkinInfo skinInfo) {
        // Pay type 0 shows 免费 with the icon hidden. Type 1 shows the price followed by 学币 with the
        // bonus icon, so a price of 30 reads "30 学币". Type 2 shows the price followed by 元 and
        // makes the icon visible without changing its drawable. Other pay types leave the label as
        // the reused row had it.
        if (skinInfo.getPayType() == 0) { // free
            priceText.setText("免费");
            priceText.setTextColor(Color.parseColor("#2c3544"));
            priceIcon.setVisibility(View.GONE);
        } else if (skinInfo.getPayType() == 1) { // 学币
            priceText.setText(skinInfo.getPrice() + " 学币");
            priceText.setTextColor(Color.parseColor("#ffb215"));
            priceIcon.setVisibility(View.VISIBLE);
            priceIcon.setImageResource(R.drawable.skin_normal_submit_question_bonus);
        } else if (skinInfo.getPayType() == 2) { // 人民币
            priceText.setText(skinInfo.getPrice() + " 元");
            priceText.setTextColor(Color.parseColor("#ffb215"));
            priceIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Caches the row's child views; stored as the row tag so recycled rows skip the lookups.
     */
    static class SkinViewHolder {
        FixedImageView skinImage;
        TextView nameText;
        TextView priceText;
        AnimDownloadProgressButton downloadButton;
        ImageView priceIcon;
    }

}

/*
 * Shows a popup image for a system message and turns taps on it into actions. setupWindow inflates
 * the layout and routes clicks on both the image and the close icon to onClick. bindMessage stores
 * the message and loads its local image file. A tap on either view or the back key marks the
 * message handled and flags the message red point, so bindMessage must run before any of them.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class PopupMessageDialog extends BaseDialog {

	private ImageView backgroundView;
	private ImageView closeView;
	private MessageSystem message;
	public PopupMessageDialog(Context context) {
		super(context);
	}

	public PopupMessageDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void setupWindow(Context context) {
		super.setupWindow(context);
		View view = getLayoutInflater().inflate(R.layout.dialog_popup_message, null);
		backgroundView = (ImageView) view.findViewById(R.id.iv_bg);
		closeView = (ImageView) view.findViewById(R.id.iv_close);
        closeView.setOnClickListener(this);
		backgroundView.setOnClickListener(this);

		super.setContentView(view);
	}

	public void bindMessage(MessageSystem message) {
		this.message = message;
		SummaryItem summaryItem = this.message.getPopupImage();
		float imageWidth = 0f;
		float imageHeight = 0f;

		// Width is fixed at 600/720 of the screen width and height follows the item's total/count
		// ratio; e.g. a 720 px screen with count 300 and total 450 gives 600 × 900.
		if (summaryItem != null && summaryItem.getCount() > 0 && summaryItem.getTotal() > 0) {
			imageWidth = ScreenUtils.getScreenWidth(getContext()) * 600f / 720f;
			imageHeight = summaryItem.getTotal() * imageWidth / summaryItem.getCount();
		}

		// The sized load is used only when both sides exceed 1 px and more than 55 dp of screen
		// height is left over; otherwise the same local file is shown unsized from the cache.
		if (imageWidth > 1 && imageHeight > 1 && ScreenUtils.getScreenHeight(getContext()) - imageHeight > ScreenUtils.dpToPx(55, getContext())) {
			ImageLoadHelper.displayImageWithOptions(backgroundView, R.drawable.transparent, "file://" + ImageDownloader.getLocalPath(this.message
				.getPopupImage()
				.getName()), new ImageSize((int) imageWidth, (int) imageHeight), false,
				false);
		} else if (summaryItem != null) {
            ImageLoadHelper.displayImageCached(backgroundView, "file://" + ImageDownloader.getLocalPath(this.message
                            .getPopupImage()
                            .getName()), false
            );
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_bg:
				dismiss();
				// A target id of 0 means there is nothing to open, so the tap only closes the
				// popup.
				if (message.getTargetActivityId() != 0) {
					ActivityRouter.openMessage(message, getContext());
				}
				markReadAndDismiss();
				break;
            case R.id.iv_close:
                dismiss();
                markReadAndDismiss();
                break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		markReadAndDismiss();

	}

	private void markReadAndDismiss() {
		message.markHandled();
		RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
	}

}

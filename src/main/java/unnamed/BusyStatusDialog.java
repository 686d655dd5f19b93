/*
 * Shows a dialog saying a teacher is busy or has just gone offline, and asks whether to turn on
 * automatic recommendation. setupWindow inflates the layout and wires both buttons to this
 * dialog's onClick. Either button stores the choice in app preferences and reports it to an
 * optional listener.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * 老师忙碌不在线推荐提示对话框
 */
public class BusyStatusDialog extends BaseDialog
{

  private boolean autoRecommend;

  TextView nameView;
  TextView statusView;
  TextView negativeButton;
  TextView positiveButton;
  private OnAutoRecommendListener listener;

  public BusyStatusDialog(Context context)
  {
    super(context);
  }

  public BusyStatusDialog(Context context, OnAutoRecommendListener onAutoRecommendListener)
  {
    super(context);
    setListener(onAutoRecommendListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // 设置对话框的宽度
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // Width is 80% of the screen width, truncated to int; on a 1080-pixel-wide screen the dialog
    // is 864 pixels wide.
    lp.width = (int) (ScreenUtils2.getScreenWidth() * 0.8f);
    getWindow().setAttributes(lp);
  }

  @Override
  protected void setupWindow(Context context)
  {
    super.setupWindow(context);

    View layoutView = getLayoutInflater().inflate(R.layout.dialog_teacher_first_busy, null);

    nameView = (TextView) layoutView.findViewById(R.id.tv_name);
    statusView = (TextView) layoutView.findViewById(R.id.tv_status);
    negativeButton = (TextView) layoutView.findViewById(R.id.tv_negative);
    positiveButton = (TextView) layoutView.findViewById(R.id.tv_positive);
    // The dialog itself handles both clicks. nameView and statusView are only assigned here, so
    // setName and setStatus must run after setupWindow.
    negativeButton.setOnClickListener(this);
    positiveButton.setOnClickListener(this);

    super.setContentView(layoutView);
  }

  public void setListener(OnAutoRecommendListener listener)
  {
    this.listener = listener;
  }

  public void setName(String teacherName)
  {
    nameView.setText(teacherName);
  }

  /**
   * 老师的状态
   *
   * @param status 2表示忙碌, 其他表示离线
   */
  public void setStatus(int status)
  {
    // Only 2 shows the busy text; any other value, including 0 or a negative number, shows the
    // just-went-offline text.
    if (status == 2)
    {
      statusView.setText("正在忙碌中");
    }
    else
    {
      statusView.setText("刚刚离线了");
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.tv_negative:
        autoRecommend = false;
        submitSelection();
        break;
      case R.id.tv_positive:
        autoRecommend = true;
        submitSelection();
        break;
    }
  }

  public void submitSelection()
  {
    // Dismisses first, then writes the choice under the preference key, and only after that calls
    // the listener, which may be null.
    dismiss();
    AppPreferences.getInstance().putBoolean(
        "SETTING_AUTO_RECOMMAND", autoRecommend).applyChanges();
    if (listener != null)
    {
      listener.onClick(autoRecommend);
    }
  }


  /**
   * 自动推荐回调
   */
  public interface OnAutoRecommendListener
  {
    /**
     * 是否选择了自动推荐
     */
    void onClick(boolean value);
  }
}

/*
 * An EditText that, when a key reaches it before the input method, puts back its placeholder hint
 * and sends -1 to an attached AcceptIndexListener if the text is empty. Its layout step only logs
 * the bounds and whether the input method manager reports itself active, then lays out as usual.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class BackListenerEditText extends EditText {

    /**
     * Gets -1 from resetHintIfEmpty; it may stay null, and then the empty-text reset is skipped
     * entirely.
     */
    private AcceptIndexListener adapter;

    public BackListenerEditText(Context context) {
        super(context);
    }

    public BackListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackListenerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(AcceptIndexListener adapterService) {
        this.adapter = adapterService;
    }

    private AcceptIndexListener getAdapter(){
        return this.adapter;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        AppLog.logVerbose("BackListenerEditText" , "onLayout");
        AppLog.logVerbose("onLayout" , "left : " + left  +" top: " + top + " bottom " + bottom);

        // The input method service comes from the application-wide context, not this view's
        // context; isActive only chooses which message is logged.
        InputMethodManager imm = (InputMethodManager) LeshangxueApplication.getGlobalContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()){
            AppLog.logVerbose("onLayout" , "inputting");
        }else{
            AppLog.logVerbose("onLayout" , "dismissing");
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    /**
     * 监听返回键
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs for every key delivered before the input method, not only back, and always before
        // the event is passed on.
        resetHintIfEmpty();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both conditions must hold: with an empty text but no adapter, the hint is left as it is.
     */
    private void resetHintIfEmpty(){
        //当editText 为空的时候，重置hint
        if((getText() == null || getText().toString().equals("")) && adapter!=null){
            adapter.acceptIndex(-1);
            setHint("回复楼主");
        }

    }
}

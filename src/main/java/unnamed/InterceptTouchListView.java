/*
 * A ListView whose constructors all apply a dark background drawable. On a press, its touch
 * interception works out the row under the finger and the adapter's last index, and it returns the
 * ListView default decision for every action.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.obtezo.toptutor.R;

public class InterceptTouchListView extends ListView{
    public InterceptTouchListView(Context context) {
        super(context);
        init();
    }

    public InterceptTouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InterceptTouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        setBackgroundResource(R.drawable.dark_background);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // pointToPosition returns AdapterView.INVALID_POSITION when the press is not over
                // a row.
                int position = pointToPosition((int)ev.getX(), (int)ev.getY());
                if(getAdapter() == null){
                    return super.onInterceptTouchEvent(ev);
                }else{
                    // For an adapter with 5 items this is 4; an empty adapter gives -1.
                    int lastPosition = getAdapter().getCount() - 1;
                }
        }
        // Every other action, and a press with an adapter, ends here with the default decision.
        return super.onInterceptTouchEvent(ev);
    }
}

/*
 * An ImageView, built from XML attributes, that decodes a background bitmap resource and prepares
 * an opaque black paint when it is constructed. Its draw step runs the normal image drawing and
 * then saves the canvas state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

public class FlashTorchView2 extends ImageView{

    private int defaultSize = 30 ;

    private Bitmap background;

    private Context context;

    private Paint paint;

    public FlashTorchView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        paint = new Paint();
        // In ARGB, 0xFF000000 is fully opaque black.
        paint.setColor(0xFF000000);

        //背景图片
        background = BitmapFactory.decodeResource(getResources(), R.drawable.flash_torch_background);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();


    }
}

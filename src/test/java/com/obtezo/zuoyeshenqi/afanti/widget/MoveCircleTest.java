package com.obtezo.zuoyeshenqi.afanti.widget;

import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The circling animation, made in code (no screen lays it out). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoveCircleTest {

    @Test
    public void aCircleMadeInCodeDrawsItsThumb() {
        MoveCircle circle = new MoveCircle(RuntimeEnvironment.getApplication());
        circle.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        circle.layout(0, 0, 300, 300);
        Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(shot));
        // the 40 px thumb sits at twelve o'clock on the 130 px ring, centred on (150, 20)
        assertNotEquals(0, shot.getPixel(150, 30));
    }
}

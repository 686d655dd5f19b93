package unnamed;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

/**
 * Spins the image 0 to 360 degrees about its vertical center line. It shows backDrawable from 90
 * to 270 degrees and a fixed resource from 270 on. Built from angles instead, it turns any view
 * between two angles with a depth effect.
 */
public class Flip3dAnimation extends Animation {
    private static String tag = "Flip3dAnimation.";
    private float fromDegrees = 0;
    private float toDegrees = 360;
    private float centerX;
    private float centerY;
    private Camera camera;
    ImageView imageView;
    Drawable drawable;
    Drawable backDrawable;
    private float depthZ;
    private boolean reverse;

    /**
     * The pivot comes from the size at construction, so the view must already be laid out or the
     * pivot is (0,0). Tag 0 marks the front face, and the tag must stay an Integer because it is
     * cast back to int.
     */
    public Flip3dAnimation(ImageView imageView, Drawable backDrawable) {
        this.imageView = imageView;
        this.centerX = imageView.getWidth() / 2.0f;
        this.centerY = imageView.getHeight() / 2.0f;
        this.drawable = drawable;
        this.backDrawable = backDrawable;
        imageView.setTag(0);
    }

    /**
     * Turns a view from fromDegrees to toDegrees about the vertical line through
     * (centerX, centerY), moving it depthZ away from the camera as it turns: depth grows from 0
     * to depthZ when reverse is true, and shrinks from depthZ to 0 when it is false.
     */
    public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Rotation angle around the y-axis, in degrees, at the given time
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        if (imageView == null) {
            // A plain turn of the view: no face swapping.
        } else if (degrees >= 90 && degrees < 270) {
            // The tag check makes each swap happen once per phase instead of on every frame.
            if ((int) imageView.getTag() != 1) {
                imageView.setImageDrawable(backDrawable);
                imageView.setTag(1);
            }
        } else if (degrees >= 270) {
            if ((int) imageView.getTag() != 2) {
                imageView.setImageResource(R.drawable.skin_normal_selector_homepage_operation);
                imageView.setTag(2);
            }
        }

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.translate(0.0f, 0.0f, reverse ? depthZ * interpolatedTime : depthZ * (1.0f - interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot to the center, e.g. a 200x100 view rotates about (100,50).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}

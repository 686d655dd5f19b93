/*
 * Fluent builder that creates a TipsView for an Activity up front and forwards each with-call to
 * the matching setter, returning itself for chaining. build returns that same instance, so
 * with-calls made later still change a view already built.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class TipsBuilder {
    TipsView tips;

    public  TipsBuilder(Activity c) {
        tips = new TipsView(c);
    }

    public TipsBuilder withTarget(View target) {
        tips.setTarget(target);
        return this;
    }

    /**
     * Unlike withTarget, treats (cx, cy) as an offset from the anchor's window position and sets
     * the radius explicitly.
     */
    public TipsBuilder withTargetPoint(View target, int cx, int cy, int radius) {
        tips.setTargetPoint(target, cx, cy, radius);
        return this;
    }

    public TipsView build() {
        return tips;
    }

    public TipsBuilder withDelay(int millis) {
        tips.setDelay(millis);
        return this;
    }

    public TipsBuilder withCircle(boolean circle) {
        tips.setIsCircle(circle);
        return this;
    }

    public TipsBuilder withWide(boolean wide) {
        tips.setIsLongRudis(wide);
        return this;
    }

    public TipsBuilder withResourceId(int resId) {
        tips.setResourceId(resId);
        return this;
    }

    public TipsBuilder withIndex(int index) {
        tips.setIndex(index);
        return this;
    }

    public TipsBuilder withListener(TipsListener listener) {
        tips.setListener(listener);
        return this;
    }
}

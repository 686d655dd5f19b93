/*
 * Combines child red points into one: a refresh cascades to every child added through onLinked,
 * and visibility is derived from the children or the flag depending on the strategy.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.LittleRedPointBase;

import java.util.ArrayList;

public class RedPointGroup extends LittleRedPointBase {

    private ArrayList<LittleRedPointBase> children = new ArrayList<>();

    public RedPointGroup(Straterty strategy) {
        super(strategy);
    }

    @Override
    public void onRefresh() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).onRefresh();
        }
    }

    @Override
    public void onLinked(LittleRedPointBase base) {
        children.add(base);
    }

    @Override
    public boolean isVisible() {
        // Under DELETE_AFTER_TOUCH_ALL the group shows while any child shows, so with no children
        // it is hidden. Under DELETE_AFTER_ENTER it shows until flagged, and any other strategy
        // hides it.
        if (strategy == Straterty.DELETE_AFTER_TOUCH_ALL) {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).isVisible()) {
                    return true;
                }
            }
            return false;
        } else if (strategy == Straterty.DELETE_AFTER_ENTER) {
            if (flagged == true)
                return false;
            return true;
        }
        return false;
    }
}

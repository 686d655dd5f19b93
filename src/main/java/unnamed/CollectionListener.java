/*
 * Base class whose add and update hooks do nothing until overridden, plus a callback for a loaded
 * question list item.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;

public class CollectionListener {

    public void onCollectionAdded(Collection collection) {
        // override to use it
    }

    public void onCollectionUpdated(Collection collection) {
        // override to use
    }

    public interface CollectionCallback {
        void onCollectionLoaded(QuestionListItem item);
    }
}

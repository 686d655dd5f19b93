/*
 * Adapts the wheel widget's adapter contract to two methods that implementors write. The default
 * item-count and index-of methods simply forward to getItemCount and getItemPosition.
 */
package unnamed;

import com.contrarywind.adapter.WheelAdapter;

/**
 * A WheelView adapter under the names the diagnosis wheels use: getItemCount for the item count
 * and getItemPosition for the index of an item.
 */
public interface WheelDataSource extends WheelAdapter<Object> {
    int getItemCount();

    int getItemPosition(Object o);

    @Override
    default int getItemsCount() {
        return getItemCount();
    }

    @Override
    default int indexOf(Object o) {
        return getItemPosition(o);
    }
}

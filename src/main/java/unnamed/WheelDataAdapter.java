/*
 * Maps WheelAdapter's getItemsCount and indexOf onto getCount and getItemPosition through default
 * methods, so an implementer supplies those two instead.
 */
package unnamed;

import com.contrarywind.adapter.WheelAdapter;

/**
 * A WheelView adapter under the names the practice grade wheel uses: getCount for the item
 * count and getItemPosition for the index of an item.
 */
public interface WheelDataAdapter extends WheelAdapter<Object> {
    int getCount();

    int getItemPosition(Object o);

    @Override
    default int getItemsCount() {
        return getCount();
    }

    @Override
    default int indexOf(Object o) {
        return getItemPosition(o);
    }
}

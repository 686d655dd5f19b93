// Stand-in for com.contrarywind.adapter.WheelAdapter of the Android-PickerView wheel library
// (com.contrarywind:wheelview, not served on Maven Central): the data source of a WheelView.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}

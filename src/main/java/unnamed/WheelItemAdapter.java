package unnamed;

import com.contrarywind.adapter.WheelAdapter;

/**
 * A WheelView adapter of plain objects (the practice screen's grade wheel).
 */
public interface WheelItemAdapter extends WheelAdapter<Object> {
}

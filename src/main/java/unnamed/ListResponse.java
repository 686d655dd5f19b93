package unnamed;

import java.util.ArrayList;

/**
 * Callers of getItems must handle a null list.
 */
public abstract class ListResponse<T> extends BaseResponse2 {

    /**
     * 获取响应中返回的条目列表.
     *
     * @return 条目列表. 子类可能返回 null
     */
    public abstract ArrayList<T> getItems();

}

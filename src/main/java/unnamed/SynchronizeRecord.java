/*
 * Row of the v2_synchronize table; it has no primary key column.
 */
package unnamed;

/**
 * 同步状态数据
 */
@TableAnnotation(tableName = "v2_synchronize")
public class SynchronizeRecord extends BaseEntity {
    private TextValue synchronize_name;
    private int user_id = -1;
    private int update_time = -1;
}

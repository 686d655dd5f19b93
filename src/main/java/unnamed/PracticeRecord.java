/*
 * Row of the wb_practice table. Its ints have no -1 default, so buildContentValues writes them
 * even when they hold 0.
 */
package unnamed;

/**
 * 练习记录表
 */
@TableAnnotation(tableName = "wb_practice")
public class PracticeRecord extends BaseEntity {
    @ColumnOptions(primaryKey = true, autoIncrement = true)
    public int id;
    @ColumnOptions(primaryKey = true)
    public String practice_id;
    public int last_index;
    public int subject;
    public int grade;
    public String datas;
    public int user_id;
    public int id_type;
    public String point;
}

/*
 * Row model for one English composition search entry, shaped like CompositionHistoryEntity but
 * stored in its own table.
 */
package unnamed;

@TableAnnotation(tableName = EnglishCompositionHistoryColumns.ENGLISH_COMPOSITION_HISTORY_TABLE)
public class EnglishCompositionHistoryEntity extends BaseEntity {

    @ColumnOptions(primaryKey = true, autoIncrement = true)
    public int history_id = -1;
    public String search_history_content = "";
    public long search_time = -1;
}

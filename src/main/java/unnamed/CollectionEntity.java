/*
 * Row model for the collection table. Its field names match the CollectionColumns constants one
 * for one, and local_id is marked as the primary key. The int fields start at -1, and the
 * TextValue fields start as null.
 */
package unnamed;

@TableAnnotation(tableName = CollectionColumns.COLLECTION_TABLE)
public class CollectionEntity extends BaseEntity {
    /**
     * primaryKey is set without autoIncrement, unlike the two history entities.
     */
    @ColumnOptions(primaryKey = true)
    private int local_id = -1;
    private int collection_id = -1;
    private int collect_status = -1;
    private int delete_status = -1;
    private int collection_source = -1;
    private int user_id = -1;
    private int post_id = -1;
    private int search_result_question_id = -1;
    private int local_update_time = -1;
    private int server_create_time = -1;
    private int server_update_time = -1;
    private TextValue grade;
    private TextValue subject;
    private int record_version = -1;
    private int local_version = -1;
    private int handle_status = -1;
    private int local_create_time = -1;
    private int local_edit_time = -1;
    private TextValue collection_question_image;
    private TextValue collection_answer_image;
    private TextValue collection_summary_image;
    private TextValue collection_question_description;
    private TextValue collection_answer_description;
    private TextValue collection_summary_description;
    private TextValue share_url;
}

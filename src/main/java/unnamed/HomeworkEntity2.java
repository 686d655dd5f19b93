package unnamed;

/**
 * 作业的相关信息实体类
 */
@TableAnnotation(tableName = HomeworkColumns.HOMEWORK_TABLE)
public class HomeworkEntity2 {
    // 添加时间
    private long add_time;
    // 答案
    private String book_detail;
    // 练习册ID
    @ColumnOptions(primaryKey = true)
    private long book_id;
    // 封面文字
    private String book_name;
    // 练习册封面小图
    private String cover_thumbnail_url;
    // 练习册封面大图
    private String cover_url;
    // 出版社
    private String publish_name;
    // 分享图像
    private String share_img;
    // 分享信息
    private String share_url;
    // 标签
    private String tags;
 }

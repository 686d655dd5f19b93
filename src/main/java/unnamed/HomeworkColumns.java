/*
 * Holds the table name, column names and SQL prefixes for the homework table. The columns match
 * HomeworkEntity2's fields.
 */
package unnamed;

/**
 * 系统中包含的作业的相关信息
 */
public class HomeworkColumns {

    public static final String HOMEWORK_TABLE = "homework";

    /**
     * The string ends in "limit " so the caller appends a row count. For example, appending 20
     * returns the 20 newest rows by add_time.
     */
    public static final String SELECT_ALL_SQL = "select * from homework order by add_time desc limit ";

    /**
     * The book id is appended without quotes, which suits the numeric book_id column.
     */
    public static final String SELECT_BOOK_NAME_SQL = "select book_name from homework where book_id = ";

    public static final String EMPTY_STRING = "";

    // 练习册ID
    public static String BOOK_ID = "book_id";

    // 练习册封面大图
    public static String COVER_URL = "cover_url";

    // 封面文字
    public static String BOOK_NAME = "book_name";

    // 出版社
    public static String PUBLISH_NAME = "publish_name";

    // 练习册封面小图
    public static String COVER_THUMBNAIL_URL = "cover_thumbnail_url";

    // 分享信息
    public static String SHARE_URL = "share_url";
    // 分享图像
    public static String SHARE_IMG = "share_img";

    // 标签
    public static String TAGS = "tags";

    // 答案
    public static String BOOK_DETAIL = "book_detail";

    // 添加时间
    public static String ADD_TIME = "add_time";
}

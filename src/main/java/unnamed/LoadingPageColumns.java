/*
 * Holds the table name, column names and SQL prefixes for the loading page table. Each column
 * constant has a public field of the same name in LoadingPageEntity.
 */
package unnamed;

public class LoadingPageColumns extends BaseTableColumns {

    public static final String LOADING_PAGE_TABLE = "loading_page";

    public static String AD_MD5 = "ad_md5";

    public static String NEXT_SHOW_TIME = "next_show_time";

    public static String PAGE_ID = "page_id";

    public static String FIRST_SHOW_TIME = "first_show_time";

    public static String SHOW_ACTIVITY = "show_activity";

    public static String ACTIVITY_ID = "activity_id";

    public static String IMAGE_BG_URL = "image_bg_url";

    public static String IMAGE_AD_URL = "image_ad_url";

    public static String BG_MD5 = "bg_md5";

    public static String EXPIRE_TIME = "expire_time";

    public static String SHOW_COUNTDOWN = "show_countdown";

    public static String SHOW_SKIP = "show_skip";

    public static String PRIORITY = "priority";

    public static String TITLE = "title";

    public static String CONTENT_TYPE = "content_type";

    public static String SHARE = "share";

    public static String WEB_URL = "web_url";

    /**
     * This repeats the post_id name that BaseTableColumns already provides as POST_ID.
     */
    public static String POST_ID_COLUMN = "post_id";

    public static String SHARE_TITLE = "share_title";

    public static String SHARE_CONTENT = "share_content";

    public static String SHARE_URL = "share_url";

    public static String SHARE_IMAGE = "share_image";

    public static String SHOW_TIMES = "show_times";

    public static String BACKGROUND_LOCAL_PATH = "background_local_path";

    public static String AD_LOCAL_PATH = "ad_local_path";

    /**
     * The caller appends a page id. page_id is the entity's primary key, so at most one row
     * matches.
     */
    public static final String SELECT_BY_PAGE_ID_SQL = "select * from loading_page where page_id = ";

    /**
     * Selects only page_id, priority and show_times, with the highest priority first.
     */
    public static final String SELECT_PRIORITY_SQL = "select page_id, priority, show_times from loading_page order by priority desc";

    /**
     * The caller appends a time in the same unit as expire_time. The result lists the local image
     * paths of rows that expired before it.
     */
    public static final String SELECT_EXPIRED_SQL = "select background_local_path, ad_local_path from loading_page where expire_time < ";
}

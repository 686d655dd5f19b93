/*
 * Row model for a loading page, with page_id as the primary key. Its fields match the
 * LoadingPageColumns names, and all fields other than the key start at Java defaults: 0 for
 * numbers and null for strings.
 */
package unnamed;

@TableAnnotation(tableName = LoadingPageColumns.LOADING_PAGE_TABLE)
public class LoadingPageEntity extends BaseEntity {
    /**
     * Unlike the other entities in this package, the key defaults to 0 rather than -1.
     */
    @ColumnOptions(primaryKey = true)
    public long page_id = 0;

    public int first_show_time;

    public int next_show_time;

    public int show_activity;

    public int activity_id;

    //图片背景地址
    public String image_bg_url;

    //广告图片地址
    public String image_ad_url;

    //图片背景MD5
    public String bg_md5;

    //广告图片MD5
    public String ad_md5;

    //过期时间
    public long expire_time;

    //是否显示倒计时
    public int show_countdown;

    public int show_skip;

    //标题
    public String title;

    //加载页显示优先级
    public int priority;

    //内容类型
    public int content_type;

    //是否可以分享
    public int share;

    //点击跳转的网页地址
    public String web_url;

    //帖子id
    public long post_id;

    //分享标题
    public String share_title;

    //分享内容
    public String share_content;

    //分享url
    public String share_url;

    //分享图片地址
    public String share_image;

    //展示次数
    public long show_times;

    //背景图片存储本地路径
    public String background_local_path;

    //广告图片存储本地路径
    public String ad_local_path;
}

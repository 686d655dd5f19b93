/*
 * Holds the table and column names for the practice table. It does not extend BaseTableColumns, so
 * grade, subject and user_id are redeclared here with the same values.
 */
package unnamed;

/**
 *提交后的练习的相关信息
 */
public class WbPracticeColumns {
    public final static String WB_PRACTICE_TABLE = "wb_practice";

    public static String ID = "id";
    public static String PRACTICE_ID = "practice_id"; //集合ID
    public static String ID_TYPE = "id_type"; //集合类型

    public static String GRADE = "grade";       //年级
    public static String POINT = "point";
    public static String SUBJECT = "subject";       //科目

    public static String LAST_INDEX = "last_index"; //最后提交的位置

    // 存放用户练习的题目
    public static String DATAS = "datas";

    public static String USER_ID = "user_id";


}

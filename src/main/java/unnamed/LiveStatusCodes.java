/*
 * Status codes for live-class calls, including general codes that share names with
 * CommonStatusCodes.
 */
package unnamed;

/**
 * 直播课相关的status code
 */
public class LiveStatusCodes {

    public static final transient int EVALUATION_FAILED_STATUS = 3001;//评价失败

    public static final transient int LIVE_COUPON_FAILED_STATUS = 3007;//直播课使用优惠券失败

    public static final transient int LIVE_CLASS_KICK_STATUS = 3009;//直播课堂显示被踢

    public static final transient int NOT_EXIST = 4;//资源不存在

    public static final transient int SUCCESS_STATUS = 0;//成功

    public static final transient int FEEDBACK_DUPLICATION_STATUS = 29;

    public static final transient int PARAMS_ERROR_STATUS = 2;

    public static final transient int SYSTEM_ERROR_STATUS = 3;

    /**
     * The same name is 0 in CommonStatusCodes but 1 here, so the two classes can't be swapped for
     * this check.
     */
    public static final transient int PERSISTENCE_FAILED_OR_NONEED = 1;//没存成功，或者不用存


}

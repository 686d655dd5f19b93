/*
 * Integer status codes for comparing against server results.
 */
package unnamed;

/**
 * Common status codes.
 */
public class CommonStatusCodes {

    /**
     * 从接口返回的状态码
     */
    public static final int FEEDBACK_DUPLICATION_STATUS = 29;

    public static final int SYSTEM_ERROR_STATUS = 3;

    public static final int SUCCESS_STATUS = 0;

    /**
     * Shares the value 0 with SUCCESS_STATUS, so the two can't be told apart by value alone.
     */
    public static final int PERSISTENCE_FAILED_OR_NONEED = 0;//没存成功，或者不用存

}

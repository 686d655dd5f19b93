/*
 * Holds the status code and message that ResponseDecoder reads from a server reply, either from a
 * meta object or from the first element of a reply array.
 */
package unnamed;

/**
 * 利用{status, msg}的结构来与服务器交互
 */
public class ApiResult extends ApiResponse {
    private int status;
    private String message;

    public ApiResult() {
        // Status starts at -1, not 0, so an unfilled result does not pass the status 0 checks that
        // callers make.
        status = -1;
    }

    public ApiResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

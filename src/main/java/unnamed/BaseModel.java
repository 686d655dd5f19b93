/*
 * getStatus and getCode return the same status value, and msg stays null when no message was set.
 */
package unnamed;

/**
 * The status part the server puts first in its answers: {"status": N, "msg": "..."}.
 */
public class BaseModel {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}

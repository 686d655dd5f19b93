/*
 * Serializable row with a public msg field and a transient picked flag, so serializing the item
 * keeps the text but drops the selection.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

/**
 * One message the student can pick to send to the teacher before a session (msg_list of
 * InformOnlinePrepare).
 */
public class InformOnlinePrepareItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String msg;

    /** Whether the row is picked in the call-teacher dialog; not part of the server's data. */
    public transient boolean isChecked;

    public String getMsg() {
        return msg;
    }
}

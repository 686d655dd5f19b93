/*
 * Serializable notice with a title, content text and a list of InformOnlinePrepareItem entries,
 * mapped from the msg_list key through JsonField.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

public class InformOnlinePrepare implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;

    public String content;

    @JsonField(name = "msg_list")
    public List<InformOnlinePrepareItem> msgList;
}

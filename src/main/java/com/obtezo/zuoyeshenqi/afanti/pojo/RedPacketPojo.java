/*
 * Describes a red packet request. whereBy and autoRequest are plain int codes, id pairs with
 * whereBy, and title and content hold display text.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class RedPacketPojo implements Serializable{
    private static final long serialVersionUID = 1L;
    public int whereBy;//红包的入口来源
    public int autoRequest;//自动请求红包的方式
    public String id;//与whereBy对应的id
    public String title;  //标题
    public String content;  //文案
}

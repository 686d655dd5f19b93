/*
 * Describes one row of a grouped settings list. It holds text and an icon string for the left and
 * right sides, a color string for the right text, a numeric style, a target string, and three
 * flags that mark where the row sits in its group. Each of the six annotated fields takes its JSON
 * key from its @JsonField name, for example left_text for leftTxt. The flags carry no annotation
 * and are set through their setters. Nothing in the class keeps them consistent with one another.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

@SuppressWarnings("ALL")
public class PersonalityItem implements Serializable {

    private static final long serialVersionUID = 1L;
    @JsonField(name = "left_text")
    private String leftTxt;   //左边的文字描述

    @JsonField(name = "left_icon")
    private String leftIcon;  //左边的小icon

    @JsonField(name = "right_text")
    private String rightTxt;  //右边的文字描述

    @JsonField(name = "right_icon")
    private String rightIcon;  //右边的icon

    @JsonField(name = "right_text_color")
    private String rightTxtColor;  //右边文字描述的颜色

    /**
     * As an int, the field stays 0 unless a value is set, so a style code of 0 cannot be told
     * apart from a row that was never given a style.
     */
    @JsonField(name = "show_type")
    private int showType;  //item的样式

    private String target;  //点击item的跳转链接

    /**
     * Each accessor for these three flags drops the field's "is" prefix. Under bean naming, the
     * property is therefore header, footer or onlyGroup, not isHeader, isFooter or isOnlyGroup.
     */
    private boolean isHeader; //是否是每一组的头

    private boolean isFooter;//是否是每一组的尾

    private boolean isOnlyGroup;//是否是分组中唯一的数据

    public String getLeftTxt() {
        return leftTxt;
    }

    public void setLeftTxt(String leftTxt) {
        this.leftTxt = leftTxt;
    }

    public String getLeftIcon() {
        return leftIcon;
    }

    public void setLeftIcon(String leftIcon) {
        this.leftIcon = leftIcon;
    }

    public String getRightTxt() {
        return rightTxt;
    }

    public void setRightTxt(String rightTxt) {
        this.rightTxt = rightTxt;
    }

    public String getRightIcon() {
        return rightIcon;
    }

    public void setRightIcon(String rightIcon) {
        this.rightIcon = rightIcon;
    }

    public String getRightTxtColor() {
        return rightTxtColor;
    }

    public void setRightTxtColor(String rightTxtColor) {
        this.rightTxtColor = rightTxtColor;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public boolean isHeader() {
        return isHeader;
    }

    /**
     * Writes the field directly, without this., because the parameter name header differs from the
     * field name isHeader.
     */
    public void setHeader(boolean header) {
        isHeader = header;
    }

    public boolean isFooter() {
        return isFooter;
    }

    public void setFooter(boolean footer) {
        isFooter = footer;
    }

    public boolean isOnlyGroup() {
        return isOnlyGroup;
    }

    public void setOnlyGroup(boolean onlyGroup) {
        isOnlyGroup = onlyGroup;
    }
}

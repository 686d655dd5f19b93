/*
 * Holds display text strings for tutorial, help, pay and post, plus one pop-window switch, each
 * bound to a short JSON key through JsonField. saveDoc copies all nine values into AppPreferences
 * under the public DOC_* and DISABLE_POP_WINDOW names, so they can later be looked up by those key
 * names.
 */
package com.obtezo.zuoyeshenqi.afanti.entity;

import unnamed.AppPreferences;
import unnamed.JsonField;

/**
 * 文案实体
 */
public class MutableDocEntity {
    /**
     * 文案
     */
    public static String DOC_ONLINE = "DOC_ONLINE";
    /**
     * Each constant names a preference key; saveDoc pairs the keys with fields whose JSON keys
     * differ, so DOC_TUTORIAL takes the value read from "1v1" and DOC_ONLINE the value read from
     * "help".
     */
    public static String DOC_TUTORIAL = "DOC_TUTORIAL";

    /**
     * The seek-help keys IMMED, STUD and TEACH take the values of help_i, help_s and help_t
     * through helpImmediately, helpStudent and helpTeacher.
     */
    public static String DOC_SEEK_HELP_IMMED = "DOC_SEEK_HELP_IMMED";
    public static String DOC_SEEK_HELP_STUD = "DOC_SEEK_HELP_STUD";
    public static String DOC_SEEK_HELP_TEACH = "DOC_SEEK_HELP_TEACH";
    public static String DOC_PAY = "DOC_PAY";

    /**
     * DOC_POST_IMMED and DOC_POST_TEACH receive the post_i and post_t values.
     */
    public static String DOC_POST_IMMED = "DOC_POST_IMMED";
    public static String DOC_POST_TEACH = "DOC_POST_TEACH";

    /**
     * 是否禁用弹框
     */
    public static String DISABLE_POP_WINDOW = "DISABLE_POP_WINDOW";

    @JsonField(name = "1v1")
    private String tutorial;


    @JsonField(name = "help")
    private String helpOnline;

    @JsonField(name = "help_i")
    private String helpImmediately;

    @JsonField(name = "help_t")
    private String helpTeacher;

    @JsonField(name = "help_s")
    private String helpStudent;

    @JsonField(name = "pay")
    private String pay;

    @JsonField(name = "post_i")
    private String posImmediately;

    @JsonField(name = "post_t")
    private String posTeacher;

    /**
     * Kept as an int and stored with putInt, so the value is saved as received with no boolean
     * conversion.
     */
    @JsonField(name = "disable_pop_window")
    private int disablePopwindown;

    public String getTutorial() {
        return tutorial;
    }

    public void setTutorial(String tutorial) {
        this.tutorial = tutorial;
    }

    public String getHelpOnline() {
        return helpOnline;
    }

    public void setHelpOnline(String helpOnline) {
        this.helpOnline = helpOnline;
    }

    public String getHelpImmediately() {
        return helpImmediately;
    }

    public void setHelpImmediately(String helpImmediately) {
        this.helpImmediately = helpImmediately;
    }

    public String getHelpStudent() {
        return helpStudent;
    }

    public void setHelpStudent(String helpStudent) {
        this.helpStudent = helpStudent;
    }

    public String getHelpTeacher() {
        return helpTeacher;
    }

    public void setHelpTeacher(String helpTeacher) {
        this.helpTeacher = helpTeacher;
    }

    public String getPay() {
        return pay;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public String getPosImmediately() {
        return posImmediately;
    }

    public void setPosImmediately(String posImmediately) {
        this.posImmediately = posImmediately;
    }

    public String getPosTeacher() {
        return posTeacher;
    }

    public void setPosTeacher(String posTeacher) {
        this.posTeacher = posTeacher;
    }

    public int getDisablePopwindow() {
        return disablePopwindown;
    }

    public void setDisablePopwindow(int disablePopwindown) {
        this.disablePopwindown = disablePopwindown;
    }

    /**
     * Writes nine entries in one chain, eight strings and the int flag, and calls applyChanges
     * once at the end. Fields that were never set go in as null, and the flag as 0.
     */
    public void saveDoc() {
        AppPreferences.getInstance().putString(MutableDocEntity.DOC_TUTORIAL, getTutorial())
                .putString(MutableDocEntity.DOC_ONLINE, getHelpOnline())
                .putString(MutableDocEntity.DOC_SEEK_HELP_IMMED, getHelpImmediately())
                .putString(MutableDocEntity.DOC_SEEK_HELP_STUD, getHelpStudent())
                .putString(MutableDocEntity.DOC_SEEK_HELP_TEACH, getHelpTeacher())
                .putString(MutableDocEntity.DOC_PAY, getPay())
                .putString(MutableDocEntity.DOC_POST_IMMED, getPosImmediately())
                .putString(MutableDocEntity.DOC_POST_TEACH, getPosTeacher())
                .putInt(MutableDocEntity.DISABLE_POP_WINDOW, getDisablePopwindow())
                .applyChanges();
    }
}

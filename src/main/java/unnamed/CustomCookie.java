/*
 * Mutable cookie that returns whatever was stored on it. Name and value are fixed at construction,
 * and domain, path and expiry date are set afterwards. Comment, comment URL, ports and version
 * have no setters, so they keep their defaults of null or 0. The persistent, secure and expired
 * flags start false and nothing here changes them. An extra original date can be stored alongside
 * the cookie.
 */
package unnamed;

import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * Simple {@link Cookie} implementation holding the values set on it.
 */
public class CustomCookie implements Cookie {

    private static final String TAG = "CustomCookie";

    private String name;
    private String value;
    private String comment;
    private String commentURL;
    private Date expiryDate;
    private boolean isPersistent = false;
    private String domain;
    private String path;
    private int[] ports;
    private boolean isSecure = false;
    private int version;
    private boolean isExpired = false;

    private Date originalDate;

    public CustomCookie(String name, String value) {

        this.name = name;
        this.value = value;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getName() {

        return name;
    }

    @Override
    public String getValue() {

        return value;
    }

    @Override
    public String getComment() {

        return comment;
    }

    public String getCommentURL() {

        return commentURL;
    }

    @Override
    public Date getExpiryDate() {

        return expiryDate;
    }

    @Override
    public boolean isPersistent() {

        return isPersistent;
    }

    @Override
    public String getDomain() {

        return domain;
    }

    @Override
    public String getPath() {

        return path;
    }

    public int[] getPorts() {

        return ports;
    }

    @Override
    public boolean isSecure() {

        return isSecure;
    }

    @Override
    public int getVersion() {

        return version;
    }

    /**
     * Expiry is not worked out from expiryDate. This returns the stored flag whatever date is
     * passed.
     */
    @Override
    public boolean isExpired(Date date) {

        return isExpired;
    }

    /**
     * Extra date outside the Cookie interface, stored and returned exactly as given.
     */
    public void setOriginalDate(Date date) {
        originalDate = date;
    }

    public Date getOriginalDate() {
        return originalDate;
    }
}

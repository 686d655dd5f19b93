// Stand-in for a Gensee room user (vendor SDK, not served).
package com.gensee.routine;

public class UserInfo {
    public static final int ROLE_HOST = 1;
    public static final int ROLE_PANELIST = 4;
    public static final int ROLE_ATTENDEE = 8;

    private long id;
    private String name;
    private int role = ROLE_ATTENDEE;

    public UserInfo() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setRole(int role) { this.role = role; }

    public boolean IsHost() { return (role & ROLE_HOST) != 0; }
    public boolean IsPanelist() { return (role & ROLE_PANELIST) != 0; }
    public boolean IsAttendee() { return (role & ROLE_ATTENDEE) != 0; }

    @Override
    public String toString() {
        return "UserInfo{" + id + "," + name + "}";
    }
}

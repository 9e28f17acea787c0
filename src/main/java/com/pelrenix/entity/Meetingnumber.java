/*
 * Holds one parsed conference member: the line field and the number taken from its sofia channel
 * string by conferencelist.
 */
package com.pelrenix.entity;

public class Meetingnumber {
    public String usernumber;
    public String userline;

    public String getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }

    public String getUserline() {
        return userline;
    }

    public void setUserline(String userline) {
        this.userline = userline;
    }
}

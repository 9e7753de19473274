/*
 * Holds the login ID and the password value that SessionHandler.getUserDetails reads back from
 * preferences.
 */
package com.quadevio.kerja;

public class User {
    String login_;
    String dari;

    public void setlogin(String login_) {
        this.login_ = login_;
    }

    public void setdari(String dari) {
        this.dari = dari;
    }

    public String getlogin() {
        return login_;
    }

    public String getdari() {
        return dari;
    }
}

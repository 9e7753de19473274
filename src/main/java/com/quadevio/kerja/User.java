/*
 * Plain holder for a login ID and password, filled by SessionHandler.getUserDetails.
 */
package com.quadevio.kerja;

public class User {
    String login_;
    String password;

    public void setlogin(String login_) {
        this.login_ = login_;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getlogin() {
        return login_;
    }

    public String getPassword() {
        return password;
    }
}

/*
 * Plain holder for a login ID and password pair; the empty constructor allows filling it through
 * the setters later.
 */
package com.quadevio.kerja.Services;

public class login {
    String login_, password;

    public login(String login_, String password) {
        this.login_ = login_;
        this.password = password;
    }

    public login(){
    }

    public String getlogin() {
        return login_;
    }

    public void setlogin(String login_) {
        this.login_ = login_;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Prints both fields, password included, each in quotes.
     */
    @Override
    public String toString() {
        return "login{" +
                "login_='" + login_ + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}

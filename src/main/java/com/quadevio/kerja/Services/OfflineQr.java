/*
 * Holds one QR scan recorded while offline: the code, the login, an in/out value and a received
 * time, all as strings. SessionHandler stores lists of these with Gson, which reads the fields
 * directly, so these field names become the keys in the stored JSON.
 */
package com.quadevio.kerja.Services;

public class OfflineQr {
    String qr_code;
    String login;
    String in_out;
    String received_at;

    public OfflineQr(String qr_code, String login, String in_out, String received_at) {
        this.qr_code = qr_code;
        this.login = login;
        this.in_out = in_out;
        this.received_at = received_at;
    }

    public String getQr_code() {
        return qr_code;
    }

    public String getlogin() {
        return login;
    }

    public String getIn_out() {
        return in_out;
    }

    public String getReceived_at() {
        return received_at;
    }

    public void setReceived_at(String received_at) {
        this.received_at = received_at;
    }

    public void setIn_out(String in_out) {
        this.in_out = in_out;
    }

    public void setlogin(String login) {
        this.login = login;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    /**
     * Debug text listing all four fields with their values quoted.
     */
    @Override
    public String toString() {
        return "OfflineQr{" +
                "qr_code='" + qr_code + '\'' +
                ", login='" + login + '\'' +
                ", in_out='" + in_out + '\'' +
                ", received_at='" + received_at + '\'' +
                '}';
    }
}

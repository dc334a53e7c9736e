package com.draberel.antiradar.logic.account.auth;

/**
 * E-mail login and password typed by the user; the login is also the account's e-mail.
 */
public class AuthCredentials {

    private final String login;
    private final String password;

    public AuthCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}

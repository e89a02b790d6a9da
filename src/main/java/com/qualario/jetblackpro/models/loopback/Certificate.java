/*
 * Request body for email login, built from the credentials in Customer.login.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;

public class Certificate {
    @Expose
    private String email;

    @Expose
    private String password;

    public Certificate(String email, String password) {
        this.email = email;
        this.password = password;
    }
}

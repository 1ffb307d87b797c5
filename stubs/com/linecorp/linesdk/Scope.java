// Stands in for the LINE login SDK (com.linecorp.linesdk), which is not served: a plain stand-in
// with the members the app calls. A permission the login asks for.
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    protected Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

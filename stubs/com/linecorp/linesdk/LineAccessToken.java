// Stands in for the LINE login SDK (com.linecorp.linesdk), which is not served: a plain stand-in
// with the members the app calls.
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}

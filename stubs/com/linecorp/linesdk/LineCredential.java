// Stands in for the LINE login SDK (com.linecorp.linesdk), which is not served: a plain stand-in
// with the members the app calls.
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}

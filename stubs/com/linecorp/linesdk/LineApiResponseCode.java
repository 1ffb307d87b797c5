// Stands in for the LINE login SDK (com.linecorp.linesdk), which is not served: a plain stand-in
// with the members the app calls.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR, INTERNAL_ERROR
}

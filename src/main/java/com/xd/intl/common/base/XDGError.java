package com.xd.intl.common.base;

import java.util.Map;

/**
 * The SDK's error: a code, a message for the user and a detail for debugging, plus the data map
 * the server sent with it.
 */
public class XDGError extends Throwable {
    private final int code;
    private final String detailDebugMsg;
    private Map<String, Object> errorDataMap;

    /** The message is the detail too. */
    public XDGError(int code, String message) {
        this(code, message, message);
    }

    public XDGError(int code, String message, String detailDebugMsg) {
        super(message);
        this.code = code;
        this.detailDebugMsg = detailDebugMsg;
    }

    public int getCode() {
        return code;
    }

    public String getDetailDebugMsg() {
        return detailDebugMsg;
    }

    public Map<String, Object> getErrorDataMap() {
        return errorDataMap;
    }

    public void setErrorDataMap(Map<String, Object> errorDataMap) {
        this.errorDataMap = errorDataMap;
    }

    @Override
    public String toString() {
        return "XDGError{code=" + code + ", message=" + getMessage() + ", detail=" + detailDebugMsg + "}";
    }
}

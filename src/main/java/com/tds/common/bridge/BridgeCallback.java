package com.tds.common.bridge;

/**
 * Hands a bridge call's result, as JSON text, back to the engine.
 */
public interface BridgeCallback {
    void onResult(String result);
}

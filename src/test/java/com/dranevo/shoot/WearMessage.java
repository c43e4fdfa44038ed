/*
 * A MessageEvent that carries a given path and payload; for every message, the request id is 1 and
 * the source node is "watch".
 */
package com.dranevo.shoot;

import com.google.android.gms.wearable.MessageEvent;

/** A message as the Wearable API delivers it, for the tests. */
final class WearMessage implements MessageEvent {

    private final String path;
    private final byte[] data;

    WearMessage(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    @Override
    public int getRequestId() {
        return 1;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public byte[] getData() {
        // Returns the array it was given, not a copy.
        return data;
    }

    @Override
    public String getSourceNodeId() {
        return "watch";
    }
}

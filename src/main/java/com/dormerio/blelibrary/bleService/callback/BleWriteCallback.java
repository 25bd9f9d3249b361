package com.dormerio.blelibrary.bleService.callback;

import com.dormerio.blelibrary.bleService.exception.BleException;

/** Write events, all on the main thread. */
public abstract class BleWriteCallback {
    /** Piece current of total (1-based) was written; justWrite is that piece. */
    public void onWriteSuccess(int current, int total, byte[] justWrite) {
    }

    /** The write stopped; the pieces after the failed one were not sent. */
    public abstract void onWriteFailure(BleException exception);
}

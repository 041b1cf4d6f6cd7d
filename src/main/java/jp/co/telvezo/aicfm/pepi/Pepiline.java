/*
 * A native pipeline of PepiNode stages run in the order they were added. run hands a bitmap to
 * the native side and copies the result into a PepiDataList, then frees the native result; the
 * copy keeps no link to native memory. close releases the native pipeline; a closed Pepiline
 * must not be run again.
 */
package jp.co.telvezo.aicfm.pepi;

import android.graphics.Bitmap;

import jp.co.telvezo.aicfm.pepi.data.PepiDataList;

public class Pepiline {
    static {
        System.loadLibrary("pepi");
    }

    public Pepiline() {
        mNativePtr = nativeCreate();
    }

    /**
     * The node's createInstance runs here, once, and its handle is appended to the pipeline.
     */
    public void add(PepiNode node) {
        nativeAdd(mNativePtr, node.createInstance());
    }

    public PepiDataList run(Bitmap input) {
        long result = nativeRun(mNativePtr, input);
        try {
            return new PepiDataList(result);
        } finally {
            PepiDataList.free(result);
        }
    }

    /**
     * Safe to call more than once; only the first call releases the native pipeline.
     */
    public void close() {
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
    }

    private static native long nativeCreate();
    private static native void nativeAdd(long nativePtr, long nodePtr);
    private static native long nativeRun(long nativePtr, Bitmap input);
    private static native void nativeDestroy(long nativePtr);

    private long mNativePtr;
}

/*
 * Wraps a native engine built from the activity's assets and a starting thread count.
 * setNumThreads later changes the thread count on that same engine, and every createInstance call
 * returns whatever nativeCreateInstance yields for it.
 */
package jp.co.telvezo.aicfm.pepi.node;

import android.app.Activity;
import android.content.res.AssetManager;

import jp.co.telvezo.aicfm.pepi.PepiNode;

public class AGEEngine implements PepiNode {
    @Override
    public long createInstance() {
        return nativeCreateInstance(mNativePtr);
    }

    public void setNumThreads(int numThreads) {
        nativeSetNumThreads(mNativePtr, numThreads);
    }

    public AGEEngine(Activity activity, int numThreads) {
        mNativePtr = nativeCreateEngine(activity.getAssets(), numThreads);
    }

    private static native long nativeCreateEngine(AssetManager assetManager, int numThreads);
    private static native void nativeSetNumThreads(long nativePtr, int numThreads);
    private static native long nativeCreateInstance(long nativePtr);

    /**
     * Set once in the constructor and never released by this class.
     */
    private long mNativePtr;
}

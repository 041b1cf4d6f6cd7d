/*
 * Builds a native tracker once from an output name and an IoU threshold; createInstance hands back
 * that same stored handle on every call.
 */
package jp.co.telvezo.aicfm.pepi.node;

import jp.co.telvezo.aicfm.pepi.PepiNode;

public class IoUTracker implements PepiNode {
    @Override
    public long createInstance() {
        return mNativePtr;
    }

    public IoUTracker(String outputName, float iouThresh) {
        mNativePtr = nativeCreateTracker(outputName, iouThresh);
    }

    private static native long nativeCreateTracker(String outputName, float iouThresh);

    private long mNativePtr;
}

/*
 * Works like Memory but passes an extra int time before the key. The wrapped node's createInstance
 * runs once, in the constructor, and createInstance returns the stored handle unchanged.
 */
package jp.co.telvezo.aicfm.pepi.node;

import jp.co.telvezo.aicfm.pepi.PepiNode;

public class TimeLimitedMemory implements PepiNode {
    @Override
    public long createInstance() {
        return mNativePtr;
    }

    public TimeLimitedMemory(PepiNode node, int time, String key, String mem) {
        // Uses "instances" as the category, the same default Memory uses.
        this(node, time, key, mem, "instances");
    }

    public TimeLimitedMemory(PepiNode node, int time, String key, String mem, String category) {
        mNativePtr = nativeCreateMemory(
                node.createInstance(),
                time,
                key,
                mem,
                category);
    }

    private static native long nativeCreateMemory(long nativePtr, int time, String key, String mem, String category);

    private long mNativePtr;
}

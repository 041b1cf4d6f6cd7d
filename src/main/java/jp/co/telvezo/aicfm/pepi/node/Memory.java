/*
 * Wraps another node in a native memory object. The wrapped node's createInstance runs once,
 * inside the constructor, and its handle goes to native code with key, mem and category.
 */
package jp.co.telvezo.aicfm.pepi.node;

import jp.co.telvezo.aicfm.pepi.PepiNode;

public class Memory implements PepiNode {
    @Override
    public long createInstance() {
        return mNativePtr;
    }

    public Memory(PepiNode node, String key, String mem) {
        // Fills in "instances" as the default category.
        this(node, key, mem, "instances");
    }

    public Memory(PepiNode node, String key, String mem, String category) {
        mNativePtr = nativeCreateMemory(
                node.createInstance(),
                key,
                mem,
                category);
    }

    private static native long nativeCreateMemory(long nativePtr, String key, String mem, String category);

    private long mNativePtr;
}

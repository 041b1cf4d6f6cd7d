/*
 * Creates a native engine from the activity's assets, the detector's input width and height and an
 * Options object. As in AGEEngine, createInstance returns nativeCreateInstance's result for that
 * engine on each call, and setNumThreads retunes it afterwards.
 */
package jp.co.telvezo.aicfm.pepi.node;

import android.app.Activity;
import android.content.res.AssetManager;

import jp.co.telvezo.aicfm.pepi.PepiNode;

public class PCNEngine implements PepiNode {
    /**
     * Tuning values handed whole to nativeCreateEngine: minFace and scale, then for each of stages
     * 1 to 3 a maximum batch size, a classification probability threshold and an NMS threshold.
     */
    public static class Options {
        public int minFace = 28;
        public float scale = 1.414f;

        public int stage1MaxBatchSize = 1;
        public int stage2MaxBatchSize = 32;
        public int stage3MaxBatchSize = 8;

        public float stage1ClsProbThreshold = 0.37f;
        public float stage2ClsProbThreshold = 0.43f;
        public float stage3ClsProbThreshold = 0.97f;

        public float stage1NmsThreshold = 0.80f;
        public float stage2NmsThreshold = 0.80f;
        public float stage3NmsThreshold = 0.30f;

        public Options() {}

        /**
         * Only minFace and scale change here. For example, new Options(40, 1.5f) still has
         * stage2MaxBatchSize 32 and stage3ClsProbThreshold 0.97.
         */
        public Options(int minFace, float scale) {
            this();
            this.minFace = minFace;
            this.scale = scale;
        }
    }

    @Override
    public long createInstance() {
        return nativeCreateInstance(mNativePtr);
    }

    public void setNumThreads(int numThreads) {
        nativeSetNumThreads(mNativePtr, numThreads);
    }

    public PCNEngine(Activity activity, int inputWidth, int inputHeight, Options opt) {
        mNativePtr = nativeCreateEngine(activity.getAssets(), inputWidth, inputHeight, opt);
    }

    private static native long nativeCreateEngine(AssetManager assetManager, int inputWidth, int inputHeight, Options opt);
    private static native void nativeSetNumThreads(long nativePtr, int numThreads);
    private static native long nativeCreateInstance(long nativePtr);

    private long mNativePtr;
}

/*
 * Snapshots a native rectangle into public fields: position x and y, size w and h, a score and an
 * angle. The constructor makes six separate native reads against the same pointer.
 */
package jp.co.telvezo.aicfm.pepi.data;

import jp.co.telvezo.aicfm.pepi.PepiData;

public class Rect extends PepiData {
    public int x;
    public int y;
    public int w;
    public int h;
    public float score;
    public float angle;

    /**
     * After this returns, the fields are plain mutable values with no further link to nativePtr.
     */
    public Rect(long nativePtr) {
        this.x = nativeX(nativePtr);
        this.y = nativeY(nativePtr);
        this.w = nativeW(nativePtr);
        this.h = nativeH(nativePtr);
        this.score = nativeScore(nativePtr);
        this.angle = nativeAngle(nativePtr);
    }

    private native int nativeX(long nativePtr);
    private native int nativeY(long nativePtr);
    private native int nativeW(long nativePtr);
    private native int nativeH(long nativePtr);
    private native float nativeScore(long nativePtr);
    private native float nativeAngle(long nativePtr);
}

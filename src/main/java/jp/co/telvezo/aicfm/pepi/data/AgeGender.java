/*
 * Copies an age estimate and two gender scores out of a native object into public fields once, at
 * construction, so later native changes are not seen.
 */
package jp.co.telvezo.aicfm.pepi.data;

import jp.co.telvezo.aicfm.pepi.PepiData;

public class AgeGender extends PepiData {
    public float age;
    public float maleScore;
    public float femaleScore;

    /**
     * Equal scores count as not male, since the comparison is strict.
     */
    public boolean isMale() {
        return maleScore > femaleScore;
    }

    public AgeGender(long nativePtr) {
        this.age = nativeAge(nativePtr);
        this.maleScore = nativeMaleScore(nativePtr);
        this.femaleScore = nativeFemaleScore(nativePtr);
    }

    private native float nativeAge(long nativePtr);
    private native float nativeMaleScore(long nativePtr);
    private native float nativeFemaleScore(long nativePtr);
}

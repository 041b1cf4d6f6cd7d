/*
 * Base of the Java copies of native pipeline values. convert asks the native side what kind of
 * object a pointer holds and builds the matching wrapper, which copies the values at construction.
 */
package jp.co.telvezo.aicfm.pepi;

import jp.co.telvezo.aicfm.pepi.data.AgeGender;
import jp.co.telvezo.aicfm.pepi.data.MultiInstance;
import jp.co.telvezo.aicfm.pepi.data.PepiDataList;
import jp.co.telvezo.aicfm.pepi.data.Rect;
import jp.co.telvezo.aicfm.pepi.data.Track;

public abstract class PepiData {
    /**
     * Type codes returned by nativeType. Any other code, and a null pointer, give null.
     */
    private static final int TYPE_RECT = 1;
    private static final int TYPE_AGE_GENDER = 2;
    private static final int TYPE_TRACK = 3;
    private static final int TYPE_LIST = 4;
    private static final int TYPE_MULTI_INSTANCE = 5;

    public static PepiData convert(long nativePtr) {
        if (nativePtr == 0) {
            return null;
        }
        switch (nativeType(nativePtr)) {
            case TYPE_RECT:
                return new Rect(nativePtr);
            case TYPE_AGE_GENDER:
                return new AgeGender(nativePtr);
            case TYPE_TRACK:
                return new Track(nativePtr);
            case TYPE_LIST:
                return new PepiDataList(nativePtr);
            case TYPE_MULTI_INSTANCE:
                return new MultiInstance(nativePtr);
            default:
                return null;
        }
    }

    private static native int nativeType(long nativePtr);
}

/*
 * Copies a single long serial out of a native object into a public field at construction.
 */
package jp.co.telvezo.aicfm.pepi.data;

import jp.co.telvezo.aicfm.pepi.PepiData;

public class Track extends PepiData {
    public long serial;

    public Track(long nativePtr) {
        this.serial = nativeSerial(nativePtr);
    }

    private native long nativeSerial(long nativePtr);
}

/*
 * Copies a native sequence of instances once, at construction. Each instance is a keyed list
 * (for example "face", "track" and "age-gender") read through PepiDataList.
 */
package jp.co.telvezo.aicfm.pepi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import jp.co.telvezo.aicfm.pepi.PepiData;

public class MultiInstance extends PepiData {
    private List<PepiDataList> instances;

    public MultiInstance(long nativePtr) {
        int size = nativeLength(nativePtr);
        instances = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            instances.add(new PepiDataList(nativeGetInstance(nativePtr, i)));
        }
    }

    public Stream<PepiDataList> stream() {
        return instances.stream();
    }

    private static native int nativeLength(long nativePtr);
    private static native long nativeGetInstance(long nativePtr, int index);
}

/*
 * Reads a native keyed collection once in the constructor into a Java HashMap, then serves the
 * whole Map interface by delegating to that map, so reads and edits touch only the Java copy. The
 * constructor never releases the native object; that is left to the static free, called
 * separately.
 */
package jp.co.telvezo.aicfm.pepi.data;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.telvezo.aicfm.pepi.PepiData;

public class PepiDataList extends PepiData implements Map<String, PepiData> {
    private Map<String, PepiData> list;

    /**
     * Keys are read by index from 0 to size-1; if two indices share a key, HashMap.put keeps the
     * value read last.
     */
    public PepiDataList(long nativePtr) {
        int size = nativeLength(nativePtr);
        list = new HashMap<>(size);
        for (int i = 0; i < size; ++i) {
            String key = nativeGetKey(nativePtr, i);
            PepiData value = PepiData.convert(nativeGetValue(nativePtr, i));
            // Values that PepiData.convert turns into null are dropped, so size() can be smaller
            // than the native length.
            if (value != null) {
                list.put(key, value);
            }
        }
    }

    /**
     * Static and not tied to any instance, and nothing here calls it, so the caller decides when
     * the native object goes away.
     */
    public static void free(long nativePtr) {
        nativeDestroy(nativePtr);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean containsKey(Object o) {
        return list.containsKey(o);
    }

    @Override
    public boolean containsValue(Object o) {
        return list.containsValue(o);
    }

    @Override
    public PepiData get(Object o) {
        return list.get(o);
    }

    /**
     * The map stays editable after construction, and edits never reach the native side.
     */
    @Override
    public PepiData put(String s, PepiData pepiData) {
        return list.put(s, pepiData);
    }

    @Override
    public PepiData remove(Object o) {
        return list.remove(o);
    }

    @Override
    public void putAll(@NonNull Map<? extends String, ? extends PepiData> map) {
        list.putAll(map);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @NonNull
    @Override
    public Set<String> keySet() {
        // The key, value and entry views are backed by the internal HashMap, so removing through
        // them also changes this list.
        return list.keySet();
    }

    @NonNull
    @Override
    public Collection<PepiData> values() {
        return list.values();
    }

    @NonNull
    @Override
    public Set<Entry<String, PepiData>> entrySet() {
        return list.entrySet();
    }

    private static native int nativeLength(long nativePtr);
    private static native String nativeGetKey(long nativePtr, int index);
    private static native long nativeGetValue(long nativePtr, int index);
    private static native void nativeDestroy(long nativePtr);
}

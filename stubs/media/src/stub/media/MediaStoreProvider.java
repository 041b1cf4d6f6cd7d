/*
 * Stand-in for the system media store (the "media" content provider) under Robolectric, which has
 * none holding the files a test picks: Robolectric 4.18's own FakeMediaProvider starts empty and
 * makes up each row's _data path itself (it refuses a given one). This provider, registered for the
 * authority "media" by Picker.documentUri (in place of the fake, for that test), knows the files
 * the tests hand it, each under a numeric _ID (images and videos share one numbering, as in the
 * host's files table). It answers one query: the videos, content://media/<volume>/video/media,
 * with the columns _id and _data (the file's path), filtered by one "column = ?" selection (as in
 * MediaStore.Video.Media._ID + "=?"). getType answers nothing; nothing can be opened, inserted,
 * updated or deleted.
 */
package stub.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final String AUTHORITY = MediaStore.AUTHORITY;

    /** One file the store knows. */
    static final class Item {
        final long id;
        final File file;
        final String mimeType;

        Item(long id, File file, String mimeType) {
            this.id = id;
            this.file = file;
            this.mimeType = mimeType;
        }

        boolean isVideo() {
            return mimeType.startsWith("video/");
        }

        Object value(String column) {
            switch (column) {
                case MediaStore.MediaColumns._ID: return id;
                case MediaStore.MediaColumns.DATA: return file.getPath();
                default: throw new IllegalArgumentException("Invalid column " + column);
            }
        }
    }

    private final Map<Long, Item> items = new LinkedHashMap<>();
    private long nextId = 1000;

    /** The store registered in this test, registering one for "media" when there is none yet. */
    static MediaStoreProvider installed() {
        MediaStoreProvider store = current();
        return store != null ? store : Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
    }

    /** The store registered in this test, or null. */
    static MediaStoreProvider current() {
        Object provider = ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
        return provider instanceof MediaStoreProvider ? (MediaStoreProvider) provider : null;
    }

    /** Adds a file (once; the same file keeps its ID). */
    synchronized Item add(File file, String mimeType) {
        File absolute = file.getAbsoluteFile();
        for (Item item : items.values()) {
            if (item.file.equals(absolute)) return item;
        }
        Item item = new Item(nextId++, absolute, mimeType);
        items.put(item.id, item);
        return item;
    }

    synchronized Item find(long id) {
        return items.get(id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !path.get(1).equals("video") || !path.get(2).equals("media")) {
            throw new UnsupportedOperationException("The stand-in media store has no " + uri);
        }
        String[] sides = selection.split("=");
        if (sides.length != 2 || !sides[1].trim().equals("?") || selectionArgs.length != 1) {
            throw new UnsupportedOperationException(
                    "The stand-in media store understands only one \"column = ?\" term, not: " + selection);
        }
        String column = sides[0].trim();
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Item> all;
        synchronized (this) {
            all = new ArrayList<>(items.values());
        }
        for (Item item : all) {
            if (!item.isVideo() || !item.value(column).toString().equals(selectionArgs[0])) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = item.value(projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in media store takes no inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media store takes no deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media store takes no updates");
    }
}

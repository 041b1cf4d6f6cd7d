/*
 * Stand-in for the system media store (the "media" content provider) under Robolectric, which has
 * none holding the files a test picks: Robolectric 4.18's own FakeMediaProvider starts empty, makes
 * up each row's _data path itself (it refuses a given one) and doesn't tell images from videos in a
 * query. This provider, registered for the authority "media" by Picker.install (in place of the
 * fake, for that test), knows the files the tests hand it, each under a numeric _ID (images and
 * videos share one numbering, as in the host's files table):
 *   content://media/external/images/media[/ID], content://media/external/video/media[/ID],
 *   content://media/external/file[/ID]  (any volume name is accepted in place of "external").
 * query answers _id, _data (the file's path), _display_name, mime_type, _size, date_added,
 * date_modified, width, height and duration (videos), filtered by the ID in the path and by a
 * selection of "column = ?" terms joined by AND (as in MediaStore.Video.Media._ID + "=?");
 * openFile opens an item read-only; getType gives an item's MIME type. Nothing can be inserted,
 * updated or deleted.
 */
package stub.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;

    static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
    };

    /** One file the store knows. */
    static final class Item {
        final long id;
        final File file;
        final String mimeType;
        final int width;
        final int height;
        final long durationMs;
        final long added = System.currentTimeMillis() / 1000;

        Item(long id, File file, String mimeType) {
            this.id = id;
            this.file = file;
            this.mimeType = mimeType;
            int w = 0;
            int h = 0;
            long d = 0;
            if (isVideo()) {
                Mp4.Info info = Mp4.read(file);
                if (info != null) {
                    w = info.width;
                    h = info.height;
                    d = info.durationMs;
                }
            } else {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                    w = Math.max(0, bounds.outWidth);
                    h = Math.max(0, bounds.outHeight);
                } catch (IOException e) {
                    // an unreadable image keeps 0 x 0, like an unscanned file
                }
            }
            width = w;
            height = h;
            durationMs = d;
        }

        boolean isVideo() {
            return mimeType.startsWith("video/");
        }

        /** "image" or "video", the kind part of a media documents ID. */
        String kind() {
            return isVideo() ? "video" : "image";
        }

        Uri uri() {
            return (isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI).buildUpon().appendPath(Long.toString(id)).build();
        }

        Object value(String column) {
            switch (column) {
                case MediaStore.MediaColumns._ID: return id;
                case MediaStore.MediaColumns.DATA: return file.getAbsolutePath();
                case MediaStore.MediaColumns.DISPLAY_NAME: return file.getName();
                case MediaStore.MediaColumns.MIME_TYPE: return mimeType;
                case MediaStore.MediaColumns.SIZE: return file.length();
                case MediaStore.MediaColumns.DATE_ADDED: return added;
                case MediaStore.MediaColumns.DATE_MODIFIED: return file.lastModified() / 1000;
                case MediaStore.MediaColumns.WIDTH: return width;
                case MediaStore.MediaColumns.HEIGHT: return height;
                case MediaStore.MediaColumns.DURATION: return isVideo() ? durationMs : null;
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
        File canonical = canonical(file);
        for (Item item : items.values()) {
            if (item.file.equals(canonical)) return item;
        }
        Item item = new Item(nextId++, canonical, mimeType);
        items.put(item.id, item);
        return item;
    }

    synchronized Item find(long id) {
        return items.get(id);
    }

    synchronized Item find(File file) {
        File canonical = canonical(file);
        for (Item item : items.values()) {
            if (item.file.equals(canonical)) return item;
        }
        return null;
    }

    private synchronized List<Item> all() {
        return new ArrayList<>(items.values());
    }

    static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * The file behind a URI the host's media framework could open: a path, a file:// URI, a media
     * store item or a media document; null when none of the stand-ins knows it.
     */
    static File fileFor(Uri uri) {
        if (uri == null) return null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        MediaStoreProvider store = current();
        if (store == null || !"content".equals(uri.getScheme())) return null;
        Item item = null;
        if (AUTHORITY.equals(uri.getAuthority())) {
            item = store.itemOf(uri);
        } else if (MediaDocumentsProvider.AUTHORITY.equals(uri.getAuthority())) {
            item = MediaDocumentsProvider.itemOf(store, uri);
        }
        return item == null ? null : item.file;
    }

    private Item itemOf(Uri uri) {
        List<String> path = uri.getPathSegments();
        try {
            return path.size() >= 3 ? find(Long.parseLong(path.get(path.size() - 1))) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Which items a URI names: kind is "images", "video" or "file"; id is null for the collection. */
    private static String[] parse(Uri uri) {
        List<String> path = uri.getPathSegments();
        // <volume>/images/media[/id], <volume>/video/media[/id], <volume>/file[/id]
        if (path.size() >= 2 && path.get(1).equals("file")) {
            if (path.size() == 2) return new String[] {"file", null};
            if (path.size() == 3) return new String[] {"file", path.get(2)};
        }
        if (path.size() >= 3 && (path.get(1).equals("images") || path.get(1).equals("video"))
                && path.get(2).equals("media")) {
            if (path.size() == 3) return new String[] {path.get(1), null};
            if (path.size() == 4) return new String[] {path.get(1), path.get(3)};
        }
        throw new UnsupportedOperationException("The stand-in media store has no " + uri);
    }

    private static boolean ofKind(Item item, String kind) {
        switch (kind) {
            case "images": return !item.isVideo();
            case "video": return item.isVideo();
            default: return true;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = parse(uri);
        String[] columns = projection == null ? COLUMNS : projection;
        for (String column : columns) {
            if (!Arrays.asList(COLUMNS).contains(column)) {
                throw new IllegalArgumentException("Invalid column " + column);
            }
        }
        List<String[]> terms = terms(selection, selectionArgs);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Item item : all()) {
            if (!ofKind(item, target[0])) continue;
            if (target[1] != null && !target[1].equals(Long.toString(item.id))) continue;
            boolean match = true;
            for (String[] term : terms) {
                Object value = item.value(term[0]);
                match &= value != null && value.toString().equals(term[1]);
            }
            if (!match) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = item.value(columns[i]);
            cursor.addRow(row);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** "a = ? AND b=?" with its arguments as (column, value) pairs; only this form is understood. */
    private static List<String[]> terms(String selection, String[] args) {
        List<String[]> terms = new ArrayList<>();
        if (selection == null || selection.trim().isEmpty()) return terms;
        String[] parts = selection.trim().split("(?i)\\s+AND\\s+");
        int next = 0;
        for (String part : parts) {
            String[] sides = part.trim().replaceAll("^\\(|\\)$", "").split("=");
            if (sides.length != 2 || !sides[1].trim().equals("?") || args == null || next >= args.length
                    || !Arrays.asList(COLUMNS).contains(sides[0].trim().toLowerCase(Locale.ROOT))) {
                throw new UnsupportedOperationException(
                        "The stand-in media store understands only \"column = ?\" terms joined by AND, not: " + selection);
            }
            terms.add(new String[] {sides[0].trim().toLowerCase(Locale.ROOT), args[next++]});
        }
        return terms;
    }

    @Override
    public String getType(Uri uri) {
        String[] target = parse(uri);
        if (target[1] == null) {
            switch (target[0]) {
                case "images": return "vnd.android.cursor.dir/image";
                case "video": return "vnd.android.cursor.dir/video";
                default: return "vnd.android.cursor.dir/file";
            }
        }
        Item item = itemOf(uri);
        return item == null ? null : item.mimeType;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] target = parse(uri);
        Item item = target[1] == null ? null : itemOf(uri);
        if (item == null || !ofKind(item, target[0])) throw new FileNotFoundException("No item at " + uri);
        if (!"r".equals(mode)) throw new SecurityException("The stand-in media store opens items read-only: " + mode);
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY);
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

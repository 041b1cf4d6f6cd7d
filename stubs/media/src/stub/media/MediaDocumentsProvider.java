/*
 * Stand-in for the system document picker's media documents provider under Robolectric, which has
 * none. Registered by Picker.install for the host's authority "com.android.providers.media.documents",
 * it serves the files of the stand-in media store (MediaStoreProvider) as documents, so a picked
 * file has the URI the host's picker returns for a gallery item:
 *   content://com.android.providers.media.documents/document/image%3A<ID>   (document ID "image:<ID>")
 *   content://com.android.providers.media.documents/document/video%3A<ID>   (document ID "video:<ID>")
 * where <ID> is the item's _ID in the media store, so DocumentsContract.getDocumentId(uri) and its
 * part after ':' lead back to the store. A document's row holds document_id, _display_name,
 * mime_type, _size, last_modified and flags, and, for code that reads them from a document, _id
 * and _data. Documents open read-only; getType gives the MIME type. Two roots ("images_root",
 * "videos_root", content://.../root) list the store's images and videos (.../document/<root>/children).
 * It is a plain ContentProvider rather than a DocumentsProvider: Robolectric's ContentResolver hands
 * a query to the provider's old-style query methods, which a DocumentsProvider refuses ("Pre-Android-O
 * query format not supported"), where the host would pass the query on as a Bundle.
 */
package stub.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;
import java.util.List;

public class MediaDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.providers.media.documents";

    private static final String IMAGES_ROOT = "images_root";
    private static final String VIDEOS_ROOT = "videos_root";
    private static final String[] DOCUMENT_COLUMNS = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
    };
    private static final String[] ROOT_COLUMNS = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_MIME_TYPES,
    };

    /** The provider registered in this test, registering one when there is none yet. */
    static MediaDocumentsProvider installed() {
        Object provider = ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
        if (provider instanceof MediaDocumentsProvider) return (MediaDocumentsProvider) provider;
        return Robolectric.setupContentProvider(MediaDocumentsProvider.class, AUTHORITY);
    }

    static String documentId(MediaStoreProvider.Item item) {
        return item.kind() + ":" + item.id;
    }

    static Uri documentUri(MediaStoreProvider.Item item) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, documentId(item));
    }

    /** The store item behind a media document URI, or null. */
    static MediaStoreProvider.Item itemOf(MediaStoreProvider store, Uri uri) {
        try {
            return item(store, DocumentsContract.getDocumentId(uri));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static MediaStoreProvider.Item item(MediaStoreProvider store, String documentId) {
        if (store == null || documentId == null) return null;
        int colon = documentId.indexOf(':');
        if (colon < 0) return null;
        String kind = documentId.substring(0, colon);
        try {
            MediaStoreProvider.Item item = store.find(Long.parseLong(documentId.substring(colon + 1)));
            return item != null && item.kind().equals(kind) ? item : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static MediaStoreProvider.Item require(String documentId) throws FileNotFoundException {
        MediaStoreProvider.Item item = item(MediaStoreProvider.current(), documentId);
        if (item == null) throw new FileNotFoundException("No media document " + documentId);
        return item;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        try {
            if (path.size() == 1 && path.get(0).equals("root")) return queryRoots(projection);
            if (path.size() == 2 && path.get(0).equals("document")) return queryDocument(path.get(1), projection);
            if (path.size() == 3 && path.get(0).equals("document") && path.get(2).equals("children")) {
                return queryChildDocuments(path.get(1), projection);
            }
        } catch (FileNotFoundException e) {
            return null; // as the host's documents provider answers a missing document
        }
        throw new UnsupportedOperationException("The stand-in media documents have no " + uri);
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("document")) return null;
        if (IMAGES_ROOT.equals(path.get(1)) || VIDEOS_ROOT.equals(path.get(1))) return Document.MIME_TYPE_DIR;
        MediaStoreProvider.Item item = item(MediaStoreProvider.current(), path.get(1));
        return item == null ? null : item.mimeType;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("document")) throw new FileNotFoundException("No document " + uri);
        MediaStoreProvider.Item item = require(path.get(1));
        if (!"r".equals(mode)) {
            throw new SecurityException("The stand-in picker's documents open read-only: " + mode);
        }
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in media documents are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media documents are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media documents are read-only");
    }

    private Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? ROOT_COLUMNS : projection);
        addRoot(cursor, IMAGES_ROOT, "Images", "image/*");
        addRoot(cursor, VIDEOS_ROOT, "Videos", "video/*");
        return cursor;
    }

    private static void addRoot(MatrixCursor cursor, String id, String title, String mimeTypes) {
        cursor.newRow().add(Root.COLUMN_ROOT_ID, id).add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY)
                .add(Root.COLUMN_TITLE, title).add(Root.COLUMN_DOCUMENT_ID, id).add(Root.COLUMN_MIME_TYPES, mimeTypes);
    }

    private Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
        if (IMAGES_ROOT.equals(documentId) || VIDEOS_ROOT.equals(documentId)) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                    .add(Document.COLUMN_DISPLAY_NAME, IMAGES_ROOT.equals(documentId) ? "Images" : "Videos")
                    .add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR).add(Document.COLUMN_FLAGS, 0);
        } else {
            addDocument(cursor, require(documentId));
        }
        return cursor;
    }

    private Cursor queryChildDocuments(String parentDocumentId, String[] projection) throws FileNotFoundException {
        boolean videos = VIDEOS_ROOT.equals(parentDocumentId);
        if (!videos && !IMAGES_ROOT.equals(parentDocumentId)) {
            throw new FileNotFoundException("No media folder " + parentDocumentId);
        }
        MatrixCursor cursor = new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
        MediaStoreProvider store = MediaStoreProvider.current();
        if (store == null) return cursor;
        try (Cursor items = store.query(videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            while (items.moveToNext()) addDocument(cursor, store.find(items.getLong(0)));
        }
        return cursor;
    }

    private static void addDocument(MatrixCursor cursor, MediaStoreProvider.Item item) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(item))
                .add(Document.COLUMN_DISPLAY_NAME, item.file.getName())
                .add(Document.COLUMN_MIME_TYPE, item.mimeType)
                .add(Document.COLUMN_SIZE, item.file.length())
                .add(Document.COLUMN_LAST_MODIFIED, item.file.lastModified())
                .add(Document.COLUMN_FLAGS, 0)
                .add(MediaStore.MediaColumns._ID, item.id)
                .add(MediaStore.MediaColumns.DATA, item.file.getAbsolutePath());
    }
}

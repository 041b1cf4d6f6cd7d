/*
 * Stand-in for the system document picker's media documents provider under Robolectric, which has
 * none. Registered by Picker.documentUri for the host's authority
 * "com.android.providers.media.documents", it serves the files of the stand-in media store
 * (MediaStoreProvider) as documents, so a picked file has the URI the host's picker returns for a
 * gallery item:
 *   content://com.android.providers.media.documents/document/image%3A<ID>   (document ID "image:<ID>")
 *   content://com.android.providers.media.documents/document/video%3A<ID>   (document ID "video:<ID>")
 * where <ID> is the item's _ID in the media store, so DocumentsContract.getDocumentId(uri) and its
 * part after ':' lead back to the store. A document's row holds document_id and mime_type.
 * Documents open read-only; getType gives the MIME type.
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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;

public class MediaDocumentsProvider extends ContentProvider {
    private static final String AUTHORITY = "com.android.providers.media.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE};

    /** Registers the provider for this test when there is none yet. */
    static void install() {
        Object provider = ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
        if (!(provider instanceof MediaDocumentsProvider)) {
            Robolectric.setupContentProvider(MediaDocumentsProvider.class, AUTHORITY);
        }
    }

    static Uri documentUri(MediaStoreProvider.Item item) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, (item.isVideo() ? "video:" : "image:") + item.id);
    }

    /** The store item behind a media document URI, or null. */
    static MediaStoreProvider.Item itemOf(Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MediaStoreProvider store = MediaStoreProvider.current();
        return store == null ? null : store.find(Long.parseLong(documentId.substring(documentId.indexOf(':') + 1)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MediaStoreProvider.Item item = itemOf(uri);
        if (item == null) return null; // as the host's documents provider answers a missing document
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
                .add(Document.COLUMN_MIME_TYPE, item.mimeType);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        MediaStoreProvider.Item item = itemOf(uri);
        return item == null ? null : item.mimeType;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        MediaStoreProvider.Item item = itemOf(uri);
        if (item == null) throw new FileNotFoundException("No media document " + uri);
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
}

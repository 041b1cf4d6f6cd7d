/*
 * Stand-in for the system document picker and media store under Robolectric, which has neither
 * (test scope). The entry point for tests:
 *  - documentUri(file): puts an image or video file into the stand-in media store
 *    (MediaStoreProvider, authority "media") and serves it as a media document
 *    (MediaDocumentsProvider, authority "com.android.providers.media.documents"); returns its
 *    document URI, content://com.android.providers.media.documents/document/image%3A<ID> or
 *    .../video%3A<ID>, the URI the host's picker returns for a gallery item. A file named .mp4 is a
 *    video (video/mp4), any other an image (image/jpeg).
 *  - isRequest / answer: the picker's side of an app's ACTION_OPEN_DOCUMENT started for a result:
 *    the answer (data = the picked file's document URI, flags READ + PERSISTABLE grant) goes back
 *    to the activity that asked, under the request code it asked with (as with
 *    ShadowActivity.receiveResult).
 *  - sampleImage / sampleVideo: small test files made at test time: a JPEG with an EXIF orientation
 *    and a real MP4 whose video track holds Motion-JPEG frames.
 * Registrations last for one test, as Robolectric resets its content providers between tests.
 */
package stub.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Picker {
    private Picker() {
    }

    /** The document URI of a file, serving it (a file keeps its ID when asked again). */
    public static Uri documentUri(File file) {
        MediaDocumentsProvider.install();
        String mimeType = file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        return MediaDocumentsProvider.documentUri(MediaStoreProvider.installed().add(file, mimeType));
    }

    /** Whether an intent the app started is a request for the document picker. */
    public static boolean isRequest(Intent intent) {
        return Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction());
    }

    /**
     * The user picks a file: delivers RESULT_OK with its document URI to the activity that started
     * the request. Only the result is delivered: moving the requester through onPause/onStop while
     * the picker shows and back to onResume is the driver's part.
     */
    public static void answer(Activity requester, Intent request, File picked) {
        Intent result = new Intent().setData(documentUri(picked));
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, result);
    }

    // ------------------------------------------------------------------ test files

    /**
     * A JPEG of 80 x 60 pixels (red upper half, blue lower half, as stored) named
     * "image-exif<orientation>.jpg", with the given EXIF orientation (ExifInterface.ORIENTATION_*).
     */
    public static File sampleImage(File dir, int exifOrientation) {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(0xFFCC3333);
        canvas.drawRect(0, 0, 80, 30, paint);
        paint.setColor(0xFF3366CC);
        canvas.drawRect(0, 30, 80, 60, paint);
        File file = new File(dir, "image-exif" + exifOrientation + ".jpg");
        write(file, withExifOrientation(jpeg(picture), exifOrientation));
        return file;
    }

    /** A one-second MP4 named "video.mp4": 160 x 120, ten Motion-JPEG frames, green with a moving white bar. */
    public static File sampleVideo(File dir) {
        List<byte[]> jpegs = new ArrayList<>();
        Paint white = new Paint();
        white.setColor(0xFFFFFFFF);
        for (int i = 0; i < 10; i++) {
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF2E7D32);
            float x = 144f * i / 9;
            new Canvas(frame).drawRect(x, 0, x + 16, 120, white);
            jpegs.add(jpeg(frame));
        }
        File file = new File(dir, "video.mp4");
        try {
            Mp4.writeMotionJpeg(file, jpegs, 160, 120, 10);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The JPEG with an EXIF APP1 segment holding only the orientation tag, right after the start of
     * image (a JFIF APP0 segment, if any, is dropped, as cameras write EXIF instead of JFIF).
     */
    private static byte[] withExifOrientation(byte[] jpeg, int orientation) {
        int rest = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            rest = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        }
        ByteBuffer tiff = ByteBuffer.allocate(26); // big-endian: "MM", 42, IFD0 at 8 with one entry
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        tiff.putShort((short) 1);
        tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        tiff.putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        out.write(0xFF);
        out.write(0xE1);
        int length = 2 + 6 + tiff.capacity();
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0}, 0, 6);
        out.write(tiff.array(), 0, tiff.capacity());
        out.write(jpeg, rest, jpeg.length - rest);
        return out.toByteArray();
    }
}

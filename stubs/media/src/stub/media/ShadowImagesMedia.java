/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope,
 * registered in robolectric.properties): MediaStore.Images.Media.getBitmap as the host has it.
 * Robolectric's own shadow answers every URI with a blank 100 x 100 bitmap (graphicsMode NATIVE),
 * so a picked picture would never show; this one runs the framework's own code, which opens the
 * URI through the content resolver and decodes the stream with BitmapFactory.
 */
package stub.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        return reflector(MediaReflector.class).getBitmap(cr, url);
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException;
    }
}

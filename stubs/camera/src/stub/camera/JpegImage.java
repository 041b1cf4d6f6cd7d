/*
 * Stand-in for the camera hardware under Robolectric (test scope): one JPEG frame handed out by an
 * ImageReader (ImageReaderShadow). Not part of the app.
 *
 * Like a camera's JPEG image: one plane whose buffer holds the whole JPEG file (row and pixel
 * stride 0), the width and height of the reader, the reader's format. close() gives the image back
 * to its reader; after it (or after the reader's close) getPlanes and the other getters throw
 * IllegalStateException, as on a device.
 */
package stub.camera;

import android.media.Image;

import java.nio.ByteBuffer;

final class JpegImage extends Image {
    private final ImageReaderShadow reader;
    private final int format;
    private final int width;
    private final int height;
    private final Plane[] planes;
    private long timestamp;

    JpegImage(ImageReaderShadow reader, byte[] jpeg, int format, int width, int height, long timestamp) {
        this.reader = reader;
        this.format = format;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        this.planes = new Plane[] {new JpegPlane(ByteBuffer.wrap(jpeg).asReadOnlyBuffer())};
        mIsImageValid = true;
    }

    @Override
    public int getFormat() {
        throwISEIfImageIsInvalid();
        return format;
    }

    @Override
    public int getWidth() {
        throwISEIfImageIsInvalid();
        return width;
    }

    @Override
    public int getHeight() {
        throwISEIfImageIsInvalid();
        return height;
    }

    @Override
    public long getTimestamp() {
        throwISEIfImageIsInvalid();
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        throwISEIfImageIsInvalid();
        this.timestamp = timestamp;
    }

    @Override
    public int getTransform() {
        throwISEIfImageIsInvalid();
        return 0;
    }

    @Override
    public int getScalingMode() {
        throwISEIfImageIsInvalid();
        return 0;
    }

    @Override
    public int getPlaneCount() {
        throwISEIfImageIsInvalid();
        return planes.length;
    }

    @Override
    public Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        return planes.clone();
    }

    @Override
    public void close() {
        if (invalidate()) reader.released(this);
    }

    /** Makes the image unusable; true the first time. */
    synchronized boolean invalidate() {
        if (!mIsImageValid) return false;
        mIsImageValid = false;
        return true;
    }

    private final class JpegPlane extends Plane {
        private final ByteBuffer buffer;

        JpegPlane(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public int getRowStride() {
            throwISEIfImageIsInvalid();
            return 0;
        }

        @Override
        public int getPixelStride() {
            throwISEIfImageIsInvalid();
            return 0;
        }

        @Override
        public ByteBuffer getBuffer() {
            throwISEIfImageIsInvalid();
            return buffer;
        }
    }
}

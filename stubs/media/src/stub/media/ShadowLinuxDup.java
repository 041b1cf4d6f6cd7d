/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope,
 * registered in robolectric.properties): Os.dup(FileDescriptor), which the host's ExifInterface
 * calls on the descriptor of an opened document (ExifInterface(FileDescriptor), as the app's
 * rotateImageIfRequired uses it). Under Robolectric the native dup does nothing and returns null,
 * so ExifInterface fails with a NullPointerException. Here dup opens the same file again through
 * /proc/self/fd (Linux) at the same position: a descriptor of its own, as a real dup is, closed
 * independently. Everything else stays with Robolectric's ShadowLinux.
 * Reading a FileDescriptor's number needs the JVM flag --add-opens java.base/java.io=ALL-UNNAMED,
 * which Robolectric needs anyway to close any ParcelFileDescriptor.
 */
package stub.media;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDup extends ShadowLinux {

    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
        if (fd == null || !fd.valid()) throw new ErrnoException("dup", OsConstants.EBADF);
        int number;
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            number = field.getInt(fd);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException(
                    "Os.dup under Robolectric needs the JVM flag --add-opens java.base/java.io=ALL-UNNAMED", e);
        }
        try {
            long position = new FileInputStream(fd).getChannel().position();
            RandomAccessFile copy = new RandomAccessFile("/proc/self/fd/" + number, "r");
            copy.seek(position);
            return copy.getFD();
        } catch (IOException e) {
            throw new ErrnoException("dup", OsConstants.EBADF);
        }
    }
}

/*
 * Build step: the published kotlin-android-extensions compiler plugin is shaded for the embeddable
 * compiler (org.jetbrains.kotlin.com.intellij), while kotlin-maven-plugin runs the plain compiler
 * (com.intellij). This copies the jar and points every class name in each constant pool back at
 * com.intellij. Run with the JDK's source launcher: java tools/Relocate.java IN.jar OUT.jar
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.jar.*;

public class Relocate {
    private static final String[][] NAMES = {
        {"org/jetbrains/kotlin/com/intellij/", "com/intellij/"},
        {"org.jetbrains.kotlin.com.intellij.", "com.intellij."},
    };

    public static void main(String[] args) throws IOException {
        try (JarInputStream in = new JarInputStream(new FileInputStream(args[0]));
             JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]), in.getManifest())) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) data = relocate(data);
                out.putNextEntry(new JarEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /** Rewrites the CONSTANT_Utf8 entries of one class file; every other byte is copied as it is. */
    private static byte[] relocate(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 256);
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {
                    String s = in.readUTF();
                    for (String[] n : NAMES) s = s.replace(n[0], n[1]);
                    out.writeUTF(s);
                    break;
                }
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                default: throw new IOException("unknown constant pool tag " + tag);
            }
        }
        in.transferTo(out);
        return buf.toByteArray();
    }
}

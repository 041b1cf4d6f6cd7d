/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope):
 * the little the host's media framework knows about an MP4 file, without a video decoder. It
 * writes a real MP4 (ISO base media file) whose single video track holds Motion-JPEG frames, and
 * reads such a file back (as written here: 32-bit boxes, version 0 headers, one track): size,
 * duration and the sample table, so a frame is the JPEG sample shown at a given time.
 */
package stub.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an MP4 in memory from nested length-prefixed boxes (box, full, cat), then writes ftyp,
 * then mdat holding the frames back to back, then moov. This order makes the single chunk offset
 * the ftyp length plus the 8-byte mdat header. Reading scans the top-level boxes for moov and
 * walks its container boxes recursively into one Info. sampleTable then turns the stts, stsc, stsz
 * and stco tables into per-sample offsets and times, which frameAt searches. Unlike the platform's
 * MP4 extractor, it reads only the layout that writeMotionJpeg writes, and it decodes samples with
 * BitmapFactory instead of the track's codec.
 */
final class Mp4 {
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    /** What the media framework reads from the MP4's video track. */
    static final class Info {
        int width;
        int height;
        long durationMs;
        long[] offsets;
        int[] sizes = new int[0];
        long[] timesUs;
        // the track's raw tables while reading
        long timescale;
        long[][] stts = new long[0][];
        long[][] stsc = new long[0][];
        long[] chunks = new long[0];
    }

    private Mp4() {
    }

    // ------------------------------------------------------------------ writing

    /** Writes an MP4 with one Motion-JPEG video track of the given frames, fps frames a second. */
    static void writeMotionJpeg(File out, List<byte[]> frames, int width, int height, int fps)
            throws IOException {
        byte[] ftyp = box("ftyp", ascii("isom"), i32(0x200), ascii("isom"), ascii("iso2"), ascii("mp41"));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] frame : frames) data.write(frame);
        long firstOffset = ftyp.length + 8;
        long durationMs = frames.size() * 1000L / fps;

        byte[] identity = cat(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0),
                i32(0x40000000));
        byte[] mvhd = full("mvhd", 0, 0, i32(0), i32(0), i32(1000), i32((int) durationMs), i32(0x10000),
                i16(0x100), i16(0), i32(0), i32(0), identity, new byte[24], i32(2));
        byte[] tkhd = full("tkhd", 0, 3, i32(0), i32(0), i32(1), i32(0), i32((int) durationMs), i32(0), i32(0),
                i16(0), i16(0), i16(0), i16(0), identity, i32(width << 16), i32(height << 16));
        byte[] mdhd = full("mdhd", 0, 0, i32(0), i32(0), i32(fps), i32(frames.size()), i16(0x55C4), i16(0));
        byte[] hdlr = full("hdlr", 0, 0, i32(0), ascii("vide"), new byte[12],
                "VideoHandler\0".getBytes(StandardCharsets.US_ASCII));
        byte[] vmhd = full("vmhd", 0, 1, i16(0), i16(0), i16(0), i16(0));
        byte[] dinf = box("dinf", full("dref", 0, 0, i32(1), full("url ", 0, 1)));
        byte[] compressor = new byte[32];
        byte[] name = "Photo - JPEG".getBytes(StandardCharsets.US_ASCII);
        compressor[0] = (byte) name.length;
        System.arraycopy(name, 0, compressor, 1, name.length);
        byte[] entry = box("jpeg", new byte[6], i16(1), i16(0), i16(0), new byte[12], i16(width), i16(height),
                i32(0x480000), i32(0x480000), i32(0), i16(1), compressor, i16(0x18), i16(-1));
        byte[] stsd = full("stsd", 0, 0, i32(1), entry);
        byte[] stts = full("stts", 0, 0, i32(1), i32(frames.size()), i32(1));
        byte[] stsc = full("stsc", 0, 0, i32(1), i32(1), i32(frames.size()), i32(1));
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] frame : frames) sizes.write(i32(frame.length));
        byte[] stsz = full("stsz", 0, 0, i32(0), i32(frames.size()), sizes.toByteArray());
        byte[] stco = full("stco", 0, 0, i32(1), i32((int) firstOffset));
        byte[] stbl = box("stbl", stsd, stts, stsc, stsz, stco);
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl))));

        try (OutputStream os = new FileOutputStream(out)) {
            os.write(ftyp);
            os.write(box("mdat", data.toByteArray()));
            os.write(moov);
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] payload = cat(parts);
        return cat(i32(8 + payload.length), ascii(type), payload);
    }

    private static byte[] full(String type, int version, int flags, byte[]... parts) {
        return box(type, i32((version << 24) | flags), cat(parts));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] i32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] i16(int v) {
        return ByteBuffer.allocate(2).putShort((short) v).array();
    }

    // ------------------------------------------------------------------ reading

    /** The video track of an MP4 file written here, or null when the file is none. */
    static Info read(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long pos = 0;
            while (pos + 8 <= raf.length()) {
                raf.seek(pos);
                int size = raf.readInt();
                byte[] type = new byte[4];
                raf.readFully(type);
                // A box size of 0 (the box runs to the end of the file) or 1 (a 64-bit size
                // follows) makes the whole read give null, whereas the platform's extractor
                // accepts both.
                if (size < 8) return null;
                if (new String(type, StandardCharsets.US_ASCII).equals("moov")) {
                    byte[] moov = new byte[size - 8];
                    raf.readFully(moov);
                    Info info = new Info();
                    walk(ByteBuffer.wrap(moov), info);
                    sampleTable(info);
                    return info;
                }
                pos += size;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    private static void walk(ByteBuffer buf, Info info) {
        while (buf.remaining() >= 8) {
            int start = buf.position();
            int size = buf.getInt();
            byte[] t = new byte[4];
            buf.get(t);
            String type = new String(t, StandardCharsets.US_ASCII);
            if (size < 8) return;
            int end = Math.min(buf.limit(), start + size);
            ByteBuffer body = buf.duplicate();
            body.limit(end);
            if (CONTAINERS.contains(type)) walk(body.slice(), info);
            else leaf(type, body.slice(), info);
            buf.position(end);
        }
    }

    private static void leaf(String type, ByteBuffer b, Info info) {
        switch (type) {
            case "mvhd":
                // These fixed offsets fit only version 0 mvhd and mdhd boxes; the platform also
                // reads version 1 boxes, whose times are 64-bit.
                b.position(12);
                long timescale = b.getInt() & 0xFFFFFFFFL;
                if (timescale > 0) info.durationMs = (b.getInt() & 0xFFFFFFFFL) * 1000 / timescale;
                break;
            case "tkhd":
                b.position(b.limit() - 8);
                info.width = b.getInt() >>> 16;
                info.height = b.getInt() >>> 16;
                break;
            case "mdhd":
                b.position(12);
                info.timescale = b.getInt() & 0xFFFFFFFFL;
                break;
            case "stts":
                info.stts = table(b, 2);
                break;
            case "stsc":
                info.stsc = table(b, 3);
                break;
            case "stsz":
                b.position(4);
                int fixed = b.getInt();
                int count = b.getInt();
                info.sizes = new int[count];
                for (int i = 0; i < count; i++) info.sizes[i] = fixed != 0 ? fixed : b.getInt();
                break;
            case "stco":
                // Only stco is read here; a file with co64 chunk offsets, which the platform
                // handles, leaves chunks empty and every sample offset at 0.
                long[][] rows = table(b, 1);
                info.chunks = new long[rows.length];
                for (int i = 0; i < rows.length; i++) info.chunks[i] = rows[i][0];
                break;
            default:
                break;
        }
    }

    private static long[][] table(ByteBuffer b, int columns) {
        b.position(4);
        int n = b.getInt();
        long[][] rows = new long[n][columns];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < columns; j++) rows[i][j] = b.getInt() & 0xFFFFFFFFL;
        }
        return rows;
    }

    /** Each sample's offset in the file and time, from the track's tables. */
    private static void sampleTable(Info info) {
        int count = info.sizes.length;
        info.offsets = new long[count];
        info.timesUs = new long[count];
        long ticks = 0;
        int sample = 0;
        for (long[] run : info.stts) {
            for (long i = 0; i < run[0] && sample < count; i++, sample++) {
                info.timesUs[sample] = info.timescale > 0 ? ticks * 1_000_000 / info.timescale : 0;
                ticks += run[1];
            }
        }
        sample = 0;
        for (int chunk = 0; chunk < info.chunks.length && sample < count; chunk++) {
            long perChunk = 0;
            for (long[] run : info.stsc) {
                if (run[0] <= chunk + 1) perChunk = run[1];
            }
            long offset = info.chunks[chunk];
            for (long i = 0; i < perChunk && sample < count; i++, sample++) {
                info.offsets[sample] = offset;
                offset += info.sizes[sample];
            }
        }
    }

    /** The frame shown at timeUs: the decoded JPEG sample, or null when it can't be read. */
    static Bitmap frameAt(File file, Info info, long timeUs) {
        int index = 0;
        for (int i = 0; i < info.timesUs.length; i++) {
            if (info.timesUs[i] <= timeUs) index = i;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] jpeg = new byte[info.sizes[index]];
            raf.seek(info.offsets[index]);
            raf.readFully(jpeg);
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (IOException e) {
            return null;
        }
    }
}

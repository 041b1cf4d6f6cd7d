/*
 * Part of the stand-in for the system document picker / media store under Robolectric (test scope):
 * the little the host's media framework knows about an MP4 file, without a video decoder. It
 * writes a real MP4 (ISO base media file) whose single video track holds Motion-JPEG frames, and
 * reads any MP4's video track: size, duration, codec and the sample table. A frame can be had only
 * from a Motion-JPEG track (each sample is a JPEG); for any other codec (H.264 ...) there is no
 * decoder here, so a frame is a plain grey picture of the video's size.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Mp4 {
    /** Colour of a frame of a video whose codec can't be decoded here. */
    static final int UNDECODED_FRAME_COLOR = 0xFF808080;

    private static final List<String> CONTAINERS =
            Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "dinf", "edts");
    private static final List<String> JPEG_CODECS = Arrays.asList("jpeg", "mjpa", "mjpb", "mjpg");

    /** What the media framework reads from an MP4's first video track. */
    static final class Info {
        int width;
        int height;
        long durationMs;
        String codec = "";
        long[] offsets = new long[0];
        int[] sizes = new int[0];
        long[] timesUs = new long[0];

        int frameCount() {
            return sizes.length;
        }

        boolean decodable() {
            return JPEG_CODECS.contains(codec) && frameCount() > 0;
        }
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

    /** The first video track of an MP4 file, or null when the file is no MP4 or has no video. */
    static Info read(File file) {
        if (file == null || !file.isFile()) return null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long pos = 0;
            long length = raf.length();
            while (pos + 8 <= length) {
                raf.seek(pos);
                long size = raf.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                raf.readFully(type);
                String name = new String(type, StandardCharsets.US_ASCII);
                int header = 8;
                if (size == 1) {
                    size = raf.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = length - pos;
                }
                if (size < header || !name.matches("[ -~]{4}")) return null;
                if (name.equals("moov")) {
                    if (size - header > 64 * 1024 * 1024) return null;
                    byte[] moov = new byte[(int) (size - header)];
                    raf.readFully(moov);
                    return parseMoov(ByteBuffer.wrap(moov));
                }
                pos += size;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    private static final class Track {
        String handler = "";
        int width;
        int height;
        long timescale;
        long duration;
        String codec = "";
        long[][] stts = new long[0][];
        long[][] stsc = new long[0][];
        int[] sizes = new int[0];
        long[] chunks = new long[0];
    }

    private static Info parseMoov(ByteBuffer moov) {
        long[] movie = new long[2]; // timescale, duration
        List<Track> tracks = new ArrayList<>();
        walk(moov, movie, tracks, null);
        for (Track track : tracks) {
            if (!track.handler.equals("vide")) continue;
            Info info = new Info();
            info.width = track.width;
            info.height = track.height;
            info.codec = track.codec;
            if (movie[0] > 0) info.durationMs = movie[1] * 1000 / movie[0];
            else if (track.timescale > 0) info.durationMs = track.duration * 1000 / track.timescale;
            sampleTable(track, info);
            return info;
        }
        return null;
    }

    private static void walk(ByteBuffer buf, long[] movie, List<Track> tracks, Track track) {
        while (buf.remaining() >= 8) {
            int start = buf.position();
            long size = buf.getInt() & 0xFFFFFFFFL;
            byte[] t = new byte[4];
            buf.get(t);
            String type = new String(t, StandardCharsets.US_ASCII);
            if (size == 1) size = buf.getLong();
            else if (size == 0) size = buf.limit() - start;
            int end = (int) Math.min(buf.limit(), start + size);
            if (size < 8) return;
            ByteBuffer body = buf.duplicate();
            body.limit(end);
            if (type.equals("trak")) {
                Track child = new Track();
                tracks.add(child);
                walk(body.slice(), movie, tracks, child);
            } else if (CONTAINERS.contains(type)) {
                walk(body.slice(), movie, tracks, track);
            } else {
                leaf(type, body.slice(), movie, track);
            }
            buf.position(end);
        }
    }

    private static void leaf(String type, ByteBuffer b, long[] movie, Track track) {
        int version = b.remaining() >= 4 ? (b.get(0) & 0xFF) : 0;
        switch (type) {
            case "mvhd":
                b.position(4 + (version == 1 ? 16 : 8));
                movie[0] = b.getInt() & 0xFFFFFFFFL;
                movie[1] = version == 1 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
                break;
            case "tkhd":
                if (track == null) break;
                b.position(b.limit() - 8);
                track.width = b.getInt() >>> 16;
                track.height = b.getInt() >>> 16;
                break;
            case "mdhd":
                if (track == null) break;
                b.position(4 + (version == 1 ? 16 : 8));
                track.timescale = b.getInt() & 0xFFFFFFFFL;
                track.duration = version == 1 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
                break;
            case "hdlr":
                if (track == null) break;
                b.position(8);
                byte[] h = new byte[4];
                b.get(h);
                track.handler = new String(h, StandardCharsets.US_ASCII);
                break;
            case "stsd":
                if (track == null || b.remaining() < 16) break;
                b.position(12);
                byte[] c = new byte[4];
                b.get(c);
                track.codec = new String(c, StandardCharsets.US_ASCII);
                break;
            case "stts":
                if (track != null) track.stts = table(b, 2);
                break;
            case "stsc":
                if (track != null) track.stsc = table(b, 3);
                break;
            case "stsz":
                if (track == null) break;
                b.position(4);
                int fixed = b.getInt();
                int count = b.getInt();
                track.sizes = new int[count];
                for (int i = 0; i < count; i++) track.sizes[i] = fixed != 0 ? fixed : b.getInt();
                break;
            case "stco":
            case "co64":
                if (track == null) break;
                b.position(4);
                int n = b.getInt();
                track.chunks = new long[n];
                for (int i = 0; i < n; i++) {
                    track.chunks[i] = type.equals("co64") ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
                }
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

    private static void sampleTable(Track track, Info info) {
        int count = track.sizes.length;
        info.sizes = track.sizes;
        info.offsets = new long[count];
        info.timesUs = new long[count];
        long ticks = 0;
        int sample = 0;
        for (long[] run : track.stts) {
            for (long i = 0; i < run[0] && sample < count; i++, sample++) {
                info.timesUs[sample] = track.timescale > 0 ? ticks * 1_000_000 / track.timescale : 0;
                ticks += run[1];
            }
        }
        sample = 0;
        for (int chunk = 0; chunk < track.chunks.length && sample < count; chunk++) {
            long perChunk = 0;
            for (long[] run : track.stsc) {
                if (run[0] <= chunk + 1) perChunk = run[1];
            }
            long offset = track.chunks[chunk];
            for (long i = 0; i < perChunk && sample < count; i++, sample++) {
                info.offsets[sample] = offset;
                offset += track.sizes[sample];
            }
        }
    }

    /**
     * The frame shown at timeUs (a negative time means the first frame): the decoded JPEG sample of
     * a Motion-JPEG track, else a grey picture of the video's size (no decoder here).
     */
    static Bitmap frameAt(File file, Info info, long timeUs) {
        if (info.decodable()) {
            int index = 0;
            for (int i = 0; i < info.timesUs.length; i++) {
                if (info.timesUs[i] <= Math.max(0, timeUs)) index = i;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] jpeg = new byte[info.sizes[index]];
                raf.seek(info.offsets[index]);
                raf.readFully(jpeg);
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (frame != null) return frame;
            } catch (IOException e) {
                // falls through to the plain frame
            }
        }
        if (info.width <= 0 || info.height <= 0) return null;
        Bitmap grey = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
        grey.eraseColor(UNDECODED_FRAME_COLOR);
        return grey;
    }
}

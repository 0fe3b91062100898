// Stand-in for the app's servers: the downloadable files (lesson zips and dex files, videos,
// images, H5 pages), made in code as the smallest valid files of their kind.
package com.elrotro.stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StandInFiles {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private StandInFiles() {
    }

    /** A solid-colour RGBA PNG; the colour comes from the name, so each image looks different. */
    static byte[] png(String name, int width, int height) throws IOException {
        int h = name.hashCode();
        byte r = (byte) (64 + ((h >> 16) & 0x7f)), g = (byte) (64 + ((h >> 8) & 0x7f)), b = (byte) (64 + (h & 0x7f));
        byte[] raw = new byte[(width * 4 + 1) * height];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[p++] = r;
                raw[p++] = g;
                raw[p++] = b;
                raw[p++] = (byte) 0xff;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(width);
        d.writeInt(height);
        d.writeByte(8); // bit depth
        d.writeByte(6); // RGBA
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(UTF8);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** The image size for a path: ads, coupons, covers, menu icons and prizes get their own. */
    static int[] imageSize(String path) {
        if (path.contains("/ads/")) return path.contains("coupon") ? new int[]{256, 256} : new int[]{512, 256};
        if (path.contains("/covers/")) return new int[]{256, 128};
        if (path.contains("/menus/")) return new int[]{128, 128};
        if (path.contains("/prizes/")) return new int[]{256, 256};
        return new int[]{64, 64};
    }

    /** An empty but valid DEX file: the header and the map list, nothing else. */
    static byte[] dex() throws IOException {
        int headerSize = 0x70, mapSize = 4 + 2 * 12, fileSize = headerSize + mapSize;
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(fileSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.put(new byte[]{'d', 'e', 'x', '\n', '0', '3', '5', 0});
        bb.position(32);
        bb.putInt(fileSize);
        bb.putInt(headerSize);
        bb.putInt(0x12345678);
        bb.putInt(0); // link_size
        bb.putInt(0); // link_off
        bb.putInt(headerSize); // map_off
        for (int i = 0; i < 12; i++) bb.putInt(0); // string..class_defs ids sizes and offsets
        bb.putInt(mapSize); // data_size
        bb.putInt(headerSize); // data_off
        bb.putInt(2); // map list: header item and the map itself
        bb.putShort((short) 0x0000).putShort((short) 0).putInt(1).putInt(0);
        bb.putShort((short) 0x1000).putShort((short) 0).putInt(1).putInt(headerSize);
        byte[] bytes = bb.array();
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(bytes, 32, bytes.length - 32);
            System.arraycopy(sha1.digest(), 0, bytes, 12, 20);
        } catch (Exception e) {
            throw new IOException(e);
        }
        Adler32 adler = new Adler32();
        adler.update(bytes, 12, bytes.length - 12);
        long sum = adler.getValue();
        bytes[8] = (byte) sum;
        bytes[9] = (byte) (sum >> 8);
        bytes[10] = (byte) (sum >> 16);
        bytes[11] = (byte) (sum >> 24);
        return bytes;
    }

    /** A lesson or common package: "<id>.dex" and "<id>.json" with the version info. */
    static byte[] zip(String id, JSONObject info) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(id + ".dex"));
        zip.write(dex());
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry(id + ".json"));
        zip.write(info.toJSONString().getBytes(UTF8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** An MP4 with a file-type box and a movie header of zero length: valid, silent, empty. */
    static byte[] mp4() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(24);
        d.writeBytes("ftyp");
        d.writeBytes("isom");
        d.writeInt(0x200);
        d.writeBytes("isom");
        d.writeBytes("mp41");
        d.writeInt(8 + 108);
        d.writeBytes("moov");
        d.writeInt(108);
        d.writeBytes("mvhd");
        d.writeInt(0); // version and flags
        d.writeInt(0); // creation time
        d.writeInt(0); // modification time
        d.writeInt(1000); // timescale
        d.writeInt(0); // duration
        d.writeInt(0x00010000); // rate 1.0
        d.writeShort(0x0100); // volume 1.0
        d.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) d.writeInt(m);
        d.write(new byte[24]); // pre-defined
        d.writeInt(1); // next track id
        return out.toByteArray();
    }

    /** A tiny H5 page; store pages list the goods as the pay links the app's web views catch. */
    static byte[] html(String path, StandInData data) {
        StringBuilder sb = new StringBuilder();
        String title = path.substring(path.lastIndexOf('/') + 1);
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body><h1>").append(esc(title)).append("</h1>");
        if (path.contains("/CourseCenter/")) {
            sb.append("<ul>");
            for (JSONObject k : data.kernels()) {
                String href = "intent://com.elrotro.pay?good_id=" + enc(k.getString("kernelId"))
                        + "&title=" + enc(k.getString("title")) + "&price=" + k.getIntValue("price")
                        + "&content=" + enc(k.getString("title"));
                sb.append("<li><a href=\"").append(esc(href)).append("\">").append(esc(k.getString("title")))
                        .append("</a></li>");
            }
            sb.append("</ul>");
        }
        sb.append("</body></html>");
        return sb.toString().getBytes(UTF8);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

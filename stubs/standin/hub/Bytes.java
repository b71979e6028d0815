/*
 * Part of the hub device stand-in (package standin.hub): the hub's own little-endian byte
 * helpers for the command layouts that com.ralnorix.aismarthome.CustomedAVIOCTRLDEFs documents.
 * Kept apart from the app's classes on purpose: the hub only shares the wire layout with the app.
 */
package standin.hub;

import java.nio.charset.StandardCharsets;

final class Bytes
{
    private Bytes() {}

    /** Little-endian int at off, or def when the buffer is too short. */
    static int i32(byte[] b, int off, int def)
    {
        if (b == null || off < 0 || b.length < off + 4)
            return def;
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Channel of a request: an int at 0, or the single byte of a one-byte request, else 0. */
    static int channel(byte[] b)
    {
        if (b == null || b.length == 0)
            return 0;
        return b.length >= 4 ? i32(b, 0, 0) : b[0];
    }

    static void put32(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static void put64(byte[] b, int off, long v)
    {
        for (int i = 0; i < 8; i++)
            b[off + i] = (byte) (v >> (8 * i));
    }

    /** Zero-terminated text field of len bytes at off ("" when out of range). */
    static String str(byte[] b, int off, int len)
    {
        if (b == null || off < 0 || off >= b.length)
            return "";
        int end = off;
        int max = Math.min(b.length, off + len);
        while (end < max && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /** Writes s into a len-byte field at off, cut so that a terminating zero always fits. */
    static void putStr(byte[] b, int off, int len, String s)
    {
        byte[] t = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, off, Math.min(t.length, len - 1));
    }

    /** Reply of the usual {int channel, int value} form. */
    static byte[] pair(int ch, int value)
    {
        byte[] r = new byte[8];
        put32(r, 0, ch);
        put32(r, 4, value);
        return r;
    }

    static byte[] utf8(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] b)
    {
        if (b == null)
            return "";
        int end = 0;
        while (end < b.length && b[end] != 0)
            end++;
        return new String(b, 0, end, StandardCharsets.UTF_8);
    }
}

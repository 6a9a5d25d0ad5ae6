/*
 * Stand-in for an internal class of the runtime this code was written for,
 * written from its callers: a readable hex dump for debug output.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    private static final int PER_LINE = 16;

    /**
     * Dumps the bytes 16 to a line: the offset, the bytes in hex, then the
     * printable ASCII characters ('.' for the others); each line ends with a newline.
     */
    public String encodeBuffer(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += PER_LINE) {
            int end = Math.min(offset + PER_LINE, data.length);
            out.append(String.format("%04X:", offset));
            for (int i = offset; i < offset + PER_LINE; i++) {
                if (i == offset + PER_LINE / 2) {
                    out.append(' ');
                }
                out.append(i < end ? String.format(" %02X", data[i] & 0xFF) : "   ");
            }
            out.append("  ");
            for (int i = offset; i < end; i++) {
                char c = (char) (data[i] & 0xFF);
                out.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            out.append('\n');
        }
        return out.toString();
    }
}

/*
 * Static helpers for integer parsing, byte-to-text and hex conversion, reading a stream into a
 * String, and URL encoding. urlEncode uses urlEncodeChar per UTF-8 byte; bytesToHex uses
 * appendHexByte per byte.
 */
package com.pelvitec.Z7.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Codecs {
    
    /**
     * Returns -1 when s is null or not a valid int, because parseInt's exception is swallowed and
     * x keeps its initial value.
     */
    public static int parseIntOrDefault(String s) {
        int x = -1;

        try {
            x = Integer.parseInt(s);
        }
        catch(Exception e) {
        }

        return x;
    }

    public static String bytesToChars(byte[] b) {
        // Each pair of bytes is one char with the first byte low: {0x41, 0x00} gives "A"; with an
        // odd length the last byte is ignored.
        char[] c = new char[b.length/2];
        for (int i=0;i<c.length;i++) {
            c[i] = (char) ((b[i*2] & 0xFF) + (( b[(i*2)+1] & 0xFF) << 8));
        }
        return new String(c);
    }
    
    public static String readToString(InputStream in, String charset) 
            throws IOException {
        String resp;
        byte[] buf = new byte[0];
        byte[] tmp = new byte[1024];
        int r;
        // Bytes are collected until end of stream, copying the whole array on each read.
        while ((r=in.read(tmp)) != -1) {
            byte[] newbuf = new byte[buf.length + r];
            System.arraycopy(buf, 0, newbuf, 0, buf.length);
            System.arraycopy(tmp, 0, newbuf, buf.length, r);
            buf = newbuf;
        }
        try {
            // A null or empty charset, or an unknown name, falls back to the platform default
            // charset.
            if (charset!=null && charset.length()>0) {
                resp = new String(buf, charset);
            } 
            else {
                resp = new String(buf);
            }
        } catch(UnsupportedEncodingException e) {
            resp = new String(buf);
        }
        
        return resp;
    }
    
    private static String urlEncodeChar(char ch) {
        if ((ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z') ||
            (ch >= '0' && ch <= '9') ||
            ch == '-' || ch == '_' ||
            ch == '.' || ch == '!' ||
            ch == '~' || ch == '*' ||
            ch == '\'' || ch == '(' ||
            ch == ')') {
            // Unreserved characters are returned unchanged.
            StringBuffer b = new StringBuffer();
            b.append(ch);
            return b.toString();
        }
        else {
            // Other chars become % plus their code in lowercase hex: space gives "%20", newline
            // "%0a". urlEncode passes UTF-8 bytes, so no code is above 0xFF.
            String s = Integer.toHexString(ch);
            if (s.length() == 1) {
                s = "0" + s;
            }
            s = "%" + s;
            return s;
        }
    }
    
    
    /** readToString under the name the MSISDN validation calls it by. */
    public static String streamToString(InputStream in, String charset) throws IOException {
        return readToString(in, charset);
    }

    public static String urlEncode(String arg) {
        // Each UTF-8 byte is encoded on its own: a euro sign gives "%e2%82%ac".
        byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
        StringBuffer resultstr = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            resultstr.append(urlEncodeChar((char) (bytes[i] & 0xFF)));
        }
        return resultstr.toString();
    }  

    /**
     * Each two hex chars become one byte: "ff" parses to 255, whose byteValue is -1. With an odd
     * length the last char is ignored; a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        final int len = hex.length()/2;
        byte[] res    = new byte[len];
        for (int i=0;i<len;i++) {
            String s = hex.substring(i*2,(i*2)+2);
            res[i] = Integer.valueOf(s, 16).byteValue();
        }
        return res;
    }

    public static String bytesToHex(byte[] bytes) {
        // Null yields an empty string instead of an exception.
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer b, byte aByte) {
        // Upper nibble then lower nibble, in uppercase: byte -1 gives "FF", unlike the lowercase
        // hex in urlEncodeChar.
        b.append("0123456789ABCDEF".charAt((aByte >> 4) & 0x0f)).append(
                "0123456789ABCDEF".charAt(aByte & 0x0f));
    }

    

}

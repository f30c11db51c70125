/*
 * Encodes and decodes bytes as lower-case hex and padded standard Base64, and hashes with SHA-256.
 * Decoders reject bad length, bad characters and misplaced padding with IllegalArgumentException.
 */
package tv.cloud9.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Strict Base64/hex/SHA helpers without platform-specific APIs. */
public abstract class Bytes {
  public static final Charset UTF8 = Charset.forName("UTF-8");
  private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  public static byte[] utf8(String s) { return s.getBytes(UTF8); }

  public static String hex(byte[] b) {
    char[] out = new char[b.length * 2];
    for (int i = 0; i < b.length; i++) {
      // The mask removes sign extension from negative bytes: 0xAB gives HEX[10] 'a' then HEX[11]
      // 'b'.
      out[i * 2] = HEX[(b[i] >> 4) & 15];
      out[i * 2 + 1] = HEX[b[i] & 15];
    }
    return new String(out);
  }

  public static String sha256Hex(byte[] value) {
    try {
      // Java platforms are required to provide SHA-256, so the checked exception is rethrown
      // unchecked.
      return hex(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static String base64(byte[] input) {
    // Capacity is four characters per started group of three bytes: 4 bytes give ((4+2)/3)*4 = 8.
    StringBuilder out = new StringBuilder(((input.length + 2) / 3) * 4);
    for (int i = 0; i < input.length; i += 3) {
      int a = input[i] & 255;
      // Missing trailing bytes are read as zero to keep the bit arithmetic uniform, and the checks
      // below emit '=' in their place. For {0x4D}: 'T', 'Q', '=', '=' .
      int b = i + 1 < input.length ? input[i + 1] & 255 : 0;
      int c = i + 2 < input.length ? input[i + 2] & 255 : 0;
      out.append(B64.charAt(a >> 2));
      out.append(B64.charAt(((a & 3) << 4) | (b >> 4)));
      out.append(i + 1 < input.length ? B64.charAt(((b & 15) << 2) | (c >> 6)) : '=');
      out.append(i + 2 < input.length ? B64.charAt(c & 63) : '=');
    }
    return out.toString();
  }

  public static byte[] unhex(String value) {
    if (value.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
    byte[] out = new byte[value.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(value.charAt(i * 2), 16);
      int lo = Character.digit(value.charAt(i * 2 + 1), 16);
      if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
      out[i] = (byte) (hi * 16 + lo);
    }
    return out;
  }

  public static byte[] unbase64(String value) {
    // Only padded input is accepted, so unpadded text or text containing whitespace fails here or
    // at the alphabet lookup.
    if (value.length() % 4 != 0) throw new IllegalArgumentException("bad base64 length");
    ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() / 4 * 3);
    for (int i = 0; i < value.length(); i += 4) {
      int[] values = new int[4];
      int pad = 0;
      for (int j = 0; j < 4; j++) {
        char c = value.charAt(i + j);
        if (c == '=') {
          // '=' may appear only in the last group and only in its third or fourth place. A data
          // character after '=' fails below through pad > 0, so "TQ=A" is rejected.
          if (i + 4 != value.length() || j < 2) throw new IllegalArgumentException("bad base64 padding");
          pad++;
          values[j] = 0;
        } else {
          int index = B64.indexOf(c);
          if (pad > 0 || index < 0) throw new IllegalArgumentException("bad base64");
          values[j] = index;
        }
      }
      // write keeps only the low eight bits, so the high bits from shifting values[0] fall away.
      out.write((values[0] << 2) | (values[1] >> 4));
      // Each '=' drops one output byte: "TQ==" has pad 2 and yields only 0x4D.
      if (pad < 2) out.write(((values[1] & 15) << 4) | (values[2] >> 2));
      if (pad < 1) out.write(((values[2] & 3) << 6) | values[3]);
    }
    return out.toByteArray();
  }
}

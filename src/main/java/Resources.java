import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the MIDlet's resources from its jar.
 */
public final class Resources {
   private static int[] crcTable;

   public static byte[] loadBytes(String path) {
      try {
         InputStream stream = Resources.class.getResourceAsStream(path);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         for(int count; (count = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
         }

         stream.close();
         return bytes.toByteArray();
      } catch (Exception e) {
         throw new RuntimeException("cannot load " + path);
      }
   }

   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         throw new RuntimeException("cannot load " + path);
      }
   }

   /**
    * Counts the resources prefix + first + suffix, prefix + (first + 1) + suffix ... that exist
    * in a row.
    */
   public static int countVariants(String prefix, int first, String suffix) {
      int count = 0;

      for(InputStream stream; (stream = Resources.class.getResourceAsStream(prefix + (first + count) + suffix)) != null; ++count) {
         try {
            stream.close();
         } catch (Exception ignored) {
         }
      }

      return count;
   }

   /**
    * Loads a palette PNG with its first rgb.length / 3 palette colours replaced by the given red,
    * green and blue values. The PLTE chunk's CRC is computed again so the image stays valid.
    */
   public static Image loadPaletteImage(String path, short[] rgb) {
      byte[] png = loadBytes(path);
      // Chunks follow the 8-byte signature: length, type, data, CRC.
      int chunk = 8;

      while(!(png[chunk + 4] == 'P' && png[chunk + 5] == 'L' && png[chunk + 6] == 'T' && png[chunk + 7] == 'E')) {
         chunk += 12 + readInt(png, chunk);
      }

      for(int i = 0; i < rgb.length; ++i) {
         png[chunk + 8 + i] = (byte)rgb[i];
      }

      int end = chunk + 8 + readInt(png, chunk);
      int crc = crc(png, chunk + 4, end);

      for(int i = 0; i < 4; ++i) {
         png[end + i] = (byte)(crc >>> 24 - 8 * i);
      }

      return Image.createImage(png, 0, png.length);
   }

   private static int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   // the CRC-32 that PNG chunks carry, over data[from..to - 1]
   private static int crc(byte[] data, int from, int to) {
      if (crcTable == null) {
         crcTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 0; k < 8; ++k) {
               c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
            }

            crcTable[n] = c;
         }
      }

      int c = -1;

      for(int i = from; i < to; ++i) {
         c = crcTable[(c ^ data[i]) & 255] ^ c >>> 8;
      }

      return ~c;
   }

   public static void fillArea(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }
}

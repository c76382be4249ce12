/*
 * Reads the UTF-8 text file once into a key-to-text table, which get reaches through
 * GameApp.strings.
 */
import java.util.Hashtable;

/**
 * The game's texts, read from /strings.txt: one key=value line each, where \n in a value breaks
 * the line.
 */
public final class Strings {
   private Hashtable texts = new Hashtable();

   public Strings(String path) {
      String data;
      try {
         data = new String(Resources.loadBytes(path), "UTF-8");
      } catch (Exception e) {
         throw new RuntimeException("cannot read " + path);
      }

      for(int start = 0; start < data.length(); ) {
         int end = data.indexOf('\n', start);
         if (end < 0) {
            end = data.length();
         }

         String line = data.substring(start, end);
         int equals = line.indexOf('=');
         // A line without '=', or with nothing before it, is skipped.
         if (equals > 0) {
            StringBuffer value = new StringBuffer(line.substring(equals + 1));

            // Going backwards turns each \n pair into a break in place: a\nb becomes a, a line
            // break, then b.
            for(int i = value.length() - 2; i >= 0; --i) {
               if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
                  value.delete(i, i + 2);
                  value.insert(i, '\n');
               }
            }

            texts.put(line.substring(0, equals), value.toString());
         }

         start = end + 1;
      }
   }

   public static String get(String key) {
      // A key that is not in the table gives null.
      return (String)GameApp.strings.texts.get(key);
   }
}

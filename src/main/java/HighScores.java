import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ten best scores, best first once sorted.
 */
public final class HighScores {
   public String[] names = new String[10];
   public int[] scores = new int[10];
   public int count;

   /** Adds an entry, or replaces the last one, the lowest after sort, when the table is full. */
   public void setScore(String name, int score) {
      if (count < names.length) {
         ++count;
      }

      names[count - 1] = name;
      scores[count - 1] = score;
   }

   public void sort() {
      for(int i = 1; i < count; ++i) {
         for(int j = i; j > 0 && scores[j] > scores[j - 1]; --j) {
            int score = scores[j];
            scores[j] = scores[j - 1];
            scores[j - 1] = score;
            String name = names[j];
            names[j] = names[j - 1];
            names[j - 1] = name;
         }
      }
   }

   /** Whether the score enters the table: it has room, or the score beats its lowest. */
   public boolean qualifies(int score) {
      return count < names.length || score > scores[count - 1];
   }

   public void save(DataOutputStream stream) throws IOException {
      stream.writeByte(count);

      for(int i = 0; i < count; ++i) {
         stream.writeUTF(names[i]);
         stream.writeInt(scores[i]);
      }
   }

   public void load(DataInputStream stream) throws IOException {
      count = stream.readByte();

      for(int i = 0; i < count; ++i) {
         names[i] = stream.readUTF();
         scores[i] = stream.readInt();
      }
   }
}

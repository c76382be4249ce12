import java.util.Vector;

/**
 * Keeps the music files the game loads; the id that loadSound returns picks one for
 * GameApp.playSound.
 */
public final class Sounds {
   private Vector sounds = new Vector();

   public int loadSound(String path) {
      sounds.addElement(Resources.loadBytes(path));
      return sounds.size() - 1;
   }

   byte[] get(int id) {
      return (byte[])sounds.elementAt(id);
   }
}

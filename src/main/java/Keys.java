import javax.microedition.lcdui.Canvas;

/**
 * The phone's keys as the game reads them. state holds the held direction keys: 1 up, 4 left, 8
 * right.
 */
public final class Keys {
   public static int state;

   public static boolean isFire(int key) {
      return GameApp.canvas.getGameAction(key) == Canvas.FIRE;
   }

   public static boolean isUp(int key) {
      return GameApp.canvas.getGameAction(key) == Canvas.UP;
   }

   public static boolean isDown(int key) {
      return GameApp.canvas.getGameAction(key) == Canvas.DOWN;
   }

   // the state bit of a direction key, 0 for any other key
   static int bit(int key) {
      switch(GameApp.canvas.getGameAction(key)) {
      case Canvas.UP:
         return 1;
      case Canvas.LEFT:
         return 4;
      case Canvas.RIGHT:
         return 8;
      default:
         return 0;
      }
   }
}

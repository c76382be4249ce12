import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animated picture cut from a sheet. Positions and the clip are screen coordinates. The dirty
 * mask is read and cleared by BubbleGame: 2 asks to erase at lastX/lastY, 1 asks to draw.
 */
public final class Sprite {
   public short posX;
   public short posY;
   public short lastX;
   public short lastY;
   public short width;
   public short height;
   public short clipX;
   public short clipY;
   public short clipW;
   public short clipH;
   public short frame;
   public short index;
   public short velocity;
   public short state;
   public byte colorIndex;
   public byte dirty;
   /** Grid columns and rows the sprite can cover, as BubbleGame.loadResources sizes them. */
   public int spanCols;
   public int spanRows;
   private Image image;
   private byte frames;
   private short[] frameX;
   private short[] frameY;

   public Sprite(byte maxFrames) {
      frameX = new short[maxFrames];
      frameY = new short[maxFrames];
   }

   /**
    * Frames lie left to right from srcX/srcY and wrap onto the next row of frames at the image's
    * width.
    */
   public void setImage(Image image, int srcX, int srcY, short w, short h, byte frames) {
      this.image = image;
      this.frames = frames;
      width = w;
      height = h;
      frame = 0;

      for(int i = 0; i < frames; ++i) {
         int x = srcX + i * w;
         frameX[i] = (short)(x % image.getWidth());
         frameY[i] = (short)(srcY + x / image.getWidth() * h);
      }

      spanCols = w / 10 + 1;
      if (w % 10 != 0) {
         ++spanCols;
      }

      spanRows = h / 8 + 1;
      if (h % 8 != 0) {
         ++spanRows;
      }

      resetClip();
   }

   /** Places the sprite; callers that erase the old place set lastX and lastY themselves. */
   public void moveTo(short x, short y) {
      posX = x;
      posY = y;
      resetClip();
   }

   /** Moves from the current place, which lastX and lastY keep for the erase. */
   public void moveBy(short dx, short dy) {
      lastX = posX;
      lastY = posY;
      posX += dx;
      posY += dy;
      resetClip();
   }

   public void reset() {
      resetClip();
   }

   public void resetClip() {
      clipX = posX;
      clipY = posY;
      clipW = width;
      clipH = height;
   }

   /**
    * Limits the next draw to the part of the sprite under the rectangle. While a draw is already
    * asked for (dirty bit 1), the clip grows to cover both parts instead.
    */
   public void clipTo(short x, short y, short w, short h) {
      int left = Math.max(x, posX);
      int top = Math.max(y, posY);
      int right = Math.min(x + w, posX + width);
      int bottom = Math.min(y + h, posY + height);
      if (right <= left || bottom <= top) {
         if ((dirty & 1) == 0) {
            clipW = 0;
            clipH = 0;
         }

         return;
      }

      if ((dirty & 1) != 0 && clipW > 0 && clipH > 0) {
         right = Math.max(right, clipX + clipW);
         bottom = Math.max(bottom, clipY + clipH);
         left = Math.min(left, clipX);
         top = Math.min(top, clipY);
      }

      clipX = (short)left;
      clipY = (short)top;
      clipW = (short)(right - left);
      clipH = (short)(bottom - top);
   }

   public boolean intersects(Sprite other) {
      return other.posY + other.height >= posY && other.posY < posY + height && other.posX + other.width >= posX && other.posX < posX + width;
   }

   public void nextFrame() {
      frame = (short)((frame + 1) % frames);
   }

   public void prevFrame() {
      frame = (short)((frame + frames - 1) % frames);
   }

   public void paint(Graphics graphics) {
      graphics.setClip(clipX, clipY, clipW, clipH);
      graphics.drawImage(image, posX - frameX[frame], posY - frameY[frame], Graphics.TOP | Graphics.LEFT);
   }
}

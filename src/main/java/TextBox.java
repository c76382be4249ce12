import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped into a box and drawn line by line. In the text, %b switches bold on and off and
 * \n breaks a line. Lines from topLine on are drawn, visibleLines of them, offsetX and offsetY
 * pixels away from the box.
 */
public final class TextBox {
   public int offsetX;
   public int offsetY;
   public int topLine;
   public int lineCount;
   public int visibleLines;
   public int lineHeight;
   private String text = "";
   // Each line keeps its %b marks, and starts with one when it begins in bold.
   private Vector lines = new Vector();
   private int left;
   private int top;
   private int right;
   private int fontSize;

   public void reset() {
      text = "";
      lines.removeAllElements();
      topLine = 0;
      lineCount = 0;
      offsetX = 0;
      offsetY = 0;
   }

   public void setText(String text) {
      this.text = text;
   }

   public void layout(int left, int top, int right, int bottom, int fontSize) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.fontSize = fontSize;
      lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize).getHeight();
      visibleLines = (bottom - top) / lineHeight;
      lines.removeAllElements();
      topLine = 0;
      boolean bold = false;
      String line = "";
      // the length of the line's leading %b, 0 or 2
      int prefix = 0;
      int i = 0;

      while(i <= text.length()) {
         // The next word runs up to a space, a line break or the end; %b marks stay in it.
         int end = i;
         while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
            ++end;
         }

         String word = text.substring(i, end);
         String joined = line.length() == prefix ? line + word : line + " " + word;
         if (line.length() > prefix && width(joined) > right - left) {
            lines.addElement(line);
            prefix = bold ? 2 : 0;
            line = bold ? "%b" + word : word;
         } else {
            line = joined;
         }

         for(int mark = word.indexOf("%b"); mark >= 0; mark = word.indexOf("%b", mark + 2)) {
            bold = !bold;
         }

         if (end >= text.length() || text.charAt(end) == '\n') {
            lines.addElement(line);
            prefix = bold ? 2 : 0;
            line = bold ? "%b" : "";
         }

         i = end + 1;
      }

      lineCount = lines.size();
   }

   private int width(String line) {
      return drawLine(null, line, 0, 0);
   }

   // draws the line's plain and bold parts from x, y when graphics is given; returns its width
   private int drawLine(Graphics graphics, String line, int x, int y) {
      int width = 0;
      boolean bold = false;

      for(int start = 0; start <= line.length(); ) {
         int mark = line.indexOf("%b", start);
         int end = mark < 0 ? line.length() : mark;
         String part = line.substring(start, end);
         if (graphics != null) {
            graphics.setFont(font(bold));
            graphics.drawString(part, x + width, y, Graphics.TOP | Graphics.LEFT);
         }

         width += font(bold).stringWidth(part);
         bold = !bold;
         start = end + 2;
      }

      return width;
   }

   private Font font(boolean bold) {
      return Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
   }

   /**
    * Draws in the graphics' colour from the box's top, each line centred across the box when
    * centred is true. Every caller passes middle false.
    */
   public void paint(Graphics graphics, boolean centred, boolean middle) {
      int last = Math.min(lineCount, topLine + visibleLines);
      int y = top + offsetY;

      for(int i = topLine; i < last; ++i) {
         String line = (String)lines.elementAt(i);
         int x = left + offsetX;
         if (centred) {
            x += (right - left - width(line)) / 2;
         }

         drawLine(graphics, line, x, y);
         y += lineHeight;
      }
   }

   public void scroll(int lines) {
      topLine += lines;
   }

   public void rewind() {
      topLine = 0;
   }
}

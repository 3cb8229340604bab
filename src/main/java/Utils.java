import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, font, image and record-store helpers (static), and the screen-change overlay (an
 * instance): a frame over the whole screen in one of GameScreen.gradientColors, stepping to the
 * next colour at each update.
 */
public final class Utils {
   private static Canvas canvas;
   private int colorIndex;

   /**
    * The canvas whose size the centring modes of drawImage and the overlay use.
    */
   public static void attach(Canvas screen) {
      canvas = screen;
   }

   /**
    * Returns null when the resource can't be loaded.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception ignored) {
         return null;
      }
   }

   public static Font createFont(int face, int style, int size) {
      return Font.getFont(face, style, size);
   }

   public static Font currentFont(Graphics g) {
      return g.getFont();
   }

   public static void setFont(Graphics g, Font font) {
      g.setFont(font);
   }

   public static void setColor(Graphics g, int rgb) {
      g.setColor(rgb);
   }

   public static void setRgbColor(Graphics g, int red, int green, int blue) {
      g.setColor(red, green, blue);
   }

   public static void fillRect(Graphics g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
      g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public static void drawString(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y, anchor);
   }

   public static void drawChar(Graphics g, char ch, int x, int y, int anchor) {
      g.drawChar(ch, x, y, anchor);
   }

   /**
    * Mode 0 draws at x, y top-left; mode 1 centres the image across the screen at y; mode 3
    * centres it on the screen both ways.
    */
   public static void drawImage(Graphics g, Image image, int x, int y, int mode) {
      if (mode == 1) {
         g.drawImage(image, canvas.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
      } else if (mode == 3) {
         g.drawImage(image, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static int stringWidth(Font font, String text) {
      return font.stringWidth(text);
   }

   public static int charWidth(Font font, char ch) {
      return font.charWidth(ch);
   }

   public static int fontHeight(Font font) {
      return font.getHeight();
   }

   /**
    * The bytes of the record store's record, or null when there is none.
    */
   public static byte[] readRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            return store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
         return null;
      }
   }

   /**
    * Stores the bytes as the record store's one record, replacing the old one.
    */
   public static void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Asks for a repaint, so the frame is drawn during the screen change.
    */
   public final void show() {
      canvas.repaint();
   }

   public final void paint(Graphics g) {
      g.setColor(GameScreen.gradientColors[colorIndex]);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
   }

   public final void update() {
      colorIndex = (colorIndex + 1) % GameScreen.gradientColors.length;
   }
}

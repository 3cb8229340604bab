import javax.microedition.lcdui.Display;

/**
 * Vibrates the phone through its Display, only while vibration is switched on in the menu.
 */
public final class Vibrator {
   static boolean enabled;
   private final Display display;

   public Vibrator(Display display) {
      this.display = display;
   }

   public static void setEnabled(boolean on) {
      enabled = on;
   }

   public final void vibrate(int duration) {
      if (enabled) {
         display.vibrate(duration);
      }
   }
}

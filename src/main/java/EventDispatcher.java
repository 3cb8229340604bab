import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * The screens GameScreen hands on: the menu, the language choice, help, and the game, a catcher
 * at the bottom of the screen catching the items that fall from the top.
 */
public final class EventDispatcher {
   private static final int ITEM_SIZE = 8;
   private static final int CATCHER_WIDTH = 32;
   private static final int CATCHER_HEIGHT = 8;
   private static final int CATCHER_STEP = 6;
   /**
    * Ticks an item takes to fall the screen's height, whatever the height, so items keep their
    * place on the screen when it turns.
    */
   private static final int FALL_TICKS = 48;
   private static final int SPAWN_TICKS = 16;
   private static final int MARGIN = 4;
   public static int defaultDelay = 80;
   /**
    * One int an item: its x in thousandths of the screen's width in the high half, the tick it
    * appeared at in the low half.
    */
   public static final IntLinkedList items = new IntLinkedList();
   public static int score;
   public static int level;
   public static int lives;
   public static int catcherX;
   private static int ticks;
   private static int spawnWait;
   private static int width;
   private static int height;
   private static int language;
   private static int pulse;
   private static boolean stateLoaded;
   private static final Random random = new Random();

   public static void init() {
      prepareMenu();
   }

   /**
    * The -1 at both ends are the guards GameScreen.handleNavigation wraps around at.
    */
   public static void prepareMenu() {
      GameScreen.cursorTable = new byte[]{-1, 4, 2, 3, 10, 15, 5, -1};
   }

   // outside the game nothing runs on its own, so there is nothing to pause
   public static void pause() {
   }

   // pause stopped nothing, so there is nothing to resume
   public static void resume() {
   }

   public static void resize(int w, int h) {
      width = w;
      height = h;
      moveCatcher(catcherX);
   }

   public static void drawScreen(Graphics g) {
      drawChoice(g, GameScreen.getMenuText(GameScreen.cursorTable[GameScreen.cursor]));
   }

   public static void handleAction(int key) {
      GameScreen.handleNavigation(key, GameScreen.cursorTable, (byte)1);
   }

   public static boolean needsSoftKeys(int state) {
      return state == 2 || state == 3 || state == 4 || state == 100;
   }

   /**
    * After the splash (79) the language is chosen on the first start, when no settings were
    * loaded; 69 quits.
    */
   public static int transition(int from, int to) {
      if (to == 79) {
         return !stateLoaded && TextResources.count() > 1 ? 100 : 1;
      } else if (to == 69) {
         return 5;
      }

      return to;
   }

   public static boolean drawState(Graphics g, int state) {
      if (state == 100) {
         drawChoice(g, menuText(language));
      }

      return true;
   }

   /**
    * The language choice: the directions step through the languages, Ok or fire takes one and
    * opens the menu, Exit quits.
    */
   public static int handleKey(int key, int state) {
      int count = TextResources.count();
      if (state != 100) {
         return -1;
      } else if (KeyState.isLeft(key) || KeyState.isDown(key)) {
         language = (language + 1) % count;
      } else if (KeyState.isUp(key) || KeyState.isRight(key)) {
         language = (language + count - 1) % count;
      } else if (KeyState.isSoftRight(key) || KeyState.isFire(key)) {
         GameScreen.selectedIndex = language;
         TextResources.load(menuText(language));
         GameScreen.saveSettings();
         return 1;
      } else if (KeyState.isSoftLeft(key)) {
         return 5;
      }

      return -1;
   }

   public static String menuText(int item) {
      return (String)TextResources.getNames().elementAt(item);
   }

   /**
    * Help: the title and the help text, wrapped to the screen's width.
    */
   public static void paintOverlay(Graphics g) {
      int lineHeight = Utils.fontHeight(GameScreen.menuFont);
      int y = lineHeight + Utils.fontHeight(GameScreen.titleFont);
      String text = TextResources.get("hlp");
      StringBuffer line = new StringBuffer();
      fillScreen(g);
      Utils.setColor(g, 16777215);
      Utils.setFont(g, GameScreen.titleFont);
      Utils.drawString(g, TextResources.get("he"), width / 2, MARGIN, Graphics.HCENTER | Graphics.TOP);
      Utils.setFont(g, GameScreen.menuFont);
      for(int start = 0; start < text.length(); ) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }

         String word = text.substring(start, end);
         if (line.length() > 0 && Utils.stringWidth(GameScreen.menuFont, line + " " + word) > width - 2 * MARGIN) {
            Utils.drawString(g, line.toString(), MARGIN, y, 0);
            y += lineHeight;
            line.setLength(0);
         }

         line.append(line.length() > 0 ? " " : "").append(word);
         start = end + 1;
      }

      Utils.drawString(g, line.toString(), MARGIN, y, 0);
   }

   public static void overlayKeyPressed() {
      GameScreen.changeScreen(1);
   }

   /**
    * A new game at the given level: score 0, 3 lives, no items, the catcher centred.
    */
   public static void restoreLevel(int startLevel) {
      setLevel(startLevel);
      score = 0;
      lives = 3;
      ticks = 0;
      spawnWait = 0;
      items.clear();
      moveCatcher(width / 2);
   }

   // Continue: the game that was left is kept as it was, so there is nothing to restore
   public static void reset() {
   }

   /**
    * One step: the catcher moves while left or right is held, a new item now and then, caught
    * items score and missed ones cost a life.
    */
   public static void tick() {
      if ((KeyState.heldKeys & 2) != 0) {
         moveCatcher(catcherX - CATCHER_STEP);
      }

      if ((KeyState.heldKeys & 4) != 0) {
         moveCatcher(catcherX + CATCHER_STEP);
      }

      ++ticks;
      if (--spawnWait <= 0) {
         items.append(random.nextInt(1001) << 16 | ticks & 65535);
         spawnWait = SPAWN_TICKS + random.nextInt(SPAWN_TICKS);
      }

      int catcherY = catcherY();
      int item;
      items.resetCursor();
      while((item = items.moveNext()) != -1) {
         int x = itemX(item);
         int y = itemY(item);
         if (y + ITEM_SIZE >= catcherY && y < catcherY + CATCHER_HEIGHT && x + ITEM_SIZE > catcherX - CATCHER_WIDTH / 2 && x < catcherX + CATCHER_WIDTH / 2) {
            items.removeCursor();
            if (++score % 10 == 0) {
               setLevel(level + 1);
            }
         } else if (y >= height) {
            items.removeCursor();
            GameScreen.vibrator.vibrate(200);
            if (--lives == 0) {
               GameScreen.returnToMenu();
               return;
            }
         }
      }
   }

   /**
    * Walks the items by index, since the game thread's tick may be using the list's cursor.
    */
   public static boolean paintGame(Graphics g) {
      fillScreen(g);
      Utils.setColor(g, 16763904);
      for(int i = 0; i < items.size; ++i) {
         int item = items.get(i);
         Utils.fillRect(g, itemX(item), itemY(item), ITEM_SIZE, ITEM_SIZE);
      }

      Utils.setColor(g, 52479);
      Utils.fillRect(g, catcherX - CATCHER_WIDTH / 2, catcherY(), CATCHER_WIDTH, CATCHER_HEIGHT);
      Utils.setColor(g, 16777215);
      Utils.setFont(g, GameScreen.menuFont);
      Utils.drawString(g, TextResources.get("sco") + " " + score + "  " + TextResources.get("lev") + " " + level + "  " + TextResources.get("liv") + " " + lives, MARGIN, MARGIN, 0);
      return true;
   }

   public static void keyAction(int key) {
      if (KeyState.isSoftLeft(key)) {
         GameScreen.goBack();
      }
   }

   public static void pointerDown(int x, int y) {
      if (GameScreen.screenState == 2) {
         moveCatcher(x);
      }
   }

   public static void pointerMove(int x, int y) {
      pointerDown(x, y);
   }

   // the catcher stays where the drag left it
   public static void pointerUp(int x, int y) {
   }

   // the game never sends the player anywhere but the menu when it is left
   public static int takePendingAction() {
      return -1;
   }

   public static void saveState(DataOutputStream out) throws IOException {
      out.writeInt(GameScreen.savedLevel);
   }

   public static void loadState(DataInputStream in) throws IOException {
      GameScreen.savedLevel = in.readInt();
      stateLoaded = true;
   }

   /**
    * At the end of the track that is playing, musicId goes back to -2, no music, so the next
    * playMusic plays it again.
    */
   public static void dispatch(int id, String event) {
      if (PlayerListener.END_OF_MEDIA.equals(event) && id == GameScreen.musicId) {
         GameScreen.musicId = -2;
      }
   }

   /**
    * Every level shortens the frame delay by 5 ms, down to 30 ms.
    */
   private static void setLevel(int newLevel) {
      level = newLevel;
      GameScreen.savedLevel = newLevel;
      defaultDelay = Math.max(30, 80 - 5 * newLevel);
   }

   private static void moveCatcher(int x) {
      catcherX = Math.max(CATCHER_WIDTH / 2, Math.min(width - CATCHER_WIDTH / 2, x));
   }

   private static int catcherY() {
      return height - CATCHER_HEIGHT - MARGIN;
   }

   static int itemX(int item) {
      return (item >>> 16) * (width - ITEM_SIZE) / 1000;
   }

   private static int itemY(int item) {
      return (ticks - item & 65535) * height / FALL_TICKS;
   }

   /**
    * The menu and the language choice: one entry centred between '<' and '>', which pulse.
    */
   private static void drawChoice(Graphics g, String text) {
      int y = (height - Utils.fontHeight(GameScreen.titleFont)) / 2;
      int arrowWidth = Utils.charWidth(GameScreen.titleFont, '>');
      pulse = (pulse + 1) % GameScreen.gradientColors.length;
      fillScreen(g);
      Utils.setFont(g, GameScreen.titleFont);
      Utils.setColor(g, 16777215);
      Utils.drawString(g, text, width / 2, y, Graphics.HCENTER | Graphics.TOP);
      Utils.setColor(g, GameScreen.gradientColors[pulse]);
      Utils.drawString(g, "<", MARGIN, y, 0);
      Utils.drawString(g, ">", width - MARGIN - arrowWidth, y, 0);
   }

   private static void fillScreen(Graphics g) {
      Utils.setColor(g, 0);
      Utils.fillRect(g, 0, 0, width, height);
   }
}

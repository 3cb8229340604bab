import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts in more than one language, read from a UTF-8 resource: a line [Name] starts
 * the language Name, and key=value lines give its strings. The first language is loaded at once.
 */
public final class TextResources {
   private static final Vector names = new Vector();
   private static final Hashtable languages = new Hashtable();
   private static Hashtable strings = new Hashtable();

   public TextResources(String path) {
      Hashtable language = null;
      StringBuffer line = new StringBuffer();
      try {
         InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
         int c;
         do {
            c = reader.read();
            if (c != -1 && c != '\n') {
               if (c != '\r') {
                  line.append((char)c);
               }
               continue;
            }

            String text = line.toString();
            line.setLength(0);
            int separator = text.indexOf('=');
            if (text.startsWith("[") && text.endsWith("]")) {
               language = new Hashtable();
               names.addElement(text.substring(1, text.length() - 1));
               languages.put(names.lastElement(), language);
            } else if (language != null && separator > 0) {
               language.put(text.substring(0, separator), text.substring(separator + 1));
            }
         } while(c != -1);

         reader.close();
      } catch (Exception ignored) {
      }

      if (count() > 0) {
         load((String)names.elementAt(0));
      }
   }

   public static Vector getNames() {
      return names;
   }

   public static int count() {
      return names.size();
   }

   public static void load(String name) {
      if (languages.containsKey(name)) {
         strings = (Hashtable)languages.get(name);
      }
   }

   /**
    * A key the language has no string for is returned as it is.
    */
   public static String get(String key) {
      String text = (String)strings.get(key);
      return text == null ? key : text;
   }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Class Init
 *
 * MIDP application
 */
public class Init extends MIDlet {

    /**
     * Display
     */
    private Display display;

    /**
     * GameScreen Canvas
     */
    public static GameScreen canvas;

    /**
     * startApp() lifecycle method of MIDlet
     */
    public void startApp() throws MIDletStateChangeException{
        // startApp runs on first launch and again after pauseApp; null fields mean a fresh start,
        // so the canvas is built only once.
        if(display==null || canvas==null){//first start
            display = Display.getDisplay(this);
            canvas = new GameScreen(this, display);
        }else{//resume
            GameScreen.inputBusy=false;
            GameScreen.needsRedraw=true;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify();
        }
    }

    /**
     * pauseApp() lifecycle method of MIDlet
     */
    public void pauseApp() {
        if(canvas!=null){
            GameScreen.inputBusy=true;
            canvas.hideNotify();
        }
    }

    /**
     * destroyApp() lifecycle method of MIDlet
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The static canvas is cleared so a later startApp in the same VM builds a new one.
        canvas = null;
        display = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}

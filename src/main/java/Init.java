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
     * e Canvas
     */
    public static e canvas;

    /**
     * startApp() lifecycle method of MIDlet
     */
    public void startApp() throws MIDletStateChangeException{
        // startApp runs on first launch and again after pauseApp; null fields mean a fresh start,
        // so the canvas is built only once.
        if(display==null || canvas==null){//first start
            display = Display.getDisplay(this);
            canvas = new e(this, display);
        }else{//resume
            e.a_21=false;
            e.b_6=true;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.showNotify();
        }
    }

    /**
     * pauseApp() lifecycle method of MIDlet
     */
    public void pauseApp() {
        if(canvas!=null){
            e.a_21=true;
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

/*
 * MIDlet entry point that builds a FightCanvas in its constructor and displays it at once; the
 * pause, start and destroy callbacks are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet 
{
    private static FightCanvas screen = null;
    public static MainMidlet instance;
    
    public MainMidlet() 
    {
        // Set before the canvas is built, so the FightCanvas constructor can already reach this
        // MIDlet.
        instance = this;
        screen = new FightCanvas();
        Display.getDisplay(this).setCurrent(screen);
    }
    

    protected void pauseApp() 
    {
    }

    protected void startApp() 
    {
    }

    protected void destroyApp(boolean unconditional) 
    {
    }
    
}

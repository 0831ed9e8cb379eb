/*
 * MIDlet entry point: the first startApp creates the one shared Game and reads the MIDlet-Version
 * property. Later startApp calls and each pauseApp call forward to the game's showNotify and
 * hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class GloftNBA10 extends MIDlet
{
    public static Game game;
    public static String appVersion;
    
    @Override
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    
    @Override
    public void pauseApp()
    {
        game.hideNotify();
    }
    
    @Override
    public void startApp()
    {
        if (game == null)
        {
            game = new Game(this);
            appVersion = getAppProperty("MIDlet-Version");
        }
        else
        {
            game.showNotify();
        }
    }
}

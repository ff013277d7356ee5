/*
 * Runs the MIDlet lifecycle: the first startApp builds the single shared AirStrikeCanvas and
 * records the MIDlet-Version property, and pause or destroy only report the state change.
 */
import javax.microedition.midlet.MIDlet;

public class GloftHAWX
  extends MIDlet
{
  public static long constructCount = 2306987691549659413L;
  public static AirStrikeCanvas game = null;
  public static String version = null;
  
  public GloftHAWX()
  {
    constructCount += 1L;
  }
  
  public final void pauseApp()
  {
    notifyPaused();
  }
  
  public final void startApp()
  {
    // Later starts, such as resuming from pause, keep the existing canvas.
    if (game == null)
    {
      game = new AirStrikeCanvas(this);
      version = getAppProperty("MIDlet-Version");
    }
  }
  
  public final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}

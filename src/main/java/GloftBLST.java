/*
 * Connects the MIDlet lifecycle to GameData: construction registers this MIDlet and a new
 * GameData; start launches, pause flags and pauses, and destroy exits.
 */
import javax.microedition.midlet.MIDlet;

public class GloftBLST extends MIDlet {

   public GloftBLST() {
      GameData.midlet = this;
      GameData.instance = new GameData();
   }

   @Override
   public void startApp() {
      GameData.launch();
   }

   @Override
   public void pauseApp() {
      GameData.paused = true;
      GameData.pauseApplication();
   }

   @Override
   public void destroyApp(boolean forced) {
      this.notifyDestroyed();
   }
}

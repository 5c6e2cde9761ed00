/*
 * Wraps the game MIDlet so that advertScreen can be shown first: startApp shows it when it reports
 * being the start screen, and otherwise starts the game. startOriginApp later switches to the
 * game's recorded screen, starting the game first if no screen was recorded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends GloftBLST {
   AdvertTorpedoLi advertScreen = AdvertTorpedoLi.Instance(this);
   /**
    * Taken while the MIDlet is being constructed, so it can be null; startApp fills it from the
    * first non-null current screen other than the advert.
    */
   Displayable originCanvas = Display.getDisplay(this).getCurrent();

   @Override
   public void destroyApp(boolean forced) {
      super.destroyApp(forced);
   }

   @Override
   public void pauseApp() {
      super.pauseApp();
   }

   @Override
   public void startApp() {
      Displayable current = Display.getDisplay(this).getCurrent();
      // Once advertScreen has been recorded as the origin, every start goes straight to the game.
      if (this.originCanvas == this.advertScreen) {
         super.startApp();
         return;
      }
      if (current != null && current != this.advertScreen && this.originCanvas == null) {
         this.originCanvas = current;
      }
      if (this.advertScreen.isStartScreen()) {
         Display.getDisplay(this).setCurrent(this.advertScreen);
      } else {
         super.startApp();
      }
   }

   public void startOriginApp() {
      if (this.originCanvas == null) {
         super.startApp();
         this.originCanvas = Display.getDisplay(this).getCurrent();
         // Waits until the game has replaced advertScreen as the current screen.
         while (this.originCanvas == this.advertScreen) {
            this.originCanvas = Display.getDisplay(this).getCurrent();
         }
      }
      Display.getDisplay(this).setCurrent(this.originCanvas);
      // The game is started again when the recorded screen is not shown after setCurrent.
      if (!this.originCanvas.isShown()) {
         super.startApp();
      }
   }

   public void destroyOriginApp() {
      this.destroyApp(true);
   }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advert SDK that ExtendTorpedoMidlet wraps the game in; no registry serves it.
 * It shows a plain advert screen, no real adverts. A key or a tap dismisses it and hands back to
 * the game through the MIDlet's startOriginApp(); the right soft key leaves through
 * destroyOriginApp().
 */
public class AdvertTorpedoLi extends Canvas {
   private static AdvertTorpedoLi instance;
   private final MIDlet midlet;

   private AdvertTorpedoLi(MIDlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
   }

   public static AdvertTorpedoLi Instance(MIDlet midlet) {
      if (instance == null || instance.midlet != midlet) {
         instance = new AdvertTorpedoLi(midlet);
      }
      return instance;
   }

   /** The advert is shown at start. */
   public boolean isStartScreen() {
      return true;
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xFFFFFF);
      g.drawString("Advert", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
      g.drawString("Press a key", getWidth() / 2, getHeight() / 2 + 24, Graphics.HCENTER | Graphics.BASELINE);
   }

   protected void keyPressed(int keyCode) {
      leave(keyCode == -7);
   }

   protected void pointerPressed(int x, int y) {
      leave(false);
   }

   /**
    * Hands over from a thread of its own: startOriginApp waits for the game's screen to become
    * current, which the event thread this key or tap came on has yet to do.
    */
   private void leave(final boolean quit) {
      final ExtendTorpedoMidlet app = (ExtendTorpedoMidlet) midlet;
      new Thread() {
         public void run() {
            if (quit) {
               app.destroyOriginApp();
            } else {
               app.startOriginApp();
            }
         }
      }.start();
   }
}

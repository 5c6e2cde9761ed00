import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts a MIDlet in MicroEmulator as the host does (org.microemu.app.Headless with program.jad on
 * a 640x360 screen) and drives it: keys and taps through the emulator's display, and the game's
 * static state read through the MIDlet's own class loader.
 */
final class Host {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static Class<?> game;

   /** Starts with record stores that live only in this JVM, so every test class starts afresh. */
   static void start(String midlet) throws Exception {
      start(midlet, "--rms", "memory");
   }

   /** Starts with extra emulator options, e.g. "--rms", "memory" for a record store of its own. */
   static void start(String midlet, String... options) throws Exception {
      String[] args = {"--propertiesjad", "program.jad", "--resizableDevice", "640", "360"};
      String[] all = new String[args.length + options.length + 1];
      System.arraycopy(args, 0, all, 0, args.length);
      System.arraycopy(options, 0, all, args.length, options.length);
      all[all.length - 1] = midlet;
      org.microemu.app.Headless.main(all);
      attach(null);
   }

   /**
    * Starts the MIDlet again in the same emulator once the running one has been destroyed, as a
    * phone starts it again: a new class loader, so fresh statics, and the same record store.
    */
   static void restart() throws Exception {
      ClassLoader old = game.getClassLoader();
      for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == old; i++) {
         Thread.sleep(50);
      }
      game = null;
      ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      attach(old);
   }

   /** Waits for a MIDlet from a class loader other than old and takes its GameData. */
   private static void attach(ClassLoader old) throws Exception {
      for (int i = 0; i < 200 && game == null; i++) {
         Thread.sleep(50);
         MIDlet m = MIDletBridge.getCurrentMIDlet();
         if (m != null && m.getClass().getClassLoader() != old
               && !(m instanceof org.microemu.app.launcher.Launcher)) {
            game = Class.forName("GameData", true, m.getClass().getClassLoader());
         }
      }
   }

   /**
    * Starts GloftBLST with record stores that live only in this JVM (a first run), and goes
    * through the language choice, the sound prompt and the title to the main menu (screen 2).
    */
   static void startToMainMenu() throws Exception {
      start("GloftBLST");
      for (int state : new int[]{18, 3, 4}) {
         if (!waitState(state, 20000)) {
            throw new AssertionError("state " + state + " not reached, now " + state());
         }
         Thread.sleep(300);
         key(FIRE);
      }
      if (!waitState(5, 5000) || !waitScreen(2, 5000)) {
         throw new AssertionError("main menu not reached, now state " + state());
      }
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   static Displayable current() {
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   /** The state on top of the state stack. */
   static int state() throws Exception {
      return ((int[]) get("stateIdStack"))[((Number) get("stateIdStackTop")).intValue()];
   }

   /** Waits until the game is in the state, or fails after the timeout. */
   static boolean waitState(int state, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (state() == state) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /** Waits until the menu screen is open, or fails after the timeout. */
   static boolean waitScreen(int screen, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (((Number) get("menuScreen")).intValue() == screen && (Boolean) get("inMenu")) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /** Waits until the field reads as the value (compared as text), or fails after the timeout. */
   static boolean waitField(String name, Object value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (String.valueOf(get(name)).equals(String.valueOf(value))) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   static void key(int code) throws Exception {
      display().keyPressed(code);
      Thread.sleep(120);
      display().keyReleased(code);
      Thread.sleep(120);
   }

   static long lastTap;

   /** Taps at x, y; taps are kept 300 ms apart, as TouchInput takes a new tap only every 280 ms. */
   static void tap(int x, int y) throws Exception {
      Thread.sleep(Math.max(0, lastTap + 300 - System.currentTimeMillis()));
      lastTap = System.currentTimeMillis();
      display().pointerPressed(x, y);
      Thread.sleep(120);
      display().pointerReleased(x, y);
      Thread.sleep(120);
   }

   /** Taps the middle of a visible row of the open menu, where it lays out TouchInput's row box. */
   static void tapRow(int row) throws Exception {
      Class<?> touch = Class.forName("TouchInput", true, game.getClassLoader());
      // Two more frames, and until the open menu has laid out its rows and takes a tap.
      int frame = ((Number) get("frameTick")).intValue();
      for (int i = 0; i < 150 && (((Number) get("frameTick")).intValue() < frame + 2 || touch.getField("listBoxH").getInt(null) == 0 || !(Boolean) get("dialogReady")); i++) {
         Thread.sleep(20);
      }
      int top = touch.getField("listBoxY").getInt(null), height = touch.getField("listRowH").getInt(null);
      tap(320, top + row * height + height / 2);
   }

   /** Gives the emulated screen a new size, as a phone turned round does. */
   static void resize(int width, int height) throws Exception {
      org.microemu.device.j2se.J2SEDeviceDisplay screen = (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
      screen.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
      screen.setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, width, height));
      display().sizeChanged();
   }

   static Object get(String name) throws Exception {
      Field f = game.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static void set(String name, Object value) throws Exception {
      Field f = game.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }

   interface Step {
      void run() throws Exception;
   }

   /** Runs the step holding the canvas's lock, between two frames of the game. */
   static void locked(Step step) throws Exception {
      synchronized (get("displayCanvas")) {
         step.run();
      }
   }

   /** Calls a static method of GameData by name (the first one with that many arguments). */
   static Object call(String name, Object... args) throws Exception {
      for (Method m : game.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }
}

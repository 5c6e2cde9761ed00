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

   static void start(String midlet) throws Exception {
      org.microemu.app.Headless.main(new String[]{"--propertiesjad", "program.jad", "--resizableDevice", "640", "360", midlet});
      for (int i = 0; i < 200 && game == null; i++) {
         Thread.sleep(50);
         MIDlet m = MIDletBridge.getCurrentMIDlet();
         if (m != null) {
            game = Class.forName("GameData", true, m.getClass().getClassLoader());
         }
      }
   }

   /**
    * Starts the MIDlet again in the same emulator, as a phone does after the game was closed: a
    * new class loader gives fresh statics, and the record store is the emulator's, so it is kept.
    */
   static void restart() throws Exception {
      MIDlet old = MIDletBridge.getCurrentMIDlet();
      Method instance = org.microemu.app.Common.class.getDeclaredMethod("getInstance");
      instance.setAccessible(true);
      ((org.microemu.app.Common) instance.invoke(null)).initMIDlet(true);
      game = null;
      for (int i = 0; i < 200 && game == null; i++) {
         Thread.sleep(50);
         MIDlet m = MIDletBridge.getCurrentMIDlet();
         if (m != null && m != old) {
            game = Class.forName("GameData", true, m.getClass().getClassLoader());
         }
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
      return ((int[]) get("effectYs"))[((Number) get("effectType")).intValue()];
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
         if (((Number) get("currentScreen2")).intValue() == screen && (Boolean) get("inMenu")) {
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

   static void tap(int x, int y) throws Exception {
      display().pointerPressed(x, y);
      Thread.sleep(120);
      display().pointerReleased(x, y);
      Thread.sleep(120);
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

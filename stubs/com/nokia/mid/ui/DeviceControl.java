package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI device API, which no registry serves. A desktop has no backlight to
 * drive, so it only keeps the level last asked for.
 */
public class DeviceControl {
   private static int lightLevel = -1;

   public static void setLights(int light, int level) {
      if (light == 0) {
         lightLevel = level;
      }
   }
}

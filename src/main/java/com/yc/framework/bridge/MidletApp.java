/*
 * Abstract wrapper around one MIDlet, set at construction; subclasses supply the startApp and
 * destroyApp that AppManager calls to run and end it.
 */
package com.yc.framework.bridge;

import javax.microedition.midlet.MIDlet;

public abstract class MidletApp {
   private MidletCallbacks listener;
   public MIDlet midlet;

   public MidletApp(MIDlet midlet) {
      this.midlet = midlet;
   }

   public abstract void startApp();

   public void setListener(MidletCallbacks listener) {
      this.listener = listener;
   }

   public abstract void destroyApp();
}

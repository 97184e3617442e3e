import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/*
 * Starts the game once per test run in MicroEmulator's headless host, on the system class loader
 * so that the tests read the game's statics, and hands keys and calls to the display's thread
 * between two frames, as the host does.
 */
public final class Emulator
{
  static boolean started;

  /**
   * Starts the MIDlet on the first call; every call waits for the title with the main menu.
   */
  public static synchronized void start() throws Exception {
    if (!started) {
      started = true;
      new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "HG"})).start();
    }
    waitFor(() -> GameState.state == 2 && HG.currentMenu == 14 && GameState.loader == null);
  }

  public static void waitFor(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out in state " + GameState.state);
      }
      Thread.sleep(20);
    }
  }

  public static void run(Runnable task) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(HG.instance).callSerially(() -> {
      task.run();
      done.countDown();
    });
    if (!done.await(20, TimeUnit.SECONDS)) {
      throw new AssertionError("event thread blocked");
    }
  }

  /**
   * Presses and releases a key with two frames in between, so that the game reads it once.
   */
  public static void press(int keyCode) throws Exception {
    run(() -> HG.canvas.keyPressed(keyCode));
    Thread.sleep(250);
    run(() -> HG.canvas.keyReleased(keyCode));
    Thread.sleep(250);
  }
}

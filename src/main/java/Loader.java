/*
 * One loading stage: shows the loading page (state 9) while GameState.load(stage) runs on its own
 * thread, then goes on as the stage's flags say: flags >> 8 is the next state, or with code 3 in
 * the low byte the title (state 2) with the menu of that id.
 */
import javax.microedition.lcdui.Display;

public final class Loader
  implements Runnable
{
  public GameState canvas;
  public int stage;
  public int progress = 0;
  public int flags = 0;

  /**
   * The third argument is unused: -1 wherever a stage is started.
   */
  public Loader(GameState canvas, int stage, int unused) {
    this.canvas = canvas;
    this.stage = stage;
    GameState.loader = this;
    GameState.setState(9);
    new Thread(this).start();
  }

  /**
   * Runs the stage on the loader thread, then switches state on the display's thread, between two
   * frames.
   */
  public final void run() {
    if (progress < 100) {
      canvas.load(stage);
      progress = 100;
      Display.getDisplay(HG.instance).callSerially(this);
      return;
    }
    GameState.loader = null;
    if ((flags & 255) == 3) {
      GameState.setState(2);
      HG.openMenu(flags >> 8);
      return;
    }
    GameState.setState(flags >> 8);
  }
}

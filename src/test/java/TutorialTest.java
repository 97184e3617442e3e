import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TutorialTest
{
  /**
   * Waits for the step and its hint in the box at the top.
   */
  static void hint(int step, int text) throws Exception {
    Emulator.waitFor(() -> GameState.tutorialStep == step && HG.getText(text).equals(GameState.hintText));
  }

  @Test
  public void tutorialTeachesEachActionInTurnAndEndsAtTheTitle() throws Exception {
    Emulator.start();
    Emulator.press(-2);
    Emulator.press(-2);
    Emulator.press(-5);
    Emulator.waitFor(() -> GameState.state == 16 && GameState.loader == null);
    assertTrue(GameState.practiceMode);
    assertEquals(1, GameState.mission);
    hint(5, 25);
    // the practice clock never runs out
    Emulator.run(() -> GameState.timeLeft = 100);
    Emulator.waitFor(() -> GameState.timeLeft > 1000);
    // only the step's own action passes it: right is not hinted yet and fire is locked
    Emulator.press(-4);
    Emulator.press(-5);
    assertEquals(5, GameState.tutorialStep);
    assertEquals(16, GameState.state);
    // left, right, cover left (1), cover right (3), fire
    int[] keys = {-3, -4, Canvas.KEY_NUM1, Canvas.KEY_NUM3, -5};
    for (int i = 0; i < keys.length; i++) {
      hint(5 + i, 25 + i);
      Emulator.press(keys[i]);
    }
    // three catches, the drop hit and its collection, counted as GameWorld counts them
    int[] steps = {10, 11, 12, 19, 20};
    for (int step : steps) {
      hint(step, 20 + step);
      Emulator.run(() -> GameState.tutorialProgress = 1);
    }
    // the round ends by itself: the long break, then the title
    Emulator.waitFor(() -> GameState.roundEndReason == 4 && GameState.waveBreak > 0);
    Emulator.start();
  }
}

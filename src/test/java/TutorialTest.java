import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest
{
  @Test
  public void tutorialRunsMissionOneAsAPracticeRoundBackToTheTitle() throws Exception {
    Emulator.start();
    Emulator.press(-2);
    Emulator.press(-2);
    Emulator.press(-5);
    Emulator.waitFor(() -> GameState.state == 16);
    assertTrue(GameState.practiceMode);
    assertEquals(1, GameState.mission);
    // state 17's mission 1 branch: tutorial progress and hints reset, no locks
    assertEquals(7, GameState.hintsDone.length);
    assertEquals(0, GameState.tutorialProgress);
    assertEquals(0, GameState.tutorialStep);
    assertEquals(0, GameState.waveIndex);
    assertFalse(GameState.lockMove || GameState.lockFire || GameState.hideHud);
    assertEquals(1, GameState.weapon);
    // the practice clock never runs out
    Emulator.run(() -> GameState.timeLeft = 100);
    Emulator.waitFor(() -> GameState.timeLeft > 1000);
    // moving right: the practice push; no hint asked for it
    Emulator.press(-4);
    assertEquals(1, GameState.driveDirection);
    assertFalse(GameState.hintsDone[6]);
    // the round's end (the trigger is not in the code): GameWorld.updateGameState -> title
    int ticks = GameState.practiceTicks;
    Emulator.run(() -> {
      GameState.panicReason = 4;
      GameState.panicCountdown = 2;
    });
    Emulator.waitFor(() -> GameState.waveBreak > 0);
    Emulator.start();
    assertTrue(GameState.practiceTicks > ticks);
  }
}

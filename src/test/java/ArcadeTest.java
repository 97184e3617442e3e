import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ArcadeTest
{
  @Test
  public void arcadeRunsFromTheMenuThroughTheMapAndTheTimedRoundBackToTheTitle() throws Exception {
    Emulator.start();
    // as a story round leaves them
    Emulator.run(() -> {
      GameState.mission = 7;
      GameState.waveIndex = 3;
    });
    Emulator.press(-2);
    Emulator.press(-5);
    // map: the first unlocked unit with option 7 (launch)
    Emulator.waitFor(() -> GameState.state == 129 && GameState.fadeDirection == 0);
    assertTrue(GameState.arcadeMode);
    assertEquals(7, GameState.selectedOption);
    Emulator.press(-5);
    // GameWorld.checkLevelStart -> hero selection
    Emulator.waitFor(() -> GameState.state == 97 && GameState.loader == null);
    assertEquals(GameState.selectedUnit, GameState.world);
    Emulator.press(-5);
    Emulator.waitFor(() -> GameState.state == 16);
    assertEquals(20, GameState.ammo[3]);
    assertEquals(20, GameState.ammo[6]);
    assertEquals(1, GameState.ammo[11]);
    assertEquals(3, GameState.weapon);
    assertEquals(500, GameState.progressGoal);
    assertEquals(0, GameState.waveIndex);
    Emulator.waitFor(() -> GameState.hintText != null && GameState.hintText.startsWith(HG.getText(16) + " 1"));
    // the 90 s clock: one unit per 10 frames
    int start = GameState.arcadeTime;
    Thread.sleep(2500);
    assertTrue(GameState.arcadeTime < start && GameState.arcadeTime >= start - 4);
    // passing the goal starts wave 2, its banner and the time bonus
    Emulator.run(() -> GameState.score = 501);
    Emulator.waitFor(() -> GameState.waveIndex == 1);
    assertEquals(500, GameState.waveStartScore);
    assertEquals(90, GameState.arcadeTime);
    Emulator.waitFor(() -> GameState.hintText != null && GameState.hintText.startsWith(HG.getText(16) + " 2"));
    // the clock near its end: the warning, the wave break, then the title
    Emulator.run(() -> GameState.arcadeTime = 6);
    Emulator.waitFor(() -> GameState.roundEndReason == 3);
    Emulator.waitFor(() -> GameState.waveBreak > 0);
    int slot = GameState.heroTypes[GameState.hero];
    Emulator.start();
    assertEquals(501, GameState.highScores[slot]);
    assertEquals(501, GameState.topScore);
    assertEquals(slot, GameState.topScoreSlot);
  }

  /**
   * A ship that turns to a grab run first flies away from the fish floating at the surface, to
   * dive back at it from the grab distance.
   */
  @Test
  public void aShipOnAGrabRunFliesAwayFromTheFloatingFish() throws Exception {
    MenuTest.choose(1);
    Emulator.waitFor(() -> GameState.state == 129 && GameState.fadeDirection == 0);
    Emulator.press(-5);
    Emulator.waitFor(() -> GameState.state == 97 && GameState.loader == null);
    Emulator.press(-5);
    Emulator.waitFor(() -> GameState.state == 16);
    short[] ship = GameState.ships[0];
    Emulator.run(() -> {
      GameState.paused = true;
      for (short[] enemy : GameState.enemies) {
        enemy[8] = 0;
      }
      // a fish 30 to the right of the ship, whose cruise timer runs out on this update
      short[] fish = GameState.enemies[0];
      fish[0] = 130;
      fish[1] = -1;
      fish[4] = 1;
      fish[8] = 7;
      ship[0] = 100;
      ship[6] = 5000;
      ship[7] = 3;
      ship[8] = 1;
      ship[9] = 0;
      GameState.shipChargeCap = 10000;
      // every roll 0: a charge of 5000 picks the grab run
      Random random = HG.rnd;
      HG.rnd = new Random() {
        public int nextInt() {
          return 0;
        }
      };
      GameWorld.updateShips();
      HG.rnd = random;
      GameState.paused = false;
    });
    assertEquals(5, ship[7]);
    assertTrue(ship[2] < 0);
    MenuTest.backToTitle();
  }
}

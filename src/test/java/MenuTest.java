/*
 * Drives the game's menus by emulated key presses and checks the state each choice leads to.
 * choose presses Down (-2) once per item below the first, then Fire (-5). Every test ends on the
 * title with the main menu, so that the next one starts from there in the single emulated game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
  /**
   * Chooses the main menu's item at that index with Down and Fire.
   */
  static void choose(int item) throws Exception {
    Emulator.start();
    // Set on the display's thread, so the Down presses always count from the first item.
    Emulator.run(() -> HG.menuItem = 0);
    for (int i = 0; i < item; i++) {
      Emulator.press(-2);
    }
    Emulator.press(-5);
  }

  static void backToTitle() throws Exception {
    Emulator.run(GameWorld::resetGame);
    Emulator.start();
  }

  @Test
  public void mainMenuLeadsToTheMapInStoryAndArcadeAndIntoTheTutorialRound() throws Exception {
    choose(0);
    Emulator.waitFor(() -> GameState.state == 129);
    assertTrue(GameState.storyMode);
    backToTitle();
    choose(1);
    Emulator.waitFor(() -> GameState.state == 129);
    assertTrue(GameState.arcadeMode);
    assertFalse(GameState.storyMode);
    backToTitle();
    choose(2);
    Emulator.waitFor(() -> GameState.state == 16);
    assertTrue(GameState.practiceMode);
    assertEquals(1, GameState.mission);
    backToTitle();
  }

  @Test
  public void inGameMenuContinuesOrQuitsToTheTitle() throws Exception {
    choose(2);
    Emulator.waitFor(() -> GameState.state == 16);
    Emulator.press(-7);
    assertTrue(HG.menuActive);
    assertEquals(13, HG.currentMenu);
    Emulator.press(-6);
    assertFalse(HG.menuActive);
    assertEquals(16, GameState.state);
    Emulator.press(-7);
    // Item 1 of menu 13 has action 7, which quits to the title that start() then waits for.
    Emulator.press(-2);
    Emulator.press(-5);
    Emulator.start();
  }

  @Test
  public void keyZeroPausesAndResumesPlay() throws Exception {
    choose(2);
    Emulator.waitFor(() -> GameState.state == 16);
    Emulator.press(Canvas.KEY_NUM0);
    assertTrue(GameState.paused);
    int frozen = GameState.frameCounter;
    Thread.sleep(300);
    assertEquals(frozen, GameState.frameCounter);
    Emulator.press(Canvas.KEY_NUM0);
    assertFalse(GameState.paused);
    Emulator.waitFor(() -> GameState.frameCounter > frozen);
    backToTitle();
  }

  @Test
  public void soundOptionTurnsSoundOffAndIsReadBackFromTheSavedRecord() throws Exception {
    // Item 3 has action 4: it flips sound bit 0 and sets saveRequested, which saveGame() clears
    // once progress is saved.
    choose(3);
    assertFalse(HG.isSoundOn(1));
    Emulator.waitFor(() -> !HG.saveRequested);
    Emulator.run(() -> {
      GameState.soundSetting = 1;
      GameWorld.loadProgress();
    });
    assertFalse(HG.isSoundOn(1));
    // menuItem is still 3, so Fire flips sound back on.
    Emulator.press(-5);
    assertTrue(HG.isSoundOn(1));
    backToTitle();
  }
}

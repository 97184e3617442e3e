import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * Story mode through the game's own states: title menu, map (129), hero selection (97), state 32,
 * round (16), end of round. Only the round's end is forced, by the fields the end condition reads.
 */
public class StoryTest
{
  static final int FIRE = -5;

  /**
   * From the title with the career saved at world, stage: Story, launch on the map, confirm the
   * first hero, into the round.
   */
  static void playStage(int world, int stage) throws Exception {
    Emulator.start();
    Emulator.run(() -> {
      GameState.unlockedWorlds = world;
      GameState.unlockedStages = stage;
      GameWorld.saveProgress();
    });
    Emulator.press(FIRE);
    onTheMap();
    assertEquals(2, GameState.selectedOption);
    assertEquals(stage, GameState.chapter);
    Emulator.press(FIRE);
    Emulator.waitFor(() -> GameState.state == 97 && GameState.loader == null);
    assertEquals((world - 1) * 5 + stage, GameState.mission);
    assertEquals(world, GameState.availableHeroes);
    Emulator.press(FIRE);
    Emulator.waitFor(() -> GameState.state == 16 && GameState.loader == null);
  }

  static void onTheMap() throws Exception {
    Emulator.waitFor(() -> GameState.state == 129 && GameState.loader == null && GameState.fadeDirection == 0);
  }

  /**
   * Ends the round as the clock running out does, with the given score.
   */
  static void endRound(int score) throws Exception {
    Emulator.run(() -> {
      GameState.score = score;
      GameState.timeLeft = 1;
    });
  }

  static void backToTitle() throws Exception {
    Emulator.run(GameWorld::resetGame);
    Emulator.start();
  }

  @Test
  public void aWonStageUnlocksTheNextOneSavesItAndReturnsToTheMap() throws Exception {
    playStage(1, 1);
    assertTrue(GameState.storyMode);
    // The round keeps the stage's time and starts with the ammo of its weapon flags.
    assertEquals(GameState.levelDuration * 4, GameState.timeLeft, 50);
    assertEquals(1, GameState.weapon);
    assertEquals(20, GameState.ammo[1]);
    // Fire: aim in state 19, the shot leaves on release.
    Emulator.press(FIRE);
    Emulator.waitFor(() -> GameState.state == 16 && GameState.ammo[1] == 19);
    endRound(GameState.progressGoal);
    onTheMap();
    assertEquals(1, GameState.unlockedWorlds);
    assertEquals(2, GameState.unlockedStages);
    assertEquals(2, GameState.chapter);
    // Move to the next unit and launch: the hero selection is for mission 2.
    Emulator.press(-4);
    assertEquals(1, GameState.selectedUnit);
    Emulator.press(FIRE);
    Emulator.waitFor(() -> GameState.state == 97 && GameState.loader == null);
    assertEquals(2, GameState.mission);
    // The won stage filled the progress bar; the next stage starts with it empty.
    assertEquals(GameState.progressGoal, GameState.progress);
    Emulator.press(FIRE);
    Emulator.waitFor(() -> GameState.state == 16 && GameState.loader == null);
    assertEquals(0, GameState.progress);
    // Record 3 holds the unlocked stage.
    Emulator.run(() -> {
      GameState.unlockedStages = 0;
      GameWorld.loadProgress();
    });
    assertEquals(2, GameState.unlockedStages);
    backToTitle();
  }

  @Test
  public void aLostStageAndTheLastStageEndTheCareerAtTheTitle() throws Exception {
    playStage(2, 3);
    endRound(GameState.progressGoal - 1);
    Emulator.waitFor(() -> GameState.state == 2 && HG.currentMenu == 14 && GameState.loader == null);
    assertEquals(2, GameState.unlockedWorlds);
    assertEquals(3, GameState.unlockedStages);
    playStage(6, 5);
    endRound(GameState.progressGoal);
    Emulator.waitFor(() -> GameState.state == 2 && HG.currentMenu == 14 && GameState.loader == null);
    assertEquals(6, GameState.unlockedWorlds);
    assertEquals(5, GameState.unlockedStages);
    Emulator.run(() -> {
      GameState.unlockedWorlds = 1;
      GameState.unlockedStages = 1;
      GameWorld.saveProgress();
    });
  }
}

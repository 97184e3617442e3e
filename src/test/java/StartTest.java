/*
 * Starts the emulated game and checks it settles in state 2 with menu 14 active and non-empty text
 * 114.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsThroughLoaderStageOneToTheTitleWithTheMainMenu() throws Exception {
    Emulator.start();
    assertEquals(2, GameState.state);
    assertTrue(HG.menuActive);
    assertEquals(14, HG.currentMenu);
    assertTrue(HG.getText(114).length() > 0);
  }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class EngineTest
{
  /**
   * HudRenderer draws families by the global frame numbers of their first member: fish from
   * 16518, heroes from 16606, skylines from 16626, birds from 16754; GameState's ground tiles
   * from 16392.
   */
  @Test
  public void globalFrameNumbersBelongToTheSpritesTheRenderersDrawThemFrom() throws Exception {
    Emulator.start();
    int[][] owners = {{16392, 14}, {16518, 133}, {16606, 144}, {16626, 154}, {16754, 242}, {16757, 242}};
    for (int[] owner : owners) {
      assertEquals(owner[0] + "", owner[1], HG.frameOwner[owner[0] - 16384]);
    }
    // the mirrored half of sprite 28: 16407 is the first mirrored frame when it has 6 a facing
    assertEquals(16407 - 16384, HG.spriteData[28 * 12] + HG.spriteData[28 * 12 + 1]);
  }

  @Test
  public void wrapTextBreaksAtSpacesAndLineBreaksAndSplitsLongWords() throws Exception {
    Emulator.start();
    Font font = GameState.fonts[2];
    int width = font.stringWidth("aaa bbb");
    assertArrayEquals(new String[] {"aaa bbb", "ccc"}, HG.wrapText("aaa bbb ccc", font, width, 0));
    assertArrayEquals(new String[] {"aaa", "bbb"}, HG.wrapText("aaa\nbbb", font, width, 0));
    assertArrayEquals(new String[] {"aaaaaaa", "a"}, HG.wrapText("aaaaaaaa", font, font.stringWidth("aaaaaaa"), 0));
  }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EngineTest
{
  /**
   * HudRenderer draws families by the global frame numbers of their first member: fish from
   * 16518, heroes from 16606, skylines from 16626, ships from 16754; GameState's ground tiles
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

  /**
   * A layout is cut to its box inside the clip that is set when it is drawn, wherever that clip
   * starts.
   */
  @Test
  public void aTextLayoutDrawsInsideAClipThatStartsRightOfTheOrigin() throws Exception {
    Emulator.start();
    Image image = Image.createImage(200, 50);
    int[] pixels = new int[100 * 50];
    Emulator.run(() -> {
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 200, 50);
      Object[] layout = HudRenderer.createTextLayout(100, 50, 1, 0, 0);
      HudRenderer.addTextItem(layout, "HHHH", new int[] {0, 0, 0, 2, 0, 0xffffff, 0xffffff});
      HG.setClip(g, 100, 0, 100, 50);
      HudRenderer.drawTextLayout(g, layout, 100, 0, 0);
      image.getRGB(pixels, 0, 100, 100, 0, 100, 50);
    });
    assertTrue(Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xffffff) != 0));
  }
}

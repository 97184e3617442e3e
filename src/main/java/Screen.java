/*
 * A page that takes over state 7 from the canvas: GameState.paint(), handleInput() and run() hand
 * it the frame while GameState.screen holds it and no menu is shown.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void draw(Graphics graphics);

  void handleInput();

  void update();
}

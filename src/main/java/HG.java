/*
 * The MIDlet and the engine: it starts the canvas and the first Loader stage, and holds what the
 * game classes share through static members: the sprite table and sheets, clip, text, random
 * numbers, animations, sound, the record store and the menus. The sprite table is
 * /sprites.txt (12 columns a sprite), the sheets are /img/<sprite>.png with cells 16 to a row, the
 * texts are /texts_<language>.txt (one a line) and the sounds /snd/<id>.wav.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class HG extends MIDlet
{
  public static HG instance;
  public static GameState canvas;
  /**
   * 12 values a sprite: 0 first global frame number, 1 frames per facing, 2 mirrored set, 4 cell
   * width, 5 cell height, 8 load group, 11 load mark.
   */
  public static short[] spriteData;
  /**
   * The sheet of every sprite, null while it is not loaded.
   */
  public static Image[] sprites;
  /**
   * Global frame number to the sprite that owns it.
   */
  public static short[] frameOwner;
  public static int clipX;
  public static int clipY;
  public static int clipW;
  public static int clipH;
  public static int clipTop;
  public static int clipBottom;
  public static String language = "EN";
  public static String[] texts = new String[0];
  public static Random rnd = new Random();
  /**
   * Frames of each animation tag are played from the sprite's plain set, or from its mirrored set
   * where this is 1.
   */
  public static final byte[] animMirror = {0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0};
  public static Player musicPlayer;
  public static Player effectPlayer;
  /**
   * Music that resumeSound() starts again; 0 when none.
   */
  public static int music = 0;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataIn;
  public static Vector eventQueue = new Vector();
  public static boolean saveRequested = false;
  public static int screenId = 0;
  /**
   * Per menu id: its flags (bit 0 the state below keeps updating, bit 1 it is drawn), then a text
   * id and an action for each item.
   */
  public static final short[][] menus = new short[15][];
  static {
    menus[13] = new short[] {2, 169, 6, 170, 7};
    menus[14] = new short[] {3, 163, 1, 164, 2, 165, 3, 166, 4, 168, 5};
  }
  public static boolean menuActive = false;
  public static int currentMenu = -1;
  public static int menuFlags = 0;
  public static int menuItem = 0;
  public static Vector menuStack = new Vector();
  public static int leftSoftAction = -1;
  public static int rightSoftAction = -1;
  public static int selectAction = -1;

  public void startApp() {
    if (canvas == null) {
      instance = this;
      canvas = new GameState(this);
      GameState.fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
          Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
          Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
      GameState.colors = new int[21];
      GameState.colors[10] = 16777215;
      GameState.colors[20] = 16777215;
      setClip(null, 0, 0, GameState.width, GameState.height);
      Display.getDisplay(this).setCurrent(canvas);
      new Loader(canvas, 1, -1);
      Display.getDisplay(this).callSerially(canvas);
      return;
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
    canvas.pause();
  }

  public void destroyApp(boolean unconditional) {
    stopSound();
    notifyDestroyed();
  }

  /**
   * Every start of loading stage 1 seeds the random numbers anew.
   */
  public static void seedRandom() {
    rnd.setSeed(System.currentTimeMillis());
  }

  public static void startIntro() {
    GameState.lastSplashTime = 0L;
    playSound(1);
  }

  public static void setScreen(int id) {
    screenId = id;
  }

  /**
   * Closes every menu and goes back to the title with the main menu through loading stage 1, as
   * after the start.
   */
  public static void restart() {
    menuStack.removeAllElements();
    menuActive = false;
    currentMenu = -1;
    GameState.paused = false;
    new Loader(canvas, 1, -1);
  }

  public static void saveGame() {
    saveRequested = false;
    GameWorld.saveProgress();
  }

  // Sprites

  /**
   * Reads /sprites.txt, one sprite a line, and builds the owner of every global frame number.
   */
  public static void loadSpriteData() {
    Vector rows = new Vector();
    String table = new String(readResource("/sprites.txt"));
    int start = 0;
    while (start < table.length()) {
      int end = table.indexOf('\n', start);
      if (end < 0) {
        end = table.length();
      }
      String line = table.substring(start, end);
      start = end + 1;
      if (line.indexOf('#') >= 0) {
        line = line.substring(0, line.indexOf('#'));
      }
      short[] row = new short[12];
      int column = 0;
      int pos = 0;
      line = line.trim() + " ";
      while (column < 12 && pos < line.length()) {
        int next = line.indexOf(' ', pos);
        if (next > pos) {
          row[column++] = Short.parseShort(line.substring(pos, next));
        }
        pos = next + 1;
      }
      if (column == 12) {
        rows.addElement(row);
      }
    }
    int count = rows.size();
    spriteData = new short[count * 12];
    int frames = 0;
    for (int s = 0; s < count; s++) {
      System.arraycopy(rows.elementAt(s), 0, spriteData, s * 12, 12);
      frames = Math.max(frames, spriteData[s * 12] + spriteData[s * 12 + 1] * (1 + spriteData[s * 12 + 2]));
    }
    frameOwner = new short[frames];
    for (int s = 0; s < count; s++) {
      for (int n = 0; n < spriteData[s * 12 + 1] * (1 + spriteData[s * 12 + 2]); n++) {
        frameOwner[spriteData[s * 12] + n] = (short) s;
      }
    }
    sprites = new Image[count];
  }

  /**
   * Loads every marked sheet that is not loaded yet, moving the loader's progress toward 100.
   */
  public static void loadMarkedSprites() {
    int todo = 0;
    for (int s = 0; s < sprites.length; s++) {
      if (spriteData[s * 12 + 11] != 0 && sprites[s] == null) {
        todo++;
      }
    }
    int start = GameState.loader.progress;
    int done = 0;
    for (int s = 0; s < sprites.length; s++) {
      if (spriteData[s * 12 + 11] != 0 && sprites[s] == null) {
        try {
          sprites[s] = Image.createImage("/img/" + s + ".png");
        } catch (Exception e) {}
        done++;
        GameState.loader.progress = start + (100 - start) * done / todo;
        Thread.yield();
      }
    }
  }

  public static void releaseUnusedSprites() {
    for (int s = 0; s < sprites.length; s++) {
      if (spriteData[s * 12 + 11] == 0) {
        sprites[s] = null;
      }
    }
    System.gc();
  }

  /**
   * The whole resource, or null when it is missing.
   */
  public static byte[] readResource(String name) {
    try {
      InputStream in = HG.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Draws one cell with its top-left corner at x, y inside the current clip. Below 16384 the
   * frame is a cell of the sheet, 16 to a row. From 16384 on it is a global frame number: its owner
   * gives the cell, and numbers past the owner's count are its cells mirrored. Missing sheets and
   * cells draw nothing.
   */
  public static void drawSprite(Graphics g, int x, int y, int sprite, int frame) {
    Image image = sprites[sprite];
    if (image == null) {
      return;
    }
    int transform = Sprite.TRANS_NONE;
    if (frame >= 16384) {
      frame -= 16384;
      if (frame >= frameOwner.length) {
        return;
      }
      int owner = frameOwner[frame];
      frame -= spriteData[owner * 12];
      if (frame >= spriteData[owner * 12 + 1]) {
        frame -= spriteData[owner * 12 + 1];
        transform = Sprite.TRANS_MIRROR;
      }
    }
    int w = spriteData[sprite * 12 + 4];
    int h = spriteData[sprite * 12 + 5];
    int sx = (frame & 15) * w;
    int sy = (frame >> 4) * h;
    if (frame < 0 || sx + w > image.getWidth() || sy + h > image.getHeight()) {
      return;
    }
    g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Clip

  public static void setClip(Graphics g, int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
    clipTop = y;
    clipBottom = y + h;
    if (g != null) {
      g.setClip(x, y, w, h);
    }
  }

  public static void resetClip(Graphics g) {
    g.setClip(clipX, clipY, clipW, clipH);
  }

  // Text

  /**
   * Takes the first two letters of the locale; texts_EN is used when there is none.
   */
  public static void setLocale(String locale) {
    language = locale != null && locale.length() >= 2 ? locale.substring(0, 2) : "EN";
  }

  /**
   * One text a line; a written \n in a line is a line break.
   */
  public static void loadTexts() {
    byte[] data = readResource("/texts_" + language + ".txt");
    if (data == null) {
      data = readResource("/texts_EN.txt");
    }
    String all;
    try {
      all = new String(data, "UTF-8");
    } catch (Exception e) {
      all = new String(data);
    }
    Vector lines = new Vector();
    int start = 0;
    while (start < all.length()) {
      int end = all.indexOf('\n', start);
      if (end < 0) {
        end = all.length();
      }
      StringBuffer line = new StringBuffer(all.substring(start, end));
      for (int i = line.length() - 2; i >= 0; i--) {
        if (line.charAt(i) == '\\' && line.charAt(i + 1) == 'n') {
          line.delete(i, i + 2).insert(i, '\n');
        }
      }
      lines.addElement(line.toString());
      start = end + 1;
    }
    String[] loaded = new String[lines.size()];
    lines.copyInto(loaded);
    texts = loaded;
  }

  public static String getText(int id) {
    return id >= 0 && id < texts.length ? texts[id] : "";
  }

  public static int fontHeight(int font) {
    return GameState.fonts[font].getHeight();
  }

  /**
   * Splits text from start on into lines no wider than width, at spaces or line breaks; a word
   * wider than a line is split between characters.
   */
  public static String[] wrapText(String text, Font font, int width, int start) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int pos = start;
    while (pos < text.length()) {
      int end = pos;
      while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
        end++;
      }
      String word = text.substring(pos, end);
      if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      if (line.length() > 0) {
        line.append(' ');
      }
      for (int i = 0; i < word.length(); i++) {
        if (line.length() > 0 && font.stringWidth(line.toString() + word.charAt(i)) > width) {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        line.append(word.charAt(i));
      }
      if (end < text.length() && text.charAt(end) == '\n') {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      pos = end + 1;
    }
    if (line.length() > 0 || lines.isEmpty()) {
      lines.addElement(line.toString());
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Font 0 to 2 are GameState.fonts, drawn plain, with a shadow (style bit 0) or an outline (style
   * bit 1) in color2. Font 99 draws the digits as cells 0 to 9 of the sprite given as style.
   * Anchor bits 0-1: left, centre, right of x; bits 4-5: top, middle, bottom of y.
   */
  public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int style, int color,
      int color2) {
    int w;
    int h;
    if (font == 99) {
      w = text.length() * spriteData[style * 12 + 4];
      h = spriteData[style * 12 + 5];
    } else {
      g.setFont(GameState.fonts[font]);
      w = GameState.fonts[font].stringWidth(text);
      h = GameState.fonts[font].getHeight();
    }
    x -= (anchor & 3) * w / 2;
    y -= (anchor & 48) / 16 * h / 2;
    if (font == 99) {
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
          drawSprite(g, x + i * spriteData[style * 12 + 4], y, style, text.charAt(i) - '0');
        }
      }
      return;
    }
    g.setColor(color2);
    if ((style & 2) != 0) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
      }
    } else if ((style & 1) != 0) {
      g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(color);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Random numbers

  /**
   * 0 to |n| - 1; 0 for n = 0.
   */
  public static int random(int n) {
    return n == 0 ? 0 : (rnd.nextInt() >>> 1) % Math.abs(n);
  }

  /**
   * from to to, both included; from when to is below it.
   */
  public static int randomRange(int from, int to) {
    return from + random(Math.max(0, to - from) + 1);
  }

  // Animations

  /**
   * [0] x, [1] y, [2] step, [3] first frame, [4] tag, [5] sprite, [6] frame argument for drawSprite.
   */
  public static int[] createAnimation(int x, int y, int sprite, int frame) {
    return new int[] {x, y, 0, frame, 0, sprite, 16384 + spriteData[sprite * 12] + frame};
  }

  public static void setAnimationTag(int[] anim, int tag) {
    anim[4] = tag;
    anim[2] = 0;
    updateFrame(anim);
  }

  /**
   * One step through the frames of the sprite, from the first one again after the last.
   */
  public static void updateAnimation(int[] anim) {
    int count = spriteData[anim[5] * 12 + 1];
    anim[2] = count > 0 ? (anim[2] + 1) % count : 0;
    updateFrame(anim);
  }

  public static void updateFrame(int[] anim) {
    int count = spriteData[anim[5] * 12 + 1];
    anim[6] = 16384 + spriteData[anim[5] * 12] + animMirror[anim[4]] * count + (anim[3] + anim[2]) % Math.max(count, 1);
  }

  // Sound

  /**
   * Bit 0 of the sound setting is the sound itself; 0 is off.
   */
  public static boolean isSoundOn(int channel) {
    return (GameState.soundSetting & channel) != 0;
  }

  /**
   * Ids up to 17 are music, which loops and replaces the music playing; higher ids are effects
   * played once.
   */
  public static void playSound(int id) {
    if (id <= 17) {
      stopPlayer(musicPlayer);
      musicPlayer = null;
      music = id;
    }
    if (!isSoundOn(1)) {
      return;
    }
    try {
      Player player = Manager.createPlayer(HG.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
      if (id <= 17) {
        player.setLoopCount(-1);
        musicPlayer = player;
      } else {
        stopPlayer(effectPlayer);
        effectPlayer = player;
      }
      player.start();
    } catch (Throwable e) {}
  }

  public static void stopPlayer(Player player) {
    try {
      player.close();
    } catch (Throwable e) {}
  }

  public static void stopSound() {
    pauseMusic();
    music = 0;
    stopPlayer(effectPlayer);
    effectPlayer = null;
  }

  public static void pauseMusic() {
    stopPlayer(musicPlayer);
    musicPlayer = null;
  }

  public static void resumeSound() {
    if (music > 0 && musicPlayer == null) {
      playSound(music);
    }
  }

  // Record store: one store a record id

  public static void openWriter() {
    byteOut = new ByteArrayOutputStream();
    dataOut = new DataOutputStream(byteOut);
  }

  public static void writeRecord(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("hg" + id, true);
    byte[] data = byteOut.toByteArray();
    if (store.getNumRecords() == 0) {
      store.addRecord(data, 0, data.length);
    } else {
      store.setRecord(1, data, 0, data.length);
    }
    store.closeRecordStore();
  }

  public static boolean hasRecord(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore("hg" + id, false);
      int records = store.getNumRecords();
      store.closeRecordStore();
      return records > 0;
    } catch (Exception e) {
      return false;
    }
  }

  public static void openReader(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("hg" + id, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    byteIn = new ByteArrayInputStream(data);
    dataIn = new DataInputStream(byteIn);
  }

  // Menus

  /**
   * The menu shown before is kept on menuStack; the new one starts at its first item.
   */
  public static void openMenu(int id) {
    if (menuActive && currentMenu != -1) {
      menuStack.addElement(new Integer(currentMenu));
    }
    currentMenu = id;
    menuActive = true;
    menuItem = 0;
    refreshMenu();
  }

  public static void refreshMenu() {
    menuFlags = currentMenu == -1 ? 0 : menus[currentMenu][0];
    leftSoftAction = -1;
    rightSoftAction = -1;
    selectAction = -1;
  }

  public static void menuUp() {
    int items = (menus[currentMenu].length - 1) / 2;
    menuItem = (menuItem + items - 1) % items;
  }

  public static void menuDown() {
    menuItem = (menuItem + 1) % ((menus[currentMenu].length - 1) / 2);
  }

  public static void menuSelect() {
    activateMenuItem(menus[currentMenu][2 + menuItem * 2], menuItem);
  }

  /**
   * Back to the menu below; the in-game menu closes, the main menu stays.
   */
  public static void menuBack() {
    if (!menuStack.isEmpty()) {
      currentMenu = ((Integer) menuStack.lastElement()).intValue();
      menuStack.removeElementAt(menuStack.size() - 1);
      menuItem = 0;
      refreshMenu();
    } else if (currentMenu == 13) {
      closeMenu();
    }
  }

  public static void closeMenu() {
    menuActive = false;
    currentMenu = -1;
    menuFlags = 0;
  }

  /**
   * 1 story, 2 arcade, 3 tutorial, 4 sound on or off, 5 exit, 6 continue, 7 quit to the title.
   */
  public static void activateMenuItem(int action, int item) {
    switch (action) {
      case 1:
        startMode(true, false, false);
        GameState.setState(128);
        break;
      case 2:
        startMode(false, true, false);
        GameState.mission = 1;
        GameState.setState(128);
        break;
      case 3:
        startMode(false, false, true);
        GameState.mission = 1;
        GameWorld.prepareRound((byte) 1);
        GameState.ammo[1] = 20;
        GameState.setState(17);
        break;
      case 4:
        GameState.soundSetting = (short) (GameState.soundSetting ^ 1);
        if (isSoundOn(1)) {
          playSound(1);
        } else {
          stopSound();
        }
        saveRequested = true;
        break;
      case 5:
        closeMenu();
        GameState.setState(3);
        break;
      case 6:
        closeMenu();
        break;
      case 7:
        closeMenu();
        GameWorld.resetGame();
        break;
      default:
        closeMenu();
        break;
    }
  }

  public static void startMode(boolean story, boolean arcade, boolean practice) {
    closeMenu();
    GameState.storyMode = story;
    GameState.arcadeMode = arcade;
    GameState.practiceMode = practice;
  }

  /**
   * The items centred on the screen in font 2, the chosen one on a highlight.
   */
  public static void drawMenu(Graphics g, int id) {
    short[] menu = menus[id];
    int items = (menu.length - 1) / 2;
    int lineHeight = fontHeight(2) + 4;
    int w = GameState.width * 3 / 4;
    int x = (GameState.width - w) / 2;
    int y = (GameState.height - items * lineHeight) / 2;
    setClip(g, 0, 0, GameState.width, GameState.height);
    g.setColor(0);
    g.fillRect(x, y - 4, w, items * lineHeight + 8);
    for (int i = 0; i < items; i++) {
      int text = menu[1 + i * 2];
      if (text == 166 && !isSoundOn(1)) {
        text = 167;
      }
      if (i == menuItem) {
        g.setColor(6916527);
        g.fillRect(x + 2, y + i * lineHeight, w - 4, lineHeight);
      }
      drawText(g, GameState.width / 2, y + i * lineHeight + 2, getText(text), 2, 1, 0, 16777215, 0);
    }
  }
}

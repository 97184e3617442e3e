/*
 * Runs the whole game on one full-screen canvas: run() paces each frame to 100/speedFactor ms,
 * reads input, advances the current state, repaints, and then queues itself again through
 * callSerially. Nearly all data lives in static fields, and the integer state chooses what
 * update(), drawState() and handleInput() do. setState() stores the new state and calls
 * enterState() at once, which lays out screens, resets round data or starts a Loader stage. Raw
 * key codes are folded into keyDown/keyUp slots, and updateActions() turns those slots into
 * per-action states that isActionPressed() reads. load(stage) marks the sprites a screen needs in
 * column 11 of their spriteData rows and then has HG load them and release the rest.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() can hand itself to Display.callSerially after each frame;
 * every frame therefore runs on the display's event thread, one after another, and never overlaps
 * a paint.
 */
public final class GameState extends Canvas
  implements Runnable
{
  /**
   * When state is 7 and no menu is showing, paint(), handleInput() and run() all pass control to
   * this object instead of the canvas's own switch statements.
   */
  public static Screen screen = null;
  public HG game;
  /**
   * When false, run() skips input and update but still repaints and reschedules, so the frame loop
   * keeps turning.
   */
  public boolean running = true;
  /**
   * Set by pause() and hideNotify(); cleared by resume(), load() and the back action. While it is
   * true, run() skips update() and draw() shows the pause overlay.
   */
  public static boolean paused = false;
  public Thread gameThread = null;
  /**
   * Set from getWidth()/getHeight() in the constructor and again in sizeChanged(); every layout
   * block in enterState() reads these values when its state is entered.
   */
  public static int width = 0;
  public static int height = 0;
  public static int[] colors;
  public static Font[] fonts;
  public static int[] fontIds;
  /**
   * Time of the last splash image change; 0 makes the splash state load the next image on its next
   * update without waiting 3 seconds.
   */
  public static long lastSplashTime = 0L;
  public static Image splashImage = null;
  /**
   * Number of the next splash image to load. It rises only after a successful load, so drawState()
   * uses splashIndex - 1 to pick the background colour of the image on screen.
   */
  public static int splashIndex = 0;
  /**
   * Non-null while a loading stage is in progress; drawState(9) reads its stage and progress, and
   * the pause overlay is drawn only when it is null.
   */
  public static Loader loader;
  public static int state = -1;
  // fields read by GameWorld and HudRenderer that no other GameState field holds
  /**
   * Extra height added to the menu header and footer panels, and the y offset and frame of the
   * map title sprite 212 in the header. Nothing sets them, so the panels keep their base height and
   * the title shows frame 0.
   */
  public static int menuPanelOffset;
  public static int mapTitleOffset;
  public static int mapTitleFrame;
  /**
   * Settings of save record 3 that no other field holds: the sound option (written as a short,
   * default 1) and the speed option (written as a byte, default 1). loadProgress() and
   * saveProgress() read and write them; HG.isSoundOn() reads the sound option.
   */
  public static short soundSetting;
  public static short speedSetting;
  /**
   * Text of the header caption box (hintBox) built by showCaption().
   */
  public static String captionText;
  /**
   * Round counters of the logic: cells given bonus and bomb content, active drop rows and the drop
   * budget left in the wave, the mission counter, queued replacement enemies, tutorial step
   * progress, and the total value of collected score drops.
   */
  public static short bonusCellCount;
  public static short bombCellCount;
  public static short dropCount;
  public static short dropsRemaining;
  public static short missionCounter;
  public static short pendingEnemies;
  public static short tutorialProgress;
  public static int collectedValue;
  /**
   * Values the logic reads but never sets: the camera lead margin in unscaled pixels, the score
   * unit of the combo tiers, the resting time of a drop in ticks (lowered each arcade wave), and
   * noDrag, which turns off rocket drag when non-zero.
   */
  public static short cameraLead = 40;
  public static short comboScoreUnit = 10;
  public static short dropLifetime = 100;
  public static short noDrag;
  /**
   * Practice drop: x of its target in skyline space, the y at which the fall ends, and the bar
   * height reached by the practice score.
   */
  public static int bonusTargetX;
  public static int bonusFallLimit;
  public static int bonusBarHeight;
  /**
   * Title animation of GameWorld.initSkyScene() and updateSkyScene(): clock, horizon, floater area,
   * ground and mother ship shake, mother ship and meteor.
   */
  public static int weatherClock;
  public static int horizonY;
  public static int floaterYOffset;
  public static int floaterMinX;
  public static int floaterMaxX;
  public static int floaterMinY;
  public static int floaterMaxY;
  public static int groundShake;
  public static int groundShakeX;
  public static int groundShakeY;
  public static int motherX;
  public static short motherY;
  public static int motherVx;
  public static int motherShake;
  public static int motherShakeX;
  public static int motherShakeY;
  public static short meteorX;
  public static short meteorY;
  public static short meteorVx;
  public static short meteorVy;
  public static short meteorTimer;
  public static int meteorFracX;
  public static int meteorFracY;

  // action code, repeat flag (15 = fires while held), then the key slots that trigger it
  public static final byte[][] actionBindings = {
  {15, 0, 0, 7}, {20, 0, 3, 13}, {25, 15, 1, 9}, {30, 15, 2, 11}, {35, 15, 4, 10}, {36, 15, 6}, {37, 15, 8}, {50, 0, 17}, {45, 0, 18}, {40, 0, 17}, {51, 15, 0, 7}, {52, 15, 3, 13}, {55, 0, 0, 7}, {56, 0, 3, 13}, {57, 0, 1, 9}, {58, 0, 2, 11}, {65, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5}, {99, 0, 18, 17, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 4, 15, 16}};

  /**
   * One actionStates entry per actionBindings row; findAction() maps an action code back to that row
   * index.
   */
  public static int actionCount = actionBindings.length;
  /**
   * Per-action result of updateActions(): 0 when idle, 5 on the update in which a bound key was
   * first pressed, 10 while a bound key stays held.
   */
  public static byte[] actionStates = new byte[actionCount];
  /**
   * 22 key slots. keyPressed() writes 20 (new press), updateActions() ages 20 to 30 (held) and
   * writes 10 (up) once the matching keyUp entry asks for a release.
   */
  public static byte[] keyDown = new byte[22];
  /**
   * A value of 10 (or 40) asks the next updateActions() call to put the key into the up state and
   * then reset this entry to 0.
   */
  public static byte[] keyUp = new byte[22];
  /**
   * When greater than 0, the first switch press changes the weapon at once instead of only opening
   * the preview.
   */
  public static short weaponSwitchMode = 0;
  /**
   * 0 or 1. Set by actions 25 and 30 and by the cover actions; firing uses it to choose the sign
   * of the throw power passed to spawnProjectile.
   */
  public static short facing = 0;
  /**
   * Facing held while the hero is in cover; the coverTimer branch of update() restores it when
   * cover ends.
   */
  public static short savedFacing;
  /**
   * heroBob, heroOffsetY and heroSway are reset to 0 at the start of every play-field draw and
   * rebuilt during that pass.
   */
  public static short heroBob = 0;
  public static short heroOffsetY = 0;
  public static short heroSway = 0;
  /**
   * Width, height and frame count of the current hero sprite, copied from columns 4, 5 and 1 of
   * its spriteData row when state 18 is entered.
   */
  public static short heroWidth;
  public static short heroHeight;
  public static short heroFrames;
  /**
   * The following y positions and heights form a vertical stack that state 18 computes from top to
   * bottom: header, sky, skyline, back layer, middle layer, road, then ground.
   */
  public static short screenTop;
  public static short headerHeight;
  public static short skyTop;
  public static short skyHeight;
  public static short skylineY;
  public static short skylineHeight;
  public static short skylineTileWidth;
  public static short skylineSpan;
  public static short backLayerY;
  public static short backLayerHeight;
  public static short backLayerTileWidth;
  public static short backLayerSpan;
  public static short midLayerY;
  public static short midLayerHeight;
  public static short midLayerTileWidth;
  public static short midLayerSpan;
  public static short roadY;
  public static short roadHeight;
  public static short roadTileWidth;
  public static short roadSpan;
  public static short groundY;
  public static short groundHeight;
  public static short bottomPadding;
  public static short footerY;
  public static short tileHeight;
  public static short tileWidth;
  /**
   * cameraX modulo tileWidth; shifts the ground tile row left so that it scrolls smoothly between
   * whole tiles.
   */
  public static short tileScroll;
  /**
   * worldLength * tileWidth. This is the period on which road objects wrap, and the divisor that
   * turns cameraX into each layer's parallax scroll.
   */
  public static short worldWidth;
  /**
   * Height at which ships cruise; at most 72 scaled pixels above groundY, and never closer than
   * 10 scaled pixels below the sky's top.
   */
  public static short shipCruiseY;
  public static short shipCruiseHeight;
  public static short grabDistance;
  public static short heroTop;
  public static short stealDistance;
  public static int beamTimer;
  public static int beamY;
  public static int beamOffsetX;
  public static int beamVx;
  public static int beamVy;
  public static int beamFracX;
  public static int beamFracY;
  public static int beamKills;
  public static boolean beamSplashed;
  public static boolean markerVisible;
  public static int markerX;
  public static int markerY;
  public static int markerMode;
  public static int markerDrainFrac;
  public static short hitFilter;
  public static int markerFrame;
  public static boolean tallScreen = false;
  /**
   * Every on-screen size is multiplied by scale and divided by scaleDivisor; with the defaults 2
   * and 2 the factor is 1, so 13 * 2 / 2 stays 13.
   */
  public static short scaleDivisor = 2;
  public static short scale = 2;
  public static int progressGoal = 1000;
  public static int progress;
  public static int bestScore;
  public static int score;
  public static int lastScore;
  public static int arcadeTime;
  public static int arcadeTimeMax;
  public static int waveStartScore;
  public static int bonusScore;
  public static int lapCount;
  public static int practiceTicks;
  public static int shakeAmount;
  /**
   * In story mode loadLevel() sets timeLeft to four times this value. During play timeLeft falls
   * by one per update and also serves as the frame clock for blinking, dust spacing and combo
   * slots.
   */
  public static short levelDuration = 600;
  public static short timeLeft = 600;
  public static short frameCounter = 0;
  /**
   * Counts down once per update until it reaches 1, where update() calls
   * GameWorld.updateGameState(); roundEndReason tells the HUD which warning to show (2 is set when the
   * hero has no ammo).
   */
  public static short roundEndCountdown = 0;
  public static short roundEndReason = 0;
  /**
   * Frames since the last weapon-switch input; wraps back to 0 after 110 * speedFactor frames.
   */
  public static int idleTicks = 0;
  public static short switchTimer = 0;
  public static short weaponLabelX = 0;
  public static short decorationCount = 50;
  /**
   * One row per background decoration: [0] is x in skyline space, [2] is the y it is drawn at, and
   * [4] is added to decorationSprite to pick the sprite.
   */
  public static short[][] decorations;
  public static short freshSpawnChance = 70;
  public static short weaponAmmoChance = 50;
  public static short[][] enemies;
  public static short[][] enemyTypes;
  public static short[][] waypoints;
  public static byte waypointCount = 3;
  /**
   * Ten splashes: [0] is world x and [1] is the sprite frame plus one.
   */
  public static short[][] splashes;
  /**
   * 100 effects: [0] is world x and [3] is the size, drawn as a glow's frame, with 0 meaning the
   * effect is not drawn on any layer.
   */
  public static short[][] effects;
  public static int[] highScores;
  public static int topScore;
  public static byte topScoreSlot;
  public static int heroHealth;
  public static int heroArmor;
  public static int heroEnergy;
  public static short arcadeTimeBonus;
  public static boolean arcadeTimeFull = false;
  public static short spawnInterval;
  public static short missionFlags;
  public static short missionGoal;
  public static short spawnTimer;
  public static short hitFlash = 0;
  public static int shipSpeedBase;
  public static int shipChargeStep;
  public static short enemyRespawnTimer;
  /**
   * Wind state: windTimer counts down to the next gust, windTarget is the level being approached,
   * and wind moves toward it by windMax / 20 per update.
   */
  public static short windGustiness = 10;
  public static short windTimer;
  public static short wind = 0;
  public static short windTarget = 100;
  public static short windMax = 150;
  public static short windMin = 50;
  public static short specialAmmoChance = 75;
  public static short shipRespawnMin = 25;
  public static short shipRespawnMax = 50;
  public static short cloudX = 0;
  public static short cloudY = 0;
  public static short cloudSpeed = 0;
  public static short world = 0;
  public static short seabedPropChance = 50;
  public static short enemySlots = 5;
  public static short enemySlotsBase = 10;
  public static short enemyRegen;
  public static short shipSlots = 5;
  public static short shipSlotsBase = 10;
  public static short enemyShield;
  public static short enemyRespawnDelay = 5;
  public static short enemyRespawnDelayBase = 7;
  public static short enemyBonus;
  public static short enemyKind;
  public static short missionEnemyHp = 20;
  public static short missionBonus = 200;
  public static short[][] ships;
  public static short dropScoreMax = 40;
  public static short dropScoreMin = 5;
  public static short bonusCellsMin = 25;
  public static short bonusCellsMax = 25;
  public static short newShipCharge = 1000;
  public static short shipChargeCap = 9000;
  public static short shipSpeedMin = 100;
  public static short shipSpeedMax = 300;
  public static short bombCellsMin = 2;
  public static short bombCellsMax = 4;
  public static short dropsMin = 100;
  public static short dropsMax = 100;
  public static short[][] rockets;
  public static short tileCount = 15;
  public static short worldLength = 70;
  /**
   * Index into ammo. As used below, 1 to 9 are fired weapons with a reload, 10 to 12 are thrown
   * cover items, and 16 and 17 stay held in state 19 until released.
   */
  public static byte weapon = 1;
  public static short[] ammo;
  public static short[][] weaponStats;
  /**
   * The last fired weapon from 1 to 9; the game returns to it after specials and cooldowns.
   */
  public static short lastWeapon = 1;
  public static short weaponBeforeCover = 0;
  /**
   * Non-zero while a charge is in progress; the switch and fire inputs call
   * GameWorld.releaseHeldRocket() or refuse to fire while it is set.
   */
  public static byte heldRocket = 0;
  public static byte weaponCursorOffset;
  public static byte switchSlot;
  public static short weaponSlotWidth;
  public static short weaponSlots;
  public static short switchPreview;
  /**
   * Signed throw strength; the sign follows facing or throwDirection, and the size is a sixth of
   * throwPowerMax, or a quarter of it for weapon 11.
   */
  public static short throwPower = 0;
  /**
   * reloadTimer, cooldownTimer and coverTimer each block firing, switching and cover while
   * non-zero, and update() reacts when each one runs out.
   */
  public static short reloadTimer = 0;
  public static short cooldownTimer = 0;
  public static short coverTimer = 0;
  public static short actionLock = 0;
  public static short inCover = 0;
  public static short throwDirection = 0;
  public static short cameraX = 0;
  public static byte reactionFrame = 0;
  public static byte reactionTimer = 0;
  /**
   * Rows 4 to 7 describe combo levels: [0] counts how often the level was reached, [1] is the hit
   * threshold per interval, and [2] is the score added.
   */
  public static short[][] comboTable;
  public static short comboInterval = 50;
  /**
   * Ring of 20 hit counts, one per comboInterval frames, indexed from timeLeft so that older
   * intervals sit at higher indices.
   */
  public static short[] comboHistory;
  public static short achievementFailType;
  public static String infoText;
  public static short infoTimer;
  public static String comboText;
  public static short comboTimer;
  public static byte[] skylineTiles;
  public static byte[] groundTiles;
  public static boolean lockMove;
  public static boolean freezeEnemies;
  public static boolean freezeShips;
  public static boolean hideCatchBar;
  public static boolean freezePickups;
  public static boolean lockSwitch;
  public static boolean lockCover;
  public static boolean lockFire;
  public static boolean hideHero;
  public static short freeAmmo;
  public static boolean hintLeft;
  public static boolean hintRight;
  public static boolean hintCoverLeft;
  public static boolean hintCoverRight;
  public static short tutorialStep;
  public static boolean holdingSpecial;
  /**
   * Tutorial flags set when the matching hinted action is performed; indices 1, 3, 4 and 6 are
   * written by the input code.
   */
  public static boolean[] hintsDone;
  public static short waveIndex;
  public static short waveBanner;
  public static short waveBreak;
  public static byte[] tileFlags;
  public static int dropX;
  public static int dropY;
  public static int dropSpeed;
  public static int dropSubY;
  public static String hintText;
  public static boolean hintVisible;
  /**
   * Hint slide position from 0 (hidden) to 100 (fully in); update() eases it toward whichever end
   * hintVisible selects.
   */
  public static int hintSlide;
  public static String[] hintLines;
  /**
   * Two rows of message ids. A difference between them at any index makes the play draw rebuild
   * the hint text box.
   */
  public static int[][] hintIds;
  public static int hintCount;
  /**
   * One row per map unit: [0] and [1] are unscaled map x and y, [2] is the resting frame, [3] is
   * the current frame, and [4] is the animation direction (1 rising, -1 falling, 0 still).
   */
  public static byte[][] units;
  /**
   * Per-unit option list read from index 0 onward; the map input copies the entry at optionIndex
   * into selectedOption.
   */
  public static byte[][] unitOptions;
  public static int optionCount;
  public static int selectedOption;
  public static int optionIndex;
  public static int unitCount;
  public static int selectedUnit;
  public static int cursorX;
  public static int cursorY;
  public static int mapScroll;
  public static int targetCursorX;
  public static int targetCursorY;
  public static int targetMapScroll;
  public static int mapX;
  public static int mapY;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapViewHeight;
  public static int mapBottom;
  public static int menuFooterHeight;
  public static int menuHeaderHeight;
  public static int mapMargin;
  /**
   * fade runs from 0 to 100; fadeDirection is 1 while fading in, -1 while fading out, and 0 when
   * still.
   */
  public static int fade;
  public static int fadeDirection;
  public static int chapter;
  public static int leftArrowTimer;
  public static int rightArrowTimer;
  public static int prevOptionTimer;
  public static int nextOptionTimer;
  public static int unlockedUnits;
  public static int unlockedWorlds;
  public static int unlockedStages;
  public static boolean storyMode;
  public static boolean arcadeMode;
  public static boolean freeSelect;
  public static boolean practiceMode;
  public static boolean bonusLevel;
  public static int menuTicks;
  public static int launchTicks;
  /**
   * shakeStrength scales the random offsets shakeX and shakeY applied to the map drawing; it
   * decays during a launch fade-out.
   */
  public static int shakeStrength;
  public static int shakeX;
  public static int shakeY;
  public static byte[] weaponFlags;
  public static Object[] footerBox;
  public static int footerBoxHeight;
  public static int footerBoxWidth;
  public static int footerBoxX;
  public static int footerBoxY;
  public static Object[] hintBox;
  public static int hintBoxHeight;
  public static int hintBoxWidth;
  public static int hintBoxX;
  public static int hintBoxY;
  public static int[] titleColors;
  public static int[] labelColors;
  public static int[] lockedColors;
  /**
   * Frames to wait before the hero selection can move again; the first step waits 6 frames and
   * held repeats wait 2.
   */
  public static int selectDelay;
  public static short selectRepeat;
  /**
   * When non-zero, entering state 17 clears the tutorial locks and the score; a value of 1 also
   * resets the tutorial and the wave banner.
   */
  public static byte mission = 1;
  public static int[] tipColors;
  public static int[] hintColors;
  public static int[] tipItemInfo;
  public static Object[] tipBox;
  public static int tipBoxHeight;
  public static int tipBoxWidth;
  public static String townText;
  /**
   * Driving model: speed is raised by acceleration, lowered by braking, friction and wind, and
   * capped at maxSpeed; driveDirection selects which way heroSubX moves.
   */
  public static short maxSpeed = 800;
  public static short acceleration = 25;
  public static short braking = 45;
  public static short windResistance = 0;
  public static short friction = 3;
  public static short driveDirection = 0;
  public static short ammoLimit = 100;
  public static short catchCount = 0;
  public static short catchGoal = 100;
  public static short heroX = 0;
  /**
   * Sub-pixel accumulator in hundredths of a pixel. Each time it passes plus or minus 100, heroX
   * moves one pixel and 100 is taken off.
   */
  public static short heroSubX = 0;
  public static short speed = 0;
  public static short hero = 0;
  public static short[][] dropSlots;
  public static short dropBudget = 20;
  public static short muzzleX = 6;
  public static short muzzleY = -5;
  public static short heroDrawX = 0;
  public static short heroDrawY = 0;
  public static short townTop;
  public static short townSkyHeight;
  public static short townSkylineY;
  public static short townBackLayerHeight;
  public static short townBackLayerY;
  public static short townMidLayerHeight;
  public static short townMidLayerY;
  public static short townRoadHeight;
  public static short townRoadY;
  public static short townGap;
  public static short townFloorY;
  public static short townFloorHeight;
  public static short townBottomY;
  public static short townBottomGap;
  public static short townEndY;
  public static int townHeaderTop;
  public static int townHeaderHeight;
  public static int townContentTop;
  public static int statsY;
  public static int statsX;
  public static int statsWidth;
  public static int statsRowHeight;
  public static int townSkylineTop;
  public static int townSkylineHeight;
  public static int townStreetBlock;
  public static int houseRowY;
  public static int houseRowHeight;
  public static int fenceY;
  public static int fenceHeight;
  public static int heroRowY;
  public static int heroRowGap;
  public static int townGroundY;
  public static int townGroundHeight;
  public static int townSpacing;
  public static int targetCameraX;
  public static int selectedHero;
  public static int[] heroSlotX;
  public static int[] heroLift;
  public static int[] heroBounce;
  public static int[] heroBouncePhase;
  public static int townWidth;
  public static int availableHeroes;
  public static int townScroll;
  public static byte cheatLevel = 0;
  public static boolean allHeroes;
  public static int[][] animations = (int[][]) null;
  /**
   * Bit 30 forces the pause overlay to be drawn; pause(), resume(), showNotify() and load() set
   * all bits at once.
   */
  public static int repaintFlags = 0;
  /**
   * Play-state input is read only when inputLayer is 0, or the inputMask bit for that layer is
   * clear, or a menu is open.
   */
  public static int inputMask = 0;
  public static int inputLayer = 0;
  public static byte loadedSet = 0;
  /**
   * Digits typed while paused, four bits per digit; pause() clears it each time.
   */
  public static long cheatCode = 0L;
  /**
   * Frames per 100 ms. run() waits 100 / speedFactor ms per frame, and most timers are multiplied
   * by this value so they keep the same real length.
   */
  public static byte speedFactor = 1;
  public static int animationTick;
  public static int throwPowerMax;
  public static int throwCharge;
  public static int musicTrack;
  public static short[][] statistics;
  public static short defaultHeroes = 0;
  public static int[][] achievements;
  public static int pendingOuts;
  /**
   * Numerator and denominator pairs indexed by speedFactor * 2. At speedFactor 1 each eased value
   * closes 1/2 of its remaining distance per frame; at speedFactor 2 it closes 3/10. Every ratio
   * is at most 1, so a step never passes its target.
   */
  public static byte[] easing = {1, 1, 1, 2, 3, 10, 21, 100, 16, 100, 13, 100};
  /**
   * Unscaled map x, y pairs for units 0, 1 and 2; state 128 copies them into units.
   */
  public static byte[] unitPositions = {9, 7, 28, 50, 31, 22, 71, 50, 60, 20, 78, 33};
  public static int extraSprite;
  public static int extraSpriteAlt;
  public static int shipSprite;
  public static int secondShipSprite;
  public static int thirdShipSprite;
  public static int fallingShipSprite;
  public static int decorationSprite;
  public static byte[][] weaponUnlocks;
  public static byte[] heroOffsets;
  public static short[][] circle;
  public static byte[] heroIds;
  public static byte[] heroTypes;
  public static byte[] heroRaise;
  public static byte[] heroStatValues;
  public static int[] skyColors;
  public static byte[] weaponOffsets;
  public static boolean newRound;
  public static int bonusIndex;
  public static int bonusTotal;
  public static int bonusStep;
  public static int introDelay;
  public static int bonusX;
  public static int bonusY;
  public static int bonusWidth;
  public static int bonusHeight;
  public static int bonusTimer;
  public static int bonusFrame;
  public static int bonusValue;
  public static int bonusTarget;
  public static int[] floaterFracX;
  public static int[] floaterFracY;
  public static int[] floaterX;
  public static int[] floaterY;
  public static int[] floaterVx;
  public static int[] floaterVy;
  public static int resultTop;
  public static int resultLeft;
  public static int resultRowHeight;
  public static int resultRows;
  public static int resultSelection;
  public static int resultScroll;
  public static int[] floaterShakeX;
  public static int[] floaterShakeY;
  public static int[] floaterShake;
  public static int floaterTotal;
  public static int medalTimer;
  public static int medalIndex;
  public static int medalDelay;
  public static int medalFade;
  public static int[] starX;
  public static int[] starY;
  public static int[] starFrame;
  public static int starCount;
  public static byte[][] levels;
  public static byte[][] levelScripts;
  /**
   * Start time of the previous frame; it begins at 0, so the first run() call measures a large
   * delta and does not sleep.
   */
  public long lastFrameTime = 0L;
  public static long frameDelta;

  static {
    short[] powers = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
    byte[] weaponRanges = {15, 13, 12, 20, 8, 7};
    byte[][] weaponFrames = {{1, 1, 2, 2, 3, 3, 2, 2, 3, 3, 4, 4, 5, 6, 6}, {1, 1, 2, 2, 3, 4, 3, 4, 3, 4, 5, 5, 6},
        {1, 1, 2, 2, 3, 3, 3, 3, 3, 4, 5, 6}, {0, 1, 2, 2, 1, 0, 3, 4, 4, 3, 0, 1, 2, 2, 1, 0, 3, 4, 4, 3},
        {1, 1, 2, 3, 3, 4, 5, 5}, {1, 1, 2, 3, 4, 5, 6}};
    // Seven rows of seven flags each; weaponUnlocks is assigned here and kept as a static table.
    weaponUnlocks = new byte[][]{{0, 0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 0, 1, 0, 1},
        {0, 0, 0, 0, 0, 1, 0}, {0, 0, 1, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0}};
    int[] colorIds = {230, 16665, 16664, 231, 16667, 16666, 232, 16669, 16668, 233, 16671, 16670, 234, 16673, 16672, 235,
        16675, 16674};
    int[] colorIdsAlt = {236, 16683, 16676, 237, 16697, 16690, 238, 16711, 16704, 239, 16723, 16718, 240, 16734, 16728, 241,
        16747, 16740};
    // x, y pairs. State 18 reads the pair at GameWorld.lookupHeroSlot(hero) for the hero's draw
    // offset, and the town draw reads the pair at the selection slot.
    heroOffsets = new byte[]{51, -31, 0, 0, 0, 0, 7, -88, 0, 0, 0, 0, 20, -61};
    // unit circle in steps of 1/64 turn, scaled by 1000
    circle = new short[][]{{0, -1000}, {98, -995}, {195, -980}, {290, -957}, {383, -923}, {471, -882}, {556, -831},
        {634, -773}, {707, -707}, {773, -634}, {831, -556}, {882, -471}, {923, -383}, {957, -290}, {980, -195},
        {995, -98}, {1000, 0}, {995, 98}, {980, 195}, {957, 290}, {923, 383}, {882, 471}, {831, 556},
        {773, 634}, {707, 707}, {634, 773}, {556, 831}, {471, 882}, {383, 923}, {290, 957}, {195, 980},
        {98, 995}, {0, 1000}, {-98, 995}, {-195, 980}, {-290, 957}, {-383, 923}, {-471, 882}, {-556, 831},
        {-634, 773}, {-707, 707}, {-773, 634}, {-831, 556}, {-882, 471}, {-923, 383}, {-957, 290}, {-980, 195},
        {-995, 98}, {-1000, 0}, {-995, -98}, {-980, -195}, {-957, -290}, {-923, -383}, {-882, -471},
        {-831, -556}, {-773, -634}, {-707, -707}, {-634, -773}, {-556, -831}, {-471, -882}, {-383, -923},
        {-290, -957}, {-195, -980}, {-98, -995}};
    byte[] weaponMuzzles = {9, -11, -2, -13, 15, 25, 16, -26, 37, -26, 1, 21, 9, -11, 2, -13, 12, 25, 16, -26, 35, -26, 26,
        21};
    // Maps selection slots to hero ids; the hero sprite for a slot is 144 + heroIds[slot].
    heroIds = new byte[]{0, 2, 3, 4, 6, 7, 8};
    heroTypes = new byte[]{0, 0, 1, 2, 3, 4, 4, 5, 6, 7, 7};
    byte[] shotOffsets = {13, -3, 18, 1, 12, -7, 43, 1, 14, -17, 0, -5};
    // Per-slot raise in half scaled pixels, added to the hero's y on the town screen.
    heroRaise = new byte[]{12, 12, 14, 18, 14, 6, 20};
    // Three stat values per selection slot, read as heroStatValues[selectedHero * 3 + row] for the
    // three stat bars.
    heroStatValues = new byte[]{40, 30, 20, 80, 25, 15, 75, 50, 25, 60, 60, 60, 65, 35, 100, 35, 100, 70, 20, 20, 20};
    skyColors = new int[]{5526656, 9645871, 3882861, 13154559, 13093887, 16377011};
    byte[] skyOrder = {2, 1, 3, 0, 2, 0};
    int[] groundColors = {16250876, 11234882, 11845599, 8236390, 16250876, 8236390};
    weaponOffsets = new byte[]{0, 0, -7, 4, -12, 7, -1, 0, 6, 4, 11, 7};
    bonusIndex = 0;
    bonusStep = 2;
    floaterTotal = 0;
    // levels and levelScripts stay null until loadLevelTable() fills them during load stage 1.
    levels = (byte[][]) null;
    levelScripts = (byte[][]) null;
  }

  /**
   * enterState() runs synchronously inside this call, so a state that chains to another (18 to 16,
   * 130 to 129) has already entered the final state by the time setState() returns.
   */
  public static final void setState(int newState) {
    state = newState;
    HG.canvas.enterState();
  }

  /**
   * One-time setup for the state just stored. Some cases lay out the screen, some reset round
   * data, and several start a Loader stage whose number matches a case in load().
   */
  public final void enterState() {
    switch (state) {
      case 2:
        // Drops the splash image so that memory can be reclaimed before the intro starts.
        splashImage = null;
        HG.startIntro();
        return;
      case 6:
        return;
      // Resets every per-round counter and object list before a round. Layout waits for state 18,
      // which runs once the stage 3 sprites are loaded.
      case 17:
        spawnTimer = 0;
        enemyRespawnTimer = 0;
        inCover = 0;
        windTimer = 0;
        catchCount = 0;
        heroX = 0;
        speed = 0;
        roundEndCountdown = 0;
        roundEndReason = 0;
        heldRocket = 0;
        hitFlash = 0;
        infoTimer = 0;
        comboTimer = 0;
        reactionTimer = 0;
        waveBreak = 0;
        markerVisible = false;
        markerX = 0;
        markerY = 0;
        holdingSpecial = false;
        GameWorld.allocEnemies();
        GameWorld.allocRockets();
        GameWorld.allocDrops();
        GameWorld.allocShips();
        GameWorld.resetShips();
        GameWorld.allocDecorations();
        GameWorld.initScoreTables();
        GameWorld.allocEffects();
        GameWorld.selectFirstWeapon();
        // loadHeroStats runs before timeLeft is reset, so anything it sets that depends on hero
        // is ready before the layout in state 18.
        GameWorld.loadHeroStats(hero);
        // A large start value; a story round keeps the four times levelDuration that loadLevel()
        // gave it in state 32.
        if (!storyMode) {
          timeLeft = 30000;
        }
        frameCounter = 0;
        // Arcade rounds start with their own progress goal and a bonus timer of 90.
        if (arcadeMode) {
          progress = 0;
          frameCounter = 0;
          progressGoal = 500;
          arcadeTime = 90;
          arcadeTimeMax = 90;
          waveStartScore = 0;
        }
        // Tutorial locks and hints are cleared for every mission except 0; freeAmmo is cleared
        // twice, with the same effect.
        if (mission != 0) {
          lockMove = false;
          freezeEnemies = false;
          freezeShips = false;
          hideCatchBar = false;
          freezePickups = false;
          lockSwitch = false;
          lockCover = false;
          lockFire = false;
          hideHero = false;
          freeAmmo = 0;
          tutorialStep = 0;
          hintLeft = false;
          hintRight = false;
          hintCoverLeft = false;
          hintCoverRight = false;
          freeAmmo = 0;
          actionLock = 0;
          score = 0;
          switchTimer = 0;
          if (mission == 1) {
            GameWorld.resetTutorial();
            waveIndex = 0;
            waveBanner = (short) (50 * speedFactor);
            catchCount = 0;
          }
        }
        // Ground tiles are rebuilt for the current tileCount, and tileFlags holds eight flags per
        // tile, all cleared.
        GameWorld.fillSkylineTiles(tileCount);
        tileFlags = new byte[tileCount * 8];
        for (int i = 0; i < tileCount * 8; i++) {
          tileFlags[i] = 0;
        }
        hintLines = new String[10];
        hintIds = new int[2][10];
        hintCount = 0;
        // Column 2 of the first five statistics rows is reset for the new round.
        for (int i = 0; i < 5; i++) {
          statistics[i][2] = 0;
        }
        // Makes the next entry to state 18 create enemies, decorations and splashes once; later entries
        // to state 18 within the round skip that block.
        newRound = true;
        new Loader(HG.canvas, 3, -1);
        return;
      // Computes the play-field layout for the loaded world and hero and then moves on to state
      // 16.
      case 18:
        {
          // Each sprite owns 12 shorts in spriteData; hero sprites start at index 144, and columns
          // 4, 5 and 1 give width, height and frame count.
          heroWidth = HG.spriteData[(144 + hero) * 12 + 4];
          heroHeight = HG.spriteData[(144 + hero) * 12 + 5];
          heroFrames = HG.spriteData[(144 + hero) * 12 + 1];
          // Muzzle offsets per hero id. Ids with no branch here, such as 1 and 5, keep whatever
          // muzzleX and muzzleY already hold.
          if (hero == 0) {
            muzzleX = 10;
            muzzleY = -17;
          }
          if (hero == 2) {
            muzzleX = 12;
            muzzleY = -13;
          }
          if (hero == 3) {
            muzzleX = 12;
            muzzleY = -6;
          }
          if (hero == 4) {
            muzzleX = 20;
            muzzleY = -11;
          }
          if (hero == 6) {
            muzzleX = 18;
            muzzleY = -9;
          }
          if (hero == 7) {
            muzzleX = 36;
            muzzleY = -17;
          }
          if (hero == 8) {
            muzzleX = 30;
            muzzleY = -1;
          }
          heroDrawX = (short) heroOffsets[GameWorld.lookupHeroSlot(hero) * 2];
          heroDrawY = (short) heroOffsets[GameWorld.lookupHeroSlot(hero) * 2 + 1];
          short screenHeight = (short) height;
          short freeHeight;
          // freeHeight is what remains after the header and the fixed layer heights read from
          // spriteData. For example, a height of 320 with 200 taken leaves 120; since that exceeds
          // 70 scaled pixels the screen counts as tall, and freeHeight becomes 120 - 10 + 1 = 111.
          if ((freeHeight = (short) (screenHeight - (13 * scale / scaleDivisor + HG.spriteData[(154 + world * 2) * 12 + 5] + HG.spriteData[749]
              + HG.spriteData[737] + HG.spriteData[725] + HG.spriteData[173]))) > scale * 70 / scaleDivisor) {
            tallScreen = true;
            freeHeight = (short) ((short) (freeHeight - 10 * scale / scaleDivisor) + 1);
          } else {
            tallScreen = false;
          }
          // The free height is split evenly between ground and sky, and any ground above 40 scaled
          // pixels is given to the sky. Continuing the example, 111 gives ground 55 and sky 56,
          // then ground 40 and sky 71.
          groundHeight = (short) (freeHeight / 2);
          skyHeight = (short) (freeHeight - groundHeight);
          if (groundHeight > 40 * scale / scaleDivisor) {
            short excess = (short) ((groundHeight - 40 * scale / scaleDivisor) / 1);
            groundHeight -= excess;
            skyHeight += excess;
          }
          screenTop = 0;
          headerHeight = (short) (13 * scale / scaleDivisor);
          skyTop = (short) (screenTop + headerHeight);
          skylineY = (short) (skyTop + skyHeight);
          // loadLayerSizes() must run first, because backLayerY and the rows below it use
          // skylineHeight, backLayerHeight, midLayerHeight and roadHeight.
          GameWorld.loadLayerSizes();
          backLayerY = (short) (skylineY + skylineHeight);
          midLayerY = (short) (backLayerY + backLayerHeight);
          roadY = (short) (midLayerY + midLayerHeight);
          // The marker sits three quarters of the way down the middle layer, raised by a sprite
          // height taken from spriteData.
          markerY = midLayerY + midLayerHeight * 3 / 4 - HG.spriteData[953];
          groundY = (short) (roadY + roadHeight);
          shipCruiseY = (short) (groundY - 72 * scale / scaleDivisor);
          if (shipCruiseY < skyTop + 10 * scale / scaleDivisor) {
            shipCruiseY = (short) (skyTop + 10 * scale / scaleDivisor);
          }
          shipCruiseHeight = (short) (groundY - shipCruiseY);
          grabDistance = (short) (shipCruiseHeight - HG.spriteData[shipSprite * 12 + 5] * 2 / 2);
          // heroTop and stealDistance are relative to shipCruiseY, which is subtracted at the end.
          heroTop = (short) (roadY + roadHeight / 2 - heroHeight + HG.spriteData[341] + muzzleY * scale / scaleDivisor - shipCruiseY);
          stealDistance = (short) (heroTop - HG.spriteData[shipSprite * 12 + 5] * 2 / 2);
          footerY = (short) (groundY + groundHeight);
          tileHeight = HG.spriteData[173];
          tileWidth = HG.spriteData[172];
          bottomPadding = 0;
          if (tallScreen) {
            bottomPadding += 10 * scale / scaleDivisor;
          }
          // Parallax spans. The back layer scrolls 70% like the skyline and 30% like the world;
          // the middle layer uses 40% and 60%. With skylineSpan 300 and worldWidth 1000, back is
          // (2100 + 3000) / 10 = 510 and middle is (1200 + 6000) / 10 = 720.
          skylineSpan = (short) (tileCount * skylineTileWidth);
          worldWidth = (short) (worldLength * tileWidth);
          backLayerSpan = (short) ((skylineSpan * 7 + worldWidth * 3) / 10);
          midLayerSpan = (short) ((skylineSpan * 4 + worldWidth * 6) / 10);
          roadSpan = worldWidth;
          hintBoxWidth = (short) (width - scale * 10 / scaleDivisor);
          hintBoxX = (short) (scale * 5 / scaleDivisor);
          // The hint box fills the screen from the middle layer down to a 5-pixel scaled margin,
          // less the tall-screen bottom padding.
          hintBoxHeight = (short) (height - scale * 5 / scaleDivisor - midLayerY - bottomPadding);
          hintBoxY = midLayerY;
          hintBox = null;
          hintBox = HudRenderer.createTextLayout(hintBoxWidth, hintBoxHeight, 0, 193, 0);
          HudRenderer.setScrollStep(hintBox, 0, 0);
          if (newRound) {
            GameWorld.startStage();
            GameWorld.initDecorations();
            GameWorld.allocSplashes();
            hintSlide = 0;
            hintVisible = false;
            throwPowerMax = 20 * speedFactor;
            throwCharge = 0;
            newRound = false;
          }
          GameWorld.scatterDrops();
          // Animation slots 3 to 11 and 17 are rebuilt on every layout, each with its own tag;
          // update() advances all non-null slots.
          animations[3] = HG.createAnimation(0, 0, 28, 0);
          animations[4] = HG.createAnimation(0, 0, 28, 0);
          animations[6] = HG.createAnimation(0, 0, 29, 0);
          animations[7] = HG.createAnimation(0, 0, 29, 0);
          animations[8] = HG.createAnimation(0, 0, 30, 0);
          animations[9] = HG.createAnimation(0, 0, 30, 0);
          animations[5] = HG.createAnimation(0, 0, 9, 0);
          animations[17] = HG.createAnimation(0, 0, 54, 0);
          HG.setAnimationTag(animations[4], 2);
          HG.setAnimationTag(animations[3], 1);
          HG.setAnimationTag(animations[5], 9);
          HG.setAnimationTag(animations[6], 3);
          HG.setAnimationTag(animations[7], 4);
          HG.setAnimationTag(animations[8], 5);
          HG.setAnimationTag(animations[9], 6);
          HG.setAnimationTag(animations[17], 10);
          animations[10] = HG.createAnimation(0, 0, 29, 0);
          animations[11] = HG.createAnimation(0, 0, 29, 0);
          HG.setAnimationTag(animations[10], 7);
          HG.setAnimationTag(animations[11], 8);
          tipBoxWidth = (short) (width - scale * 8 / scaleDivisor);
          tipBoxHeight = (short) (height - scale * 24 / scaleDivisor);
          tipBox = null;
          tipBox = HudRenderer.createTextLayout(tipBoxWidth, tipBoxHeight, 0, 193, 0);
          HudRenderer.setScrollStep(tipBox, 0, 0);
          // Normal levels play track 12 + world, and bonus levels play track 4; music starts only
          // when sound channel 1 is on.
          if (!bonusLevel) {
            musicTrack = 12 + world;
          } else {
            musicTrack = 4;
          }
          if (HG.isSoundOn(1)) {
            HG.playSound(musicTrack);
          }
          setState(16);
          return;
        }
      // Starts the story stage after hero selection: the tables GameWorld.checkLevelStart()
      // prepares for arcade, the stage's level record, and for each weapon w the starting ammo in
      // the low five bits of its flags weaponFlags[w - 1]; then the round, its progress bar empty.
      case 32:
        GameWorld.prepareRound(mission);
        progress = 0;
        for (int flag = 0; flag < 20; flag++) {
          ammo[flag + 1] = (short) (weaponFlags[flag] & 0x1f);
        }
        setState(17);
        return;
      // The career ends after a lost or the last stage: back to the title.
      case 48:
        GameWorld.resetGame();
        return;
      // Prepares hero selection. The number of selectable heroes comes from unlockedWorlds in
      // story mode, otherwise from defaultHeroes, and is raised to 7 by allHeroes. Then stage 6
      // sprites are loaded.
      case 96:
        selectRepeat = 0;
        GameWorld.loadHeroStats(hero);
        if (storyMode && !freeSelect) {
          availableHeroes = unlockedWorlds;
        } else {
          availableHeroes = defaultHeroes;
        }
        if (allHeroes) {
          availableHeroes = 7;
        }
        GameWorld.fillSkylineTiles(tileCount);
        fade = 0;
        fadeDirection = 1;
        new Loader(HG.canvas, 6, -1);
        return;
      // Lays out the town hero-selection screen after its sprites are loaded, from a stats block
      // at the top down to the ground.
      case 97:
        {
          GameWorld.loadLayerSizes();
          short screenHeight = (short) height;
          short freeHeight = (short) (screenHeight - (menuHeaderHeight + menuFooterHeight));
          townHeaderTop = 0;
          townHeaderHeight = menuHeaderHeight;
          townContentTop = townHeaderTop + townHeaderHeight;
          statsRowHeight = 4 * scale / scaleDivisor + HG.spriteData[1265];
          statsX = width / 10;
          statsWidth = width * 8 / 10;
          townSkylineHeight = skylineHeight;
          townGroundHeight = backLayerHeight + midLayerHeight + roadHeight;
          fenceHeight = HG.spriteData[1253];
          houseRowHeight = HG.spriteData[1313] - 6 * scale / scaleDivisor;
          heroRowGap = 0;
          townStreetBlock = fenceHeight + houseRowHeight + heroRowGap;
          // The height left after the header, footer, three stat rows, skyline, ground layers and
          // street block is split into two equal gaps: one above the skyline and one above the
          // house row.
          townSpacing = (short) (freeHeight - (statsRowHeight * 3 + 4 * scale / scaleDivisor + townSkylineHeight + townGroundHeight + townStreetBlock)) / 2;
          statsY = townContentTop + 6 * scale / scaleDivisor;
          townSkylineTop = statsY + statsRowHeight * 3 + townSpacing;
          houseRowY = townSkylineTop + townSkylineHeight + townSpacing;
          fenceY = houseRowY + houseRowHeight;
          // The hero row is placed so that a sprite of height spriteData[1313] ends exactly at the
          // bottom of the fence.
          heroRowY = fenceY + fenceHeight - (HG.spriteData[1313] - heroRowGap);
          townGroundY = heroRowY + HG.spriteData[1313];
          targetCameraX = 0;
          selectedHero = 0;
          cameraX = 0;
          heroSlotX = new int[7];
          heroLift = new int[7];
          heroBounce = new int[7];
          heroBouncePhase = new int[7];
          heroSlotX[0] = 6 * scale / scaleDivisor;
          heroLift[0] = townGroundHeight / 3;
          // Slot positions run left to right: each slot starts 6 scaled pixels after the previous
          // hero sprite's width. Only slots 0 to 3 are placed, which matches the four slots the
          // input code lets the player reach.
          for (int slot = 1; slot < 4; slot++) {
            heroSlotX[slot] = heroSlotX[slot - 1] + HG.spriteData[(144 + heroIds[slot - 1]) * 12 + 4] + 6 * scale / scaleDivisor;
          }
          // The town is as wide as the last slot plus a sprite width and a margin; the camera and
          // the house rows stop there.
          townWidth = heroSlotX[3] + HG.spriteData[1744] + 6 * scale / scaleDivisor;
          townTop = (short) (13 * scale / scaleDivisor);
          townSkylineY = (short) (townTop + townSkyHeight);
          townBackLayerHeight = HG.spriteData[749];
          townBackLayerY = (short) (townSkylineY + townBackLayerHeight);
          townMidLayerHeight = HG.spriteData[737];
          townMidLayerY = (short) (townBackLayerY + townMidLayerHeight);
          townRoadHeight = HG.spriteData[725];
          townRoadY = (short) (townMidLayerY + townRoadHeight);
          townGap = 0;
          townFloorY = (short) (townRoadY + townGap);
          townBottomY = (short) (townFloorY + townFloorHeight);
          townBottomGap = 0;
          townEndY = (short) (townBottomY + townBottomGap);
          hintBoxWidth = width - 4 * scale / scaleDivisor - 36 * scale / scaleDivisor;
          hintBoxHeight = HG.fontHeight(2) + 4 * scale / scaleDivisor;
          hintBoxX = 2 * scale / scaleDivisor;
          hintBoxY = 0;
          footerBoxWidth = width - 4 * scale / scaleDivisor - 2 * HG.spriteData[28];
          footerBoxHeight = HG.fontHeight(2) + 4 * scale / scaleDivisor;
          footerBoxX = 2 * scale / scaleDivisor + HG.spriteData[28];
          footerBoxY = height - 4 * scale / scaleDivisor - HG.fontHeight(2);
          footerBox = null;
          // Text box for the town banner; its scroll setting uses 4 / speedFactor, so at
          // speedFactor above 4 that value becomes 0.
          footerBox = HudRenderer.createTextLayout(footerBoxWidth, footerBoxHeight, 5, 0, 20);
          HudRenderer.setScrollStep(footerBox, 4 / speedFactor, 0);
          townText = HG.getText(2);
          HudRenderer.addTextItem(footerBox, townText, titleColors);
          GameWorld.showCaption(selectedHero);
          musicTrack = 3;
          HG.playSound(musicTrack);
          break;
        }
      // Builds the unit map. The first unlockedUnits units get resting frame 2 and option 7 (in
      // story mode option 2, which plays the unlocked stage), the others frame 0 and option 0; -1
      // ends each option list.
      case 128:
        {
          int found = 0;
          units = new byte[10][5];
          unitOptions = new byte[10][7];
          unitCount = 3;
          selectedUnit = 0;
          int unlocked = unlockedUnits;
          for (int unit = 0; unit < unitCount; unit++) {
            units[unit][0] = unitPositions[unit * 2];
            units[unit][1] = unitPositions[unit * 2 + 1];
            if (unlocked > unit) {
              units[unit][2] = 2;
              unitOptions[unit][0] = 7;
              if (storyMode) {
                unitOptions[unit][0] = 2;
              }
              unitOptions[unit][1] = -1;
              // found makes the cursor start on the first unlocked unit, not the last.
              if (found == 0) {
                selectedUnit = unit;
                found = 1;
              }
            } else {
              units[unit][2] = 0;
              unitOptions[unit][0] = 0;
              unitOptions[unit][1] = -1;
            }
          }
          // The cursor starts exactly on the selected unit, so no easing runs on the first frames.
          cursorX = units[selectedUnit][0] * scale / scaleDivisor;
          cursorY = units[selectedUnit][1] * scale / scaleDivisor;
          optionCount = GameWorld.countUnitOptions(selectedUnit);
          optionIndex = 0;
          selectedOption = unitOptions[selectedUnit][optionIndex];
          mapX = 0;
          mapY = 16 * scale / scaleDivisor;
          mapScroll = 0;
          targetMapScroll = 0;
          fade = 0;
          fadeDirection = 1;
          chapter = unlockedStages;
          leftArrowTimer = 0;
          rightArrowTimer = 0;
          launchTicks = 0;
          shakeStrength = 0;
          shakeX = 0;
          shakeY = 0;
          new Loader(HG.canvas, 9, -1);
          return;
        }
      case 129:
        musicTrack = 2;
        HG.playSound(musicTrack);
        return;
      // Lays out the map view. The map is centred horizontally, and vertically by whichever is
      // smaller, the view height or the map height, between the header and the footer.
      case 130:
        mapWidth = HG.spriteData[2464];
        mapHeight = HG.spriteData[2465];
        menuHeaderHeight = HG.fontHeight(2) + 4 * scale / scaleDivisor;
        menuFooterHeight = HG.fontHeight(2) + 4 * scale / scaleDivisor;
        mapY = menuHeaderHeight;
        mapBottom = height - menuFooterHeight;
        mapMargin = 4 * scale / scaleDivisor;
        // The view height also subtracts twice the margin, with the scale factor applied a second
        // time to it.
        mapViewHeight = mapBottom - mapY - mapMargin * 2 * scale / scaleDivisor;
        mapX = (width - mapWidth) / 2;
        if (mapViewHeight < mapHeight) {
          mapY = menuHeaderHeight + (height - menuFooterHeight - menuHeaderHeight - mapViewHeight) / 2;
        } else {
          mapY = menuHeaderHeight + (height - menuFooterHeight - menuHeaderHeight - mapHeight) / 2;
        }
        hintBoxWidth = width - 4 * scale / scaleDivisor - 36 * scale / scaleDivisor;
        hintBoxHeight = HG.fontHeight(2) + 4 * scale / scaleDivisor;
        hintBoxX = 2 * scale / scaleDivisor;
        hintBoxY = 0;
        footerBoxWidth = width - 4 * scale / scaleDivisor - 2 * HG.spriteData[28];
        footerBoxHeight = HG.fontHeight(2) + 4 * scale / scaleDivisor;
        footerBoxX = 2 * scale / scaleDivisor + HG.spriteData[28];
        footerBoxY = height - 4 * scale / scaleDivisor - HG.fontHeight(2);
        // Shows the text for the current option and then moves to state 129, which runs the map.
        GameWorld.showLabel(selectedUnit, selectedOption);
        menuTicks = 1000;
        setState(129);
        return;
      default:
        break;
    }
  }

  /**
   * Advances one frame of logic for the current state. Play states also drive timers, wind,
   * driving physics, dust, combos and the move to the fade state.
   */
  public final void update() {
    // Animations advance once every speedFactor updates, so they keep their real-time speed; they
    // are frozen in states 21 and 22.
    if (animations != null && state != 22 && state != 21) {
      animationTick++;
      if (animationTick == speedFactor) {
        animationTick = 0;
        int index = animations.length;
        while (--index >= 0) {
          if (animations[index] != null) {
            HG.updateAnimation(animations[index]);
          }
        }
      }
    }
    switch (state) {
      case 2:
        // A new splash image is loaded every 3000 ms, or at once when lastSplashTime is 0.
        if (System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0L) {
          break;
        }
        lastSplashTime = System.currentTimeMillis();
        try {
          // Image names are zero-padded to two digits below 10, so index 3 loads /s03.png and
          // index 12 loads /s12.png.
          if (splashIndex < 10) {
            splashImage = Image.createImage(new StringBuffer().append("/s0").append(splashIndex).append(".").append("png")
                .toString());
          } else {
            splashImage = Image.createImage(new StringBuffer().append("/s").append(splashIndex).append(".").append("png")
                .toString());
          }
          splashIndex++;
          return;
        } catch (Exception e) {
          splashImage = null;
          return;
        }
      case 3:
        HG.instance.destroyApp(false);
        break;
      case 16:
      case 19:
      case 20:
        // Eases hintSlide toward 100 or 0. At speedFactor 1, sliding in from 0 goes 50, 75, 87 and
        // so on; the step is at least 1, so it always arrives. Sliding out uses the same formula,
        // so from 100 it starts with steps of 1 and grows: 99, 98, 97, 96, 94.
        if (hintVisible) {
          int step;
          if ((step = (100 - hintSlide) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          hintSlide += step;
          if (hintSlide >= 100) {
            hintSlide = 100;
          }
        } else {
          int step;
          if ((step = (100 - hintSlide) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          hintSlide -= step;
          if (hintSlide <= 0) {
            hintSlide = 0;
          }
        }
        frameCounter++;
        if (arcadeMode) {
          GameWorld.advanceWave();
        }
        if (tutorialStep > 0) {
          GameWorld.updateTutorial();
        }
        // Practice mode adds 1000 whenever timeLeft drops below 100, so the clock never runs out
        // there.
        if (timeLeft > 0) {
          timeLeft--;
          idleTicks++;
          if (practiceMode && timeLeft < 100) {
            timeLeft += 1000;
          }
        }
        // During a wave break in story mode, the progress still missing is spread over the frames
        // left in the break. For example, if waveBreak drops to 9 with 90 missing, progress rises
        // by 10.
        if (waveBreak > 0) {
          waveBreak--;
          int missing;
          if (storyMode && roundEndReason < 4 && (missing = progressGoal - progress) > 0) {
            progress += missing / waveBreak;
          }
          if (practiceMode) {
            if (roundEndReason == 4 && timeLeft % speedFactor == 0) {
              practiceTicks++;
            }
            shakeAmount /= 2;
          }
        }
        // The countdown stops at 1; the check near the end of this case calls updateGameState()
        // while it holds that value, or while the clock stands at 0.
        if (roundEndCountdown > 1) {
          roundEndCountdown--;
        }
        if (idleTicks > 110 * speedFactor) {
          idleTicks = 0;
        }
        // When a reload ends, an empty weapon is swapped for a loaded one. If nothing is loaded at
        // all, a 120 * speedFactor frame panic countdown starts, shortened to timeLeft - 1 so it
        // ends before the clock does.
        if (reloadTimer > 0) {
          reloadTimer--;
          if (reloadTimer == 0) {
            if (ammo[weapon] <= 0) {
              weapon = GameWorld.firstLoadedWeapon();
            }
            if (GameWorld.hasOnlyCoverAmmo() && roundEndCountdown == 0 && !practiceMode) {
              roundEndCountdown = (short) (120 * speedFactor);
              roundEndReason = 2;
              if (roundEndCountdown >= timeLeft) {
                roundEndCountdown = (short) (timeLeft - 1);
              }
            }
          }
        }
        if (cooldownTimer > 0) {
          cooldownTimer--;
          // Three speed-factor steps before the end of a cooldown, an empty special gives way to
          // lastWeapon; one step before the end, lastWeapon is always restored and the ammo check
          // is repeated.
          if (cooldownTimer == 3 * speedFactor && ammo[weapon] <= 0) {
            weapon = (byte) lastWeapon;
          }
          if (cooldownTimer == 1 * speedFactor) {
            weapon = (byte) lastWeapon;
            if (GameWorld.hasOnlyCoverAmmo() && roundEndCountdown == 0 && !practiceMode) {
              roundEndCountdown = (short) (120 * speedFactor);
              roundEndReason = 2;
              if (roundEndCountdown >= timeLeft) {
                roundEndCountdown = (short) (timeLeft - 1);
              }
            }
          }
        }
        if (coverTimer > 0) {
          coverTimer--;
          // Cover ends when coverTimer reaches 0. The weapon used before cover returns, or the
          // next weapon if that one is empty, and facing is restored.
          if (inCover > 0 && coverTimer == 0) {
            inCover = 0;
            weapon = (byte) weaponBeforeCover;
            if (ammo[weapon] == 0) {
              weapon = GameWorld.nextWeapon(weapon);
            }
            facing = savedFacing;
          }
          // The out-of-ammo check runs on every frame that coverTimer is non-zero.
          if (GameWorld.hasOnlyCoverAmmo() && roundEndCountdown == 0 && !practiceMode) {
            roundEndCountdown = (short) (120 * speedFactor);
            roundEndReason = 2;
            if (roundEndCountdown >= timeLeft) {
              roundEndCountdown = (short) (timeLeft - 1);
            }
          }
        }
        if (infoTimer > 0) {
          infoTimer--;
          if (infoTimer <= 0) {
            // Message text is cleared only when its timer runs out; drawState() also tests the
            // timer before drawing.
            infoText = "";
          }
        }
        if (waveBanner > 0) {
          waveBanner--;
        }
        if (comboTimer > 0) {
          comboTimer--;
          if (comboTimer <= 0) {
            comboText = "";
          }
        }
        if (hitFlash > 0) {
          hitFlash--;
        }
        if (switchTimer > 0) {
          switchTimer--;
        }
        if (windTimer > 0) {
          windTimer--;
        } else {
          // New gust period: (250 - r * 25) * speedFactor frames, where r comes from randomRange
          // between windGustiness / 2 and windGustiness. For example, r = 4 at speedFactor 1 gives
          // 150 frames. The new target flips sign only when the wind is currently positive and a
          // random roll falls below windGustiness.
          windTimer = (short) ((250 - HG.randomRange(windGustiness / 2, windGustiness) * 25) * speedFactor);
          windTarget = (short) HG.randomRange(windMin, windMax);
          if (HG.random(10 / speedFactor) < windGustiness && wind > 0) {
            windTarget *= -1;
          }
        }
        // Wind moves toward its target by windMax / 20 per frame without passing it; with windMax
        // 150 the step is 7. resetDecorationSpeed() is called only while the wind is still changing.
        if (windTarget != wind) {
          if (wind < windTarget) {
            wind += windMax / 20;
            if (wind > windTarget) {
              wind = windTarget;
            }
          }
          if (wind > windTarget) {
            wind -= windMax / 20;
            if (wind < windTarget) {
              wind = windTarget;
            }
          }
          GameWorld.resetDecorationSpeed();
        }
        // Object updates run after the timers and before the physics; each freeze flag set by the
        // tutorial skips its group for this frame.
        GameWorld.updateSplashes();
        if (!freezeEnemies) {
          GameWorld.updateEnemies();
        }
        if (!freezeShips) {
          GameWorld.updateShips();
        }
        if (!freezePickups) {
          GameWorld.updateDrops();
        }
        GameWorld.updateRockets();
        GameWorld.moveDecorations();
        GameWorld.updateEffects();
        // strong wind pushes against or along the driving direction
        if (wind > 100) {
          // Only wind beyond plus or minus 100 matters. With wind 160 and windResistance 0: excess
          // 60, effective 60, scaled 60, push 12. Positive wind lowers speed by 12 in drive
          // direction 0 and raises it in direction 1; negative wind does the reverse.
          short excess = (short) (wind - 100);
          short effective = (short) (excess - windResistance);
          short scaled = (short) (effective * (100 - windResistance) / 100);
          short push = (short) (scaled / 5);
          if (push > 0 && driveDirection == 0) {
            speed -= push;
          } else if (push > 0 && driveDirection == 1) {
            speed += push;
          }
        } else if (wind < -100) {
          short excess = (short) (wind + 100);
          short effective = (short) (excess + windResistance);
          short scaled = (short) (effective * (100 - windResistance) / 100);
          short push = (short) (scaled / 5);
          if (push < 0 && driveDirection == 1) {
            speed += push;
          } else if (push < 0 && driveDirection == 0) {
            speed -= push;
          }
        }
        // The speed cap is applied before friction, so a capped speed ends the frame at maxSpeed -
        // friction; speed never ends below 0.
        if (speed >= maxSpeed) {
          speed = maxSpeed;
        }
        if (speed > 0) {
          speed -= friction;
        }
        if (speed < 0) {
          speed = 0;
        }
        if (markerVisible) {
          GameWorld.updateGoalBanner();
        }
        // Position in sub-pixels. At speed 250, scale factor 1 and speedFactor 1, heroSubX gains
        // 250, heroX moves 2 pixels, and 50 carries over.
        if (driveDirection == 1) {
          heroSubX += speed * scale / (scaleDivisor * speedFactor);
        } else {
          heroSubX -= (short) (speed * scale / (scaleDivisor * speedFactor));
        }
        while (heroSubX >= 100) {
          heroSubX -= 100;
          heroX++;
        }
        while (heroSubX <= -100) {
          heroSubX += 100;
          heroX--;
        }
        // Achievement slot 7 records the first drive direction once speed passes 100, then sets
        // 99999 if the hero later drives the other way; this runs only while [7][0] is 0.
        if (achievements[7][0] == 0) {
          if (achievements[7][1] == -1 && speed > 100) {
            achievements[7][1] = driveDirection;
          }
          if (achievements[7][1] == 1 && driveDirection == 0) {
            achievements[7][1] = 99999;
          }
          if (achievements[7][1] == 0 && driveDirection == 1) {
            achievements[7][1] = 99999;
          }
        }
        // Dust rate and size grow with speed. At speed 500 and speedFactor 1 a puff appears every
        // (1000 - 500) / 100 = 5 frames with size 1 to 5; the interval never goes below 3 and the
        // size never above 5.
        if (speed > 100) {
          short interval;
          if ((interval = (short) ((1000 - speed) / (100 * speedFactor))) < 3) {
            interval = 3;
          }
          short maxSize;
          if ((maxSize = (short) (speed / 100)) > 5) {
            maxSize = 5;
          }
          short size = (short) (HG.random(maxSize) + 1);
          if (timeLeft % interval == 0) {
            // Dust starts behind the hero and is thrown backward at half the speed: at heroX when
            // driving in direction 1, at the sprite's far edge otherwise.
            if (driveDirection == 1) {
              GameWorld.spawnEffect(heroX, (short) (-speed / 2), size);
            } else {
              GameWorld.spawnEffect((short) (heroX + heroWidth - HG.spriteData[760]), (short) (speed / 2), size);
            }
          }
        }
        GameWorld.updateCamera();
        // Whenever the counter reaches 0 or below, a random reaction 0 to 2 is shown.
        reactionTimer--;
        if (reactionTimer <= 0) {
          GameWorld.showReaction((short) HG.random(3));
        }
        // hits over the last few intervals form combos of rising level
        if (timeLeft % comboInterval == 0 && waveBreak == 0) {
          // timeLeft counts down, so each new interval uses a lower slot. Slot + 1 is the previous
          // interval, and slot - 1, the next one to be filled, is cleared. For example,
          // comboInterval 50 and timeLeft 1000 give slot 0 and clear slot 19.
          short slot = (short) (timeLeft / comboInterval % 20);
          comboHistory[(slot + 20 - 1) % 20] = 0;
          // A higher level needs longer and stronger runs. Level 4 needs two intervals at
          // threshold 4. Level 7 needs thresholds 7, 6, 5, 4 and 4 over the current and previous
          // four intervals. Later tests override earlier ones, so the highest level met wins.
          if (comboHistory[slot] >= comboTable[4][1]) {
            int level = 0;
            if (comboHistory[(slot + 1) % 20] >= comboTable[4][1]) {
              level = 4;
            }
            if (comboHistory[slot] >= comboTable[5][1] && comboHistory[(slot + 1) % 20] >= comboTable[4][1]
                && comboHistory[(slot + 2) % 20] >= comboTable[4][1]) {
              level = 5;
            }
            if (comboHistory[slot] >= comboTable[6][1] && comboHistory[(slot + 1) % 20] >= comboTable[5][1]
                && comboHistory[(slot + 2) % 20] >= comboTable[4][1] && comboHistory[(slot + 3) % 20] >= comboTable[4][1]) {
              level = 6;
            }
            if (comboHistory[slot] >= comboTable[7][1] && comboHistory[(slot + 1) % 20] >= comboTable[6][1]
                && comboHistory[(slot + 2) % 20] >= comboTable[5][1] && comboHistory[(slot + 3) % 20] >= comboTable[4][1]
                && comboHistory[(slot + 4) % 20] >= comboTable[4][1]) {
              level = 7;
            }
            // Each level reached counts once, adds its score, shows reaction 6 + level - 4, and
            // sets its own banner text for 20 frames.
            if (level >= 4) {
              comboTable[level][0]++;
              score += comboTable[level][2];
              GameWorld.showReaction((short) (6 + level - 4));
              if (level == 4) {
                comboText = HG.getText(20);
              }
              if (level == 5) {
                comboText = HG.getText(23);
              }
              if (level == 6) {
                comboText = HG.getText(22);
              }
              if (level == 7) {
                comboText = HG.getText(21);
                HG.playSound(24);
              }
              comboTimer = 20;
            }
          }
        }
        if (state == 19) {
          GameWorld.updateAiming();
        }
        if (roundEndCountdown == 1 || timeLeft == 0) {
          GameWorld.updateGameState();
        }
        // Any pending out interrupts play with the fade state 22; state 22 lowers pendingOuts and
        // returns here.
        if (pendingOuts > 0) {
          setState(22);
          return;
        }
        break;
      // State 17 lasts only until the next update, which moves straight to play state 16.
      case 17:
        setState(16);
        return;
      case 21:
        return;
      case 22:
        // Fade in to exactly 100, since no step ever passes its target. Once a fade-out reaches 0,
        // one pending out is used up and play resumes in state 16.
        if (fadeDirection == 1) {
          int step;
          if ((step = (100 - fade) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          fade += step;
          if (fade == 100) {
            fadeDirection = 0;
          }
        }
        if (fadeDirection == -1) {
          int step;
          if ((step = (100 - fade) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          fade -= step;
          if (fade <= 0) {
            pendingOuts--;
            setState(16);
            return;
          }
        }
        break;
      case 96:
        setState(97);
        return;
      // Runs the town hero selection: arrow highlights, the fade, slot lift and bounce animation,
      // and camera easing.
      case 97:
        {
          if (leftArrowTimer > 0) {
            leftArrowTimer--;
          }
          if (rightArrowTimer > 0) {
            rightArrowTimer--;
          }
          if (fadeDirection == 1) {
            int step;
            if ((step = (100 - fade) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
              step = 1;
            }
            fade += step;
            if (fade == 100) {
              fadeDirection = 0;
            }
          }
          if (fadeDirection == -1) {
            int step;
            if ((step = (100 - fade) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
              step = 1;
            }
            fade -= step;
            // When the fade-out finishes, the chosen slot becomes the hero. Story mode continues
            // to state 32. Arcade mode seeds ammo for weapons 11, 3 and 6 and starts a round
            // through state 17.
            if (fade <= 0) {
              fade = 0;
              fadeDirection = 0;
              hero = (short) heroIds[selectedHero];
              if (storyMode) {
                setState(32);
              }
              if (arcadeMode) {
                ammo[11] = 1;
                ammo[3] = 20;
                ammo[6] = 20;
                setState(17);
              }
            }
          }
          HG.random(2);
          HG.random(2);
          if (selectDelay > 0) {
            selectDelay--;
          }
          // The selected slot rises by 4 / speedFactor up to a third of the ground height, and the
          // others sink by 2 / speedFactor. With integer division these steps are 0 at speedFactor
          // above 4 and above 2.
          for (int slot = 0; slot < 4; slot++) {
            if (selectedHero == slot) {
              if (heroLift[slot] < townGroundHeight / 3) {
                heroLift[slot] += 4 / speedFactor;
              }
            } else if (heroLift[slot] > 0) {
              heroLift[slot] -= 2 / speedFactor;
            }
            // Bounce is a triangle wave over a phase of 0 to 200 that peaks at 100. For example,
            // phase 150 gives (200 - 150) / 25 = 2, and at scale factor 1 that is an offset of 1
            // pixel.
            heroBouncePhase[slot] += (HG.random(6) + 4) * (2 / speedFactor);
            if (heroBouncePhase[slot] < 100) {
              heroBounce[slot] = heroBouncePhase[slot] / 25 * scale / (scaleDivisor * 2);
            }
            if (heroBouncePhase[slot] >= 100) {
              heroBounce[slot] = (200 - heroBouncePhase[slot]) / 25 * scale / (scaleDivisor * 2);
              if (heroBouncePhase[slot] > 200) {
                heroBouncePhase[slot] -= 200;
              }
            }
          }
          if (fadeDirection == 0) {
            // When the camera is not fading it eases toward targetCameraX; the minimum step of 1
            // in either direction makes sure it arrives.
            if (targetCameraX < cameraX) {
              int step;
              if ((step = (targetCameraX - cameraX) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
                step = -1;
              }
              cameraX += step;
            }
            if (targetCameraX > cameraX) {
              int step;
              if ((step = (targetCameraX - cameraX) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
                step = 1;
              }
              cameraX += step;
              return;
            }
            break;
          }
          // During a fade the camera is placed to the right of its target by three town widths
          // scaled by the unfaded part. For example, fade 50 with townWidth 200 puts it 300 beyond
          // the target, so the row slides into view as the fade completes.
          cameraX = (short) ((100 - fade) * townWidth * 3 / 100 + targetCameraX);
          return;
        }
      // Runs the unit map: wraps the tick counter, shakes, steps the arrow and option highlights,
      // fades, animates units, and eases the cursor and the scroll.
      case 129:
        menuTicks--;
        if (menuTicks <= 0) {
          menuTicks = 10000;
        }
        shakeX = (HG.random(3) - 1) * shakeStrength * scale / scaleDivisor;
        shakeY = (HG.random(3) - 1) * shakeStrength * scale / scaleDivisor;
        if (leftArrowTimer > 0) {
          leftArrowTimer--;
        }
        if (rightArrowTimer > 0) {
          rightArrowTimer--;
        }
        if (prevOptionTimer > 0) {
          prevOptionTimer--;
        }
        if (nextOptionTimer > 0) {
          nextOptionTimer--;
        }
        if (fadeDirection == 1) {
          int step;
          if ((step = (100 - fade) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          fade += step;
          if (fade == 100) {
            fadeDirection = 0;
          }
        }
        // During the launch fade-out the shake weakens by 1 every speedFactor ticks.
        // GameWorld.checkLevelStart() is called once the fade reaches 0.
        if (fadeDirection == -1) {
          int step;
          if ((step = (100 - fade) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          fade -= step;
          launchTicks++;
          if (shakeStrength > 0 && launchTicks % speedFactor == 0) {
            shakeStrength--;
          }
          if (fade <= 0) {
            GameWorld.checkLevelStart();
          }
        }
        // Selected units climb to frame 3 and then settle on frame 2; deselected units fall back
        // to their resting frame [2]. Frames change once per speedFactor ticks.
        if (menuTicks % speedFactor == 0) {
          for (int unit = 0; unit < unitCount; unit++) {
            if (units[unit][4] > 0) {
              if (units[unit][3] < 3) {
                units[unit][3]++;
              } else {
                units[unit][4] = 0;
                units[unit][3]--;
              }
            } else if (units[unit][4] < 0) {
              if (units[unit][2] < units[unit][3]) {
                units[unit][3]--;
              } else {
                units[unit][4] = 0;
              }
            }
          }
        }
        targetCursorX = units[selectedUnit][0] * scale / scaleDivisor;
        targetCursorY = units[selectedUnit][1] * scale / scaleDivisor;
        if (targetCursorY < cursorY) {
          int step;
          if ((step = (targetCursorY - cursorY) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = -1;
          }
          cursorY += step;
        }
        if (targetCursorY > cursorY) {
          int step;
          if ((step = (targetCursorY - cursorY) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          cursorY += step;
        }
        if (targetCursorX < cursorX) {
          int step;
          if ((step = (targetCursorX - cursorX) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = -1;
          }
          cursorX += step;
        }
        if (targetCursorX > cursorX) {
          int step;
          if ((step = (targetCursorX - cursorX) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
            step = 1;
          }
          cursorX += step;
        }
        // When the map is taller than the view, the scroll eases to the bottom edge while the
        // cursor is in the lower half of the map, and back to 0 otherwise.
        if (mapHeight > mapViewHeight) {
          if (cursorY > mapHeight / 2) {
            targetMapScroll = mapViewHeight - mapHeight;
          } else {
            targetMapScroll = 0;
          }
          if (targetMapScroll < mapScroll) {
            int step;
            if ((step = (targetMapScroll - mapScroll) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
              step = -1;
            }
            mapScroll += step;
          }
          if (targetMapScroll > mapScroll) {
            int step;
            if ((step = (targetMapScroll - mapScroll) * easing[speedFactor * 2] / easing[speedFactor * 2 + 1]) == 0) {
              step = 1;
            }
            mapScroll += step;
            return;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * The current state is drawn under any open menu, unless menuFlags bit 1 is clear. When paused
   * with no loader running, a gray diagonal overlay and the pause texts are drawn on top.
   */
  public final void draw(Graphics graphics) {
    HG.setClip(graphics, 0, 0, width, height);
    if (paused && loader == null) {
      // The bit is set right before it is tested, so the overlay is redrawn on every paint while
      // paused, and the bit is cleared again at the end.
      repaintFlags |= 0x40000000;
      if ((repaintFlags & 0x40000000) != 0) {
        if (!HG.menuActive || HG.currentMenu == -1 || (HG.menuFlags & 2) != 0) {
          drawState(graphics, state);
        }
        if (HG.menuActive && HG.currentMenu != -1) {
          HG.drawMenu(graphics, HG.currentMenu);
        }
        HG.setClip(graphics, 0, 0, width, height);
        graphics.setColor(8421504);
        // Diagonal lines every 2 pixels grow lighter across the screen, from black toward mid
        // gray. For example, at width 240, x = 120 gives shade 64, which is colour 0x404040.
        for (int x = 0; x < width; x += 2) {
          int shade = x * 128 / width;
          graphics.setColor(shade << 16 | shade << 8 | shade);
          graphics.drawLine(x, 0, 0, x);
        }
        for (int y = width & 1; y < height; y += 2) {
          int shade = (height - y) * 128 / height;
          graphics.setColor(shade << 16 | shade << 8 | shade);
          graphics.drawLine(width, y, 0, width + y);
        }
        HG.drawText(graphics, width / 2, height / 2 - HG.fontHeight(1) / 2, HG.getText(104), 1, 1, 3, 16777215, 0);
        HG.drawText(graphics, width / 2, height / 2 + HG.fontHeight(1) / 2,
            new StringBuffer().append(HG.getText(118)).append(" ").append(HG.getText(41)).toString(), 1, 1, 3,
            16777215, 0);
        repaintFlags &= 0xbfffffff;
        return;
      }
    } else {
      if (!HG.menuActive || HG.currentMenu == -1 || (HG.menuFlags & 2) != 0) {
        drawState(graphics, state);
      }
      if (HG.menuActive && HG.currentMenu != -1) {
        HG.drawMenu(graphics, HG.currentMenu);
      }
    }
  }

  /**
   * Draws one frame of the given state; the play states share a layered back-to-front pass.
   */
  public final void drawState(Graphics graphics, int stateId) {
    switch (stateId) {
      case 2:
        try {
          // The background colour belongs to the image on screen, since splashIndex has already
          // been advanced. An index outside colors falls back to white.
          graphics.setColor(colors[20 + splashIndex - 1]);
        } catch (Exception e) {
          graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, width, height);
        if (splashImage != null) {
          graphics.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
          return;
        }
        break;
      case 5:
        graphics.setColor(8521746);
        graphics.fillRect(0, 0, width, height);
        HG.drawSprite(graphics, width >> 1, height >> 1, 0, 0);
        return;
      // Loading screen. Loader stage 1 shows a white page with the splash image, wrapped text and
      // a plain bar. Other stages show the text on a dark background and a sprite-built bar.
      case 9:
        if (loader != null) {
          int centerX = width >> 1;
          int y = height >> 1;
          switch (loader.stage) {
            case 1:
              {
                int lineHeight = fonts[2].getHeight();
                int imageHeight = 0;
                int imageHalf = 0;
                int gap = lineHeight;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(6916527);
                String[] lines = HG.wrapText(HG.getText(114), fonts[2], width - 4 * scale / scaleDivisor, 0);
                try {
                  if (splashImage == null) {
                    splashImage = Image.createImage("/s00.png");
                  }
                } catch (Exception e) {}
                if (splashImage != null) {
                  imageHeight = splashImage.getHeight();
                  imageHalf = splashImage.getHeight() / 2;
                }
                // Fits the image and text inside the screen's lower half plus half the image
                // height. If the content is too tall it shifts up; otherwise half the slack widens
                // the gap. For example, height 320 and an image of 100 give a limit of 210; a
                // total of 195 adds 7 to the gap.
                int limit = imageHalf + (height >> 1);
                int total;
                if ((total = imageHeight + (lineHeight * lines.length + gap * 2 + 8 + 4 + 3)) > limit) {
                  y -= total - limit;
                } else {
                  gap += (limit - total) / 2;
                }
                if (splashImage != null) {
                  graphics.drawImage(splashImage, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
                  y = y + splashImage.getHeight() / 2 + gap;
                }
                graphics.setColor(0);
                int line = 0;
                try {
                  for (; line < lines.length; line++) {
                    graphics.drawString(lines[line], centerX, y, Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight;
                  }
                } catch (Exception e) {}
                y += 3;
                break;
              }
            default:
              {
                int lineHeight = fonts[1].getHeight();
                graphics.setColor(655681);
                graphics.fillRect(0, 0, width, height);
                try {
                  HG.drawText(graphics, centerX, y - lineHeight, HG.getText(114), 1, 1, 1, colors[10], colors[6]);
                } catch (Exception e) {}
                y += 3;
                graphics.setColor(colors[10]);
                break;
              }
          }
          int percent = loader.progress;
          int loaderStage = loader.stage;
          if (percent > 100) {
            percent = 100;
          }
          // spriteData[52], [64] and [76] are column 4 of sprites 4, 5 and 6, the same column read
          // as the hero's width. The bar is drawn only when sprite 5 has a width.
          if (loaderStage != 1) {
            if (HG.spriteData[64] > 0) {
              HG.drawSprite(graphics, centerX - (width >> 1) / 2, y + 2, 4, 0);
              // remaining shrinks as percent grows. Whole pieces of width spriteData[76] are laid
              // down, and a clipped last piece fills the leftover before the sprite 5 marker is
              // placed at its end.
              int remaining = ((width >> 1) - HG.spriteData[52]) * (100 - percent) / 100;
              for (int piece = 0; piece < remaining / HG.spriteData[76]; piece++) {
                HG.drawSprite(graphics, centerX - (width >> 1) / 2 + HG.spriteData[52] + piece * HG.spriteData[76],
                    y + scale * 25 / (scaleDivisor * 2), 6, 0);
              }
              if (remaining < HG.spriteData[76]) {
                graphics.clipRect(centerX - (width >> 1) / 2 + HG.spriteData[52], 0, width, height);
              }
              HG.drawSprite(graphics, centerX - (width >> 1) / 2 + HG.spriteData[52] + remaining - HG.spriteData[76], y + scale * 25 / (scaleDivisor * 2),
                  6, 0);
              HG.resetClip(graphics);
              HG.drawSprite(graphics, centerX - (width >> 1) / 2 + HG.spriteData[52] + remaining - scale * 6 / scaleDivisor,
                  y + scale * 11 / (scaleDivisor * 2) - 1, 5, remaining % 2);
              return;
            }
            break;
          }
          // Stage 1 bar: an 8-pixel outline half the screen wide, with the fill at percent of its
          // inner width.
          graphics.drawRect(centerX - (width >> 1) / 2, y, width >> 1, 8);
          graphics.fillRect(centerX + 2 - (width >> 1) / 2, y + 2, ((width >> 1) - 3) * percent / 100, 5);
          return;
        }
        break;
      // Play field, drawn back to front: sky, decorations, skyline, back and middle layers with
      // their effects, marker, road, ground, enemies, tiles, foreground, rockets, splashes,
      // messages, HUD, hero, then the hint panel.
      case 16:
      case 19:
      case 20:
      case 21:
      case 22:
        {
          // Both values are cleared on every draw. hintVisible must be set again during this pass
          // for the hint block below to run, and update() slides the panel out once it is not.
          hintVisible = false;
          hintCount = 0;
          HudRenderer.drawBackground(graphics, 0, skyHeight + skyTop);
          heroBob = 0;
          heroOffsetY = 0;
          heroSway = 0;
          HudRenderer.updateHeroBob();
          // Hero 7 gets a small random vertical shake, held at a fixed offset while paused.
          if (hero == 7) {
            heroOffsetY = (short) (-4 * scale / scaleDivisor + HG.random(2));
            if (paused) {
              heroOffsetY = (short) (-4 * scale / scaleDivisor);
            }
          }
          // Decorations are drawn at offsets of -1, 0 and +1 skyline spans so that the band wraps.
          // Each is shifted by the skyline's parallax scroll and skipped when it lies fully off
          // screen.
          for (short wrap = -1; wrap <= 1; wrap++) {
            for (short deco = 0; deco < decorationCount; deco++) {
              int x;
              if ((x = decorations[deco][0] - cameraX * skylineSpan / worldWidth + wrap * skylineSpan) <= width
                  && x >= -HG.spriteData[(decorationSprite + decorations[deco][4]) * 12 + 4]) {
                HG.drawSprite(graphics, x, decorations[deco][2], decorationSprite + decorations[deco][4], 0);
              }
            }
          }
          int skylineScroll = cameraX * skylineSpan / worldWidth;
          HudRenderer.drawSkylineLayer(graphics, skylineY, skylineScroll, skylineTileWidth, tileCount);
          HudRenderer.drawBackLayer(graphics, cameraX * backLayerSpan / worldWidth, backLayerY, backLayerTileWidth);
          // timeLeft % 4 / 2 is 0 or 1, so the shine row moves one pixel every two frames.
          short backShineY = (short) ((short) (backLayerY - HG.spriteData[785]) + timeLeft % 4 / 2);
          for (short effect = 0; effect < 100; effect++) {
            if (effects[effect][3] != 0) {
              int x;
              // Light x is mapped from road space into back-layer space, less that layer's scroll,
              // and wrapped into the range of half a world width either side.
              if ((x = effects[effect][0] * backLayerSpan / roadSpan - cameraX * backLayerSpan / worldWidth) > worldWidth / 2) {
                x -= backLayerSpan;
              }
              if (x < -worldWidth / 2) {
                x += backLayerSpan;
              }
              HG.drawSprite(graphics, x, backShineY + backLayerHeight / 2, 65, (effects[effect][3] - 1) / 2);
            }
          }
          HudRenderer.drawMiddleLayer(graphics, cameraX * midLayerSpan / worldWidth, midLayerY, midLayerTileWidth);
          short midShineY = (short) ((short) (midLayerY - HG.spriteData[773]) + timeLeft % 4 / 2);
          for (short effect = 0; effect < 100; effect++) {
            if (effects[effect][3] != 0) {
              int x;
              if ((x = effects[effect][0] * midLayerSpan / roadSpan - cameraX * midLayerSpan / worldWidth) > worldWidth / 2) {
                x -= midLayerSpan;
              }
              if (x < -worldWidth / 2) {
                x += midLayerSpan;
              }
              HG.drawSprite(graphics, x, midShineY + midLayerHeight / 2, 64, (effects[effect][3] - 1) / 2);
            }
          }
          if (markerVisible) {
            // Marker mode 2 alternates frames 1 and 2, changing every speedFactor frames; other
            // modes use frame 0.
            int frame = 0;
            if (markerMode == 2) {
              frame = timeLeft % (2 * speedFactor) / speedFactor + 1;
            }
            HG.drawSprite(graphics, markerX, markerY, 79, frame);
          }
          if (!hideHero) {
            HudRenderer.drawPlayerSprite(graphics);
          }
          HudRenderer.drawRoadLayer(graphics, cameraX, roadY, roadTileWidth);
          short roadShineY = (short) ((short) (roadY - HG.spriteData[761]) + timeLeft % 4 / 2);
          for (short effect = 0; effect < 100; effect++) {
            if (effects[effect][3] != 0) {
              int x;
              // Effects wrap over worldWidth. The glow sprite drops one frame on the flicker
              // step and disappears when the size is not above it; a reflection sprite is drawn
              // below the road.
              if ((x = effects[effect][0] - cameraX) > worldWidth / 2) {
                x -= worldWidth;
              }
              if (x < -worldWidth / 2) {
                x += worldWidth;
              }
              if (effects[effect][3] > timeLeft % 4 / 2) {
                HG.drawSprite(graphics, x, roadShineY + roadHeight / 2, 63, effects[effect][3] - 1 - timeLeft % 4 / 2);
              }
              HG.drawSprite(graphics, x, roadShineY + roadHeight + 2, 66, (effects[effect][3] - 1) / 2);
            }
          }
          HG.resetClip(graphics);
          graphics.setColor(1655878);
          graphics.fillRect(0, groundY, width, groundHeight);
          HudRenderer.drawEnemies(graphics);
          HudRenderer.drawShips(graphics);
          short scroll;
          // The tile row starts at the whole tile under the camera. With tileWidth 16 and cameraX
          // 40, tileScroll is 8 and the first tile index is 2. One extra column covers the partly
          // shown tile, and the index wraps over worldLength.
          tileScroll = (short) ((scroll = cameraX) % tileWidth);
          for (short column = 0; column <= width / tileWidth + 1; column++) {
            short tile = (short) groundTiles[(scroll / tileWidth + column + worldLength) % worldLength];
            HG.drawSprite(graphics, column * HG.spriteData[172] - tileScroll, footerY, 14, 16392 + tile / 16 - 1);
          }
          HudRenderer.drawGroundDecor(graphics, cameraX);
          if (weapon == 17 && stateId == 19) {
            HudRenderer.drawAimLine(graphics);
          }
          HudRenderer.drawRockets(graphics);
          short postY = (short) (roadY + roadHeight / 2 - HG.spriteData[833]);
          for (short post = 0; post < 10; post++) {
            int x;
            if ((x = splashes[post][0] - cameraX) > worldWidth / 2) {
              x -= worldWidth;
            }
            if (x < -worldWidth / 2) {
              x += worldWidth;
            }
            HG.drawSprite(graphics, x, postY, 69, splashes[post][1] - 1);
          }
          // Each wave after the first flashes the whole screen white on even frames while its
          // banner is above 40 * speedFactor.
          if (waveBanner > 40 * speedFactor && waveBanner % 2 == 0 && waveIndex != 0) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, width, height);
          }
          if (infoTimer > 0 && !practiceMode) {
            // The info text sits below groundY and rises as infoTimer runs down.
            HG.drawText(graphics, width / 2, groundY + 2 + infoTimer, new StringBuffer().append("").append(infoText).toString(), 1, 1,
                3, 255 + infoTimer * 8 * 65792, 16711680 * (timeLeft % 2));
          }
          if (comboTimer > 0 && !practiceMode) {
            // Combo text alternates between two yellow tones each frame and rises as comboTimer
            // runs down.
            if (comboTimer % 2 == 0) {
              HG.drawText(graphics, width / 2, footerY + 2 + comboTimer, new StringBuffer().append("").append(comboText).toString(),
                  1, 33, 3, 16776960, 8421504 * (timeLeft % 2));
            } else {
              HG.drawText(graphics, width / 2, footerY + 2 + comboTimer, new StringBuffer().append("").append(comboText).toString(),
                  1, 33, 3, 14737408, 8421504 * (timeLeft % 2));
            }
          }
          if (stateId == 19) {
            HudRenderer.drawPowerMeter(graphics);
          }
          if (arcadeMode && waveBanner > 0) {
            // The id passed with each message changes whenever its text would change, for example
            // 500 + arcadeTimeBonus, so the hint box is rebuilt only then.
            GameWorld.appendMessage(new StringBuffer().append(HG.getText(16)).append(" ").append(waveIndex + 1).toString(), 100 + waveIndex);
            if (waveBreak > 0) {
              GameWorld.appendMessage(HG.getText(13), 200);
            } else if (waveIndex == 0) {
              GameWorld.appendMessage(HG.getText(14), 300);
            } else if (arcadeTimeFull) {
              GameWorld.appendMessage(HG.getText(11), 400);
            } else {
              GameWorld.appendMessage(new StringBuffer().append(HG.getText(11)).append(HG.getText(0)).append(arcadeTimeBonus).append(HG.getText(12))
                  .toString(), 500 + arcadeTimeBonus);
            }
          }
          // The running tutorial step's hint; the id changes with the step.
          if (tutorialStep > 0) {
            GameWorld.appendMessage(HG.getText(20 + tutorialStep), 1000 + tutorialStep);
          }
          // The countdown is shown in seconds: a frame lasts 100 / speedFactor ms, so there are 10
          // * speedFactor frames per second. At speedFactor 1 a countdown of 95 shows 9; it is
          // hidden below one second and for reason 3.
          if (roundEndCountdown > 0 && roundEndCountdown < 100 * speedFactor && waveBreak == 0) {
            if (roundEndReason == 3) {
              GameWorld.appendMessage(HG.getText(59), 700);
            }
            if (roundEndReason == 2) {
              GameWorld.appendMessage(HG.getText(58), 800);
            }
            if (roundEndCountdown > 10 * speedFactor && roundEndReason != 3) {
              GameWorld.appendMessage(new StringBuffer().append(HG.getText(57)).append(" ").append(roundEndCountdown / (10 * speedFactor)).toString(),
                  900 + roundEndCountdown / (10 * speedFactor));
            }
          }
          if (waveBreak != 0 && roundEndReason == 2 && stateId != 22 && timeLeft % (2 * speedFactor) < 1 * speedFactor) {
            HG.drawSprite(graphics, width / 2 - HG.spriteData[976] / 2, height / 2 - HG.spriteData[977] / 2, 81, 0);
          }
          if (practiceMode) {
            HudRenderer.drawTimerBars(graphics, score, true, true, true);
          } else if (mission != 0) {
            HudRenderer.drawTimerBars(graphics, score, true, true, true);
          }
          HudRenderer.drawBanner(graphics, !hideCatchBar);
          if (!hideHero) {
            HudRenderer.drawItemBar(graphics);
          }
          if (hintVisible) {
            // Any mismatch between the two id rows stops the scan, by setting hint to hintCount,
            // and rewraps the text into a new box sized to its lines.
            int changed = 0;
            for (short hint = 0; hint < hintCount; hint++) {
              if (hintIds[0][hint] != hintIds[1][hint]) {
                changed = 1;
                hint = (short) hintCount;
              }
            }
            if (changed != 0) {
              hintLines = HG.wrapText(hintText, fonts[2], width - 10 * scale / scaleDivisor, 0);
              hintBoxHeight = hintLines.length * HG.fontHeight(2) + 2;
              hintBox = null;
              hintBox = HudRenderer.createTextLayout(hintBoxWidth, hintBoxHeight, 0, 0, 0);
              HudRenderer.setScrollStep(hintBox, 0, 0);
              for (short line = 0; line < hintLines.length; line++) {
                HudRenderer.addTextItem(hintBox, hintLines[line], hintColors);
              }
            }
          }
          if (hintSlide > 1) {
            // The panel's centre slides from the top down to skylineY as hintSlide goes from 0 to
            // 100. With skylineY 120 and a slide of 50, the centre is at 60.
            hintBoxY = skylineY * hintSlide / 100 - hintBoxHeight / 2;
            HudRenderer.drawColorBox(graphics, 85, hintBoxX - 2 * scale / scaleDivisor, hintBoxY - 8 * scale / scaleDivisor - 1, hintBoxWidth + 4 * scale / scaleDivisor, hintBoxHeight + 16 * scale / scaleDivisor);
            if (hintBox != null) {
              HudRenderer.drawTextLayout(graphics, hintBox, hintBoxX, hintBoxY - 1, Graphics.TOP | Graphics.LEFT);
              return;
            }
          }
          break;
        }
      // Town screen: layers, house rows, fence, hero slots, stat bars sliding in, then header,
      // footer, overlay and commands.
      case 97:
        {
          HG.setClip(graphics, 0, 0, width, height);
          graphics.setColor(134, 187, 232);
          graphics.fillRect(0, 0, width, height);
          // Scrolling keeps the camera centred but never shows anything left of x = 0.
          townScroll = cameraX - width / 2;
          if (townScroll < 0) {
            townScroll = 0;
          }
          HudRenderer.drawBackground(graphics, 0, townSkylineTop);
          HudRenderer.drawSkylineLayer(graphics, townSkylineTop - 1, townScroll / 4, skylineTileWidth, tileCount);
          HudRenderer.drawBackLayer(graphics, 0, townGroundY, backLayerTileWidth);
          HudRenderer.drawMiddleLayer(graphics, 0, townGroundY + backLayerHeight, midLayerTileWidth);
          HudRenderer.drawRoadLayer(graphics, 0, townGroundY + backLayerHeight + midLayerHeight, roadTileWidth);
          graphics.setColor(72, 114, 142);
          graphics.fillRect(0, townGroundY + backLayerHeight + midLayerHeight + roadHeight - 2 * scale / scaleDivisor, width, height / 2);
          int houseOffset = 0;
          int houseX = 0 - townScroll;
          while (houseOffset < townWidth) {
            if (houseX > -HG.spriteData[1312] && houseX < width) {
              // Houses repeat every house width plus 4 scaled pixels; houseOffset * 17 % 3 varies
              // the frame from house to house without a random call.
              HG.drawSprite(graphics, houseX, houseRowY, 109, houseOffset * 17 % 3);
            }
            houseOffset += HG.spriteData[1312] + 4 * scale / scaleDivisor;
            houseX += HG.spriteData[1312] + 4 * scale / scaleDivisor;
          }
          int fenceOffset = 0;
          int fenceX = 0 - townScroll;
          while (fenceOffset < townWidth) {
            if (fenceX > -HG.spriteData[1252] && fenceX < width) {
              HG.drawSprite(graphics, fenceX, fenceY, 104, 0);
            }
            fenceOffset += HG.spriteData[1252];
            fenceX += HG.spriteData[1252];
          }
          // After the loop, fenceX is one piece past the town's end, where the fence's end frame
          // is drawn.
          HG.drawSprite(graphics, fenceX, fenceY, 104, 1);
          int backOffset = 6 * scale / scaleDivisor;
          int backX = backOffset - townScroll;
          while (backOffset < townWidth) {
            if (backX > -HG.spriteData[1312] && backX < width) {
              HG.drawSprite(graphics, backX, heroRowY, 109, backOffset * 29 % 3);
            }
            backOffset += HG.spriteData[1312] + 4 * scale / scaleDivisor;
            backX += HG.spriteData[1312] + 4 * scale / scaleDivisor;
          }
          for (int slot = 0; slot < 4; slot++) {
            int slotX;
            if ((slotX = heroSlotX[slot] - townScroll) > -HG.spriteData[(144 + heroIds[slot]) * 12 + 4] && slotX < width) {
              // Slots 0, 3 and 6 get an extra sprite (id + 1) behind the hero when unlocked.
              if ((slot == 0 || slot == 3 || slot == 6) && slot < availableHeroes) {
                HG.drawSprite(graphics, slotX + heroOffsets[slot * 2] * scale / (scaleDivisor * 2),
                    heroRowY + heroLift[slot] + heroOffsets[slot * 2 + 1] * scale / (scaleDivisor * 2) + 14 * scale / scaleDivisor
                    - HG.spriteData[(144 + heroIds[slot]) * 12 + 5] + heroRaise[slot] * scale / (scaleDivisor * 2) + heroBounce[slot],
                    144 + heroIds[slot] + 1, 0);
              }
              if (slot < availableHeroes) {
                // The clip keeps the hero sprite inside its own height above the lifted row.
                // Locked slots draw a placeholder sprite, 106, centred on the slot with half the
                // lift.
                HG.setClip(graphics, 0, heroRowY + 14 * scale / scaleDivisor - HG.spriteData[(144 + heroIds[slot]) * 12 + 5] + heroLift[slot], width,
                    HG.spriteData[(144 + heroIds[slot]) * 12 + 5]);
                HG.drawSprite(graphics, slotX,
                    heroRowY + 14 * scale / scaleDivisor - HG.spriteData[(144 + heroIds[slot]) * 12 + 5] + heroLift[slot]
                    + heroRaise[slot] * scale / (scaleDivisor * 2) + heroBounce[slot], 144 + heroIds[slot], 0);
              } else {
                HG.setClip(graphics, 0, heroRowY + 18 * scale / scaleDivisor - HG.spriteData[1277] + heroLift[slot] / 2, width, HG.spriteData[1277]);
                HG.drawSprite(graphics, slotX + HG.spriteData[(144 + heroIds[slot]) * 12 + 4] / 2 - HG.spriteData[1276] / 2,
                    heroRowY + 18 * scale / scaleDivisor - HG.spriteData[1277] + heroLift[slot] / 2 + 3 * scale / scaleDivisor + heroBounce[slot], 106, 0);
              }
              HG.setClip(graphics, 0, 0, width, height);
              HG.resetClip(graphics);
            }
          }
          for (int row = 0; row < 3; row++) {
            // Stat rows slide in from the left as fade rises, by width * (100 - fade) / 100. A
            // locked selection shows value 0 and no number.
            int barX = statsX + HG.spriteData[1264] - width * (100 - fade) / 100;
            int barY = statsY + row * statsRowHeight + 4 * scale / scaleDivisor;
            int barWidth = statsWidth;
            byte value = 0;
            if (selectedHero < availableHeroes) {
              value = heroStatValues[selectedHero * 3 + row];
            }
            HudRenderer.drawMeterBar(graphics, barX, barY, barWidth - HG.spriteData[1264], value);
            HG.drawSprite(graphics, barX - HG.spriteData[1264], statsY + row * statsRowHeight, 105, row);
            if (value > 0) {
              HG.drawText(graphics, barX - HG.spriteData[1264] + statsWidth / 2, statsY + row * statsRowHeight + 2 * scale / scaleDivisor,
                  new StringBuffer().append("").append(value).toString(), 99, 1, 76, 0, 0);
            }
          }
          HudRenderer.drawTopBar(graphics, fade, selectedHero, 7, 1, menuHeaderHeight);
          HudRenderer.drawBottomBar(graphics, fade, 0, -1, menuFooterHeight, false);
          HudRenderer.drawCornerIcon(graphics);
          HudRenderer.drawToggleIcon(graphics, 0);
          break;
        }
      // Unit map: two-tone background, a horizon strip, the shaken map and units, the cursor or
      // launch animation, then header and footer.
      case 129:
        {
          HG.setClip(graphics, 0, 0, width, height);
          HG.resetClip(graphics);
          graphics.setColor(50, 52, 85);
          graphics.fillRect(0, 0, width, height / 2);
          graphics.setColor(81, 127, 190);
          graphics.fillRect(0, height / 2, width, height / 2);
          for (int x = 0; x < width; x += HG.spriteData[2680]) {
            HG.drawSprite(graphics, x, (height - HG.spriteData[2681]) / 2, 223, 0);
          }
          HG.drawSprite(graphics, mapX + shakeX, mapY + mapScroll + shakeY, 205, 0);
          for (int unit = 0; unit < unitCount; unit++) {
            int unitX = units[unit][0] * scale / scaleDivisor;
            int unitY = units[unit][1] * scale / scaleDivisor;
            HG.drawSprite(graphics, mapX + unitX + shakeX, mapY + mapScroll + unitY + shakeY, 206 + unit, units[unit][3]);
          }
          int pointerX = cursorX;
          int pointerY = cursorY;
          // The cursor loops through 8 frames; during the launch fade-out it is replaced by a
          // 4-frame animation that then stops.
          if (fadeDirection != -1) {
            HG.drawSprite(graphics, mapX + pointerX + 2 * scale / scaleDivisor, mapY + mapScroll + pointerY + 2 * scale / scaleDivisor, 40,
                menuTicks % (8 * speedFactor) / speedFactor);
          } else if (launchTicks / speedFactor < 4) {
            HG.drawSprite(graphics, mapX + pointerX, mapY + mapScroll + pointerY, 67, launchTicks / speedFactor);
          }
          HudRenderer.drawTopBar(graphics, fade, selectedUnit, unitCount, 0, menuHeaderHeight);
          // The footer is told whether the unit has more than one option to cycle through.
          if (optionCount > 1) {
            HudRenderer.drawBottomBar(graphics, fade, selectedUnit, unlockedStages, menuFooterHeight, true);
          } else {
            HudRenderer.drawBottomBar(graphics, fade, selectedUnit, unlockedStages, menuFooterHeight, false);
          }
          HudRenderer.drawCornerIcon(graphics);
          HudRenderer.drawToggleIcon(graphics, 0);
          return;
        }
      default:
        break;
    }
  }

  /**
   * Only one key counts as pressed at a time. All keys are released and aged first, so a new press
   * replaces any held key; the new key is then given state 20 and its pending release is
   * cancelled.
   */
  public final void keyPressed(int keyCode) {
    releaseAllKeys();
    updateActions();
    int key = -1;
    // Codes 48 to 57 are the digit keys '0' to '9' and map to slots 5 to 14; 35 ('#') and 42 ('*')
    // map to 15 and 16; the negative codes map to slots 0 to 4, 17 and 18.
    switch (keyCode) {
      case -7:
        key = 17;
        break;
      case -6:
        key = 18;
        break;
      case -5:
        key = 4;
        break;
      case -4:
        key = 2;
        break;
      case -3:
        key = 1;
        break;
      case -2:
        key = 3;
        break;
      case -1:
        key = 0;
        break;
      case Canvas.KEY_POUND:
        key = 15;
        break;
      case Canvas.KEY_STAR:
        key = 16;
        break;
      case Canvas.KEY_NUM0:
        key = 5;
        break;
      case Canvas.KEY_NUM1:
        key = 6;
        break;
      case Canvas.KEY_NUM2:
        key = 7;
        break;
      case Canvas.KEY_NUM3:
        key = 8;
        break;
      case Canvas.KEY_NUM4:
        key = 9;
        break;
      case Canvas.KEY_NUM5:
        key = 10;
        break;
      case Canvas.KEY_NUM6:
        key = 11;
        break;
      case Canvas.KEY_NUM7:
        key = 12;
        break;
      case Canvas.KEY_NUM8:
        key = 13;
        break;
      case Canvas.KEY_NUM9:
        key = 14;
        break;
      default:
        break;
    }
    if (key >= 0) {
      keyDown[key] = 20;
      keyUp[key] = 0;
    }
  }

  public final void keyRepeated(int keyCode) {}

  /**
   * Marks the key's slot for release; keyDown changes only on the next updateActions() call.
   */
  public final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -7:
        keyUp[17] = 10;
        return;
      case -6:
        keyUp[18] = 10;
        break;
      case -5:
        keyUp[4] = 10;
        return;
      case -4:
        keyUp[2] = 10;
        return;
      case -3:
        keyUp[1] = 10;
        return;
      case -2:
        keyUp[3] = 10;
        return;
      case -1:
        keyUp[0] = 10;
        return;
      case Canvas.KEY_POUND:
        keyUp[15] = 10;
        return;
      case Canvas.KEY_STAR:
        keyUp[16] = 10;
        return;
      case Canvas.KEY_NUM0:
        keyUp[5] = 10;
        return;
      case Canvas.KEY_NUM1:
        keyUp[6] = 10;
        return;
      case Canvas.KEY_NUM2:
        keyUp[7] = 10;
        return;
      case Canvas.KEY_NUM3:
        keyUp[8] = 10;
        return;
      case Canvas.KEY_NUM4:
        keyUp[9] = 10;
        return;
      case Canvas.KEY_NUM5:
        keyUp[10] = 10;
        return;
      case Canvas.KEY_NUM6:
        keyUp[11] = 10;
        return;
      case Canvas.KEY_NUM7:
        keyUp[12] = 10;
        return;
      case Canvas.KEY_NUM8:
        keyUp[13] = 10;
        return;
      case Canvas.KEY_NUM9:
        keyUp[14] = 10;
        return;
      default:
        break;
    }
  }

  /**
   * Asks the next updateActions() call to put every key into the up state.
   */
  public static final void releaseAllKeys() {
    for (int key = 0; key < 22; key++) {
      keyUp[key] = 10;
    }
  }

  /**
   * For each actionBindings row, a newly pressed bound key gives 5, otherwise a held one gives 10,
   * otherwise 0. Keys are aged only afterward, so a press counts as 5 in exactly one call. For
   * example, a press on slot 4 makes action 35 read 5, then 10.
   */
  public static final void updateActions() {
    for (int action = 0; action < actionCount; action++) {
      byte[] entry = actionBindings[action];
      int index = findAction(entry[0]);
      int length = entry.length;
      int held = 0;
      int pressed = 0;
      for (int slot = 2; slot < length; slot++) {
        byte key = entry[slot];
        if (keyDown[key] == 20) {
          pressed = 1;
        } else if (keyDown[key] == 30) {
          held = 1;
        }
      }
      if (pressed != 0) {
        actionStates[index] = 5;
      } else if (held != 0) {
        actionStates[index] = 10;
      } else {
        actionStates[index] = 0;
      }
    }
    // New presses become held, and any key with a release pending becomes up with its request
    // cleared.
    for (int key = 0; key < 22; key++) {
      if (keyDown[key] == 20) {
        keyDown[key] = 30;
      }
      if (keyUp[key] == 10 || keyUp[key] == 40) {
        keyDown[key] = 10;
        keyUp[key] = 0;
      }
    }
  }

  /**
   * Searches from the end of actionBindings and returns -1 when the code has no row.
   */
  public static final int findAction(int code) {
    int found = -1;
    for (int action = actionCount - 1; action >= 0; action--) {
      if (code == actionBindings[action][0]) {
        found = action;
        break;
      }
    }
    return found;
  }

  /**
   * True on the update a bound key is first pressed; while the key is held, true only for rows
   * whose repeat flag is 15. Unknown codes give false.
   */
  public static final boolean isActionPressed(int code) {
    boolean active = false;
    int index;
    if ((index = findAction(code)) >= 0 && !(active = actionStates[index] == 5)) {
      byte[] entry = actionBindings[index];
      if (actionStates[index] == 10) {
        active = entry[1] == 15;
      }
    }
    return active;
  }

  public static final void clearActions() {
    int length = actionStates.length;
    for (int i = 0; i < length; i++) {
      actionStates[i] = 0;
    }
  }

  /**
   * levelNumber counts from 1. The byte record is scaled into game fields. For example, a wind
   * byte of 43 gives windMin 4 * 25 = 100, windMax 4 * 35 = 140 and gustiness 3.
   */
  public static final void loadLevel(byte levelNumber) {
    byte index = (byte) (levelNumber - 1);
    world = (short) levels[index][0];
    worldLength = (short) (levels[index][1] + 50);
    tileCount = (short) (worldLength / 5);
    levelDuration = (short) (levels[index][2] * 100);
    windMin = (short) (levels[index][3] / 10 * 25);
    windMax = (short) (levels[index][3] / 10 * 35);
    windTarget = (short) ((windMin + windMax) / 2);
    wind = windTarget;
    windGustiness = (short) (levels[index][3] % 10);
    progressGoal = (short) (levels[index][4] * 100);
    spawnInterval = (short) (levels[index][5] * 50);
    missionFlags = (short) levels[index][6];
    missionGoal = (short) levels[index][7];
    // When bits 4 to 6 of missionFlags equal 1, the spawn limit is ten times the stored value.
    if ((missionFlags & 0x70) == 16) {
      missionGoal *= 10;
    }
    shipSpeedBase = (short) (levels[index][8] * 10);
    shipChargeStep = (short) levels[index][9];
    enemySlots = enemySlotsBase = (short) levels[index][10];
    shipSlots = shipSlotsBase = (short) levels[index][11];
    seabedPropChance = (short) levels[index][12];
    dropScoreMin = (short) (levels[index][13] * 5);
    dropScoreMax = (short) (levels[index][14] * 5);
    enemyRespawnDelay = enemyRespawnDelayBase = (short) levels[index][15];
    missionEnemyHp = (short) levels[index][16];
    missionBonus = (short) (levels[index][17] * 10);
    bonusCellsMin = (short) levels[index][18];
    bonusCellsMax = (short) levels[index][19];
    bombCellsMax = (short) levels[index][22];
    newShipCharge = (short) (levels[index][23] * 100);
    shipChargeCap = (short) (levels[index][24] * 100);
    bombCellsMin = (short) levels[index][25];
    dropsMin = (short) (levels[index][26] * 10);
    dropsMax = (short) (levels[index][27] * 10);
    freshSpawnChance = (short) levels[index][28];
    weaponAmmoChance = (short) levels[index][29];
    shipRespawnMin = (short) (levels[index][30] * 10);
    // A stored value of 127 sets the delay to 30000 frames instead of 1270.
    if (levels[index][30] == 127) {
      shipRespawnMin = 30000;
    }
    shipRespawnMax = (short) (levels[index][31] * 10);
    if (levels[index][31] == 127) {
      shipRespawnMax = 30000;
    }
    specialAmmoChance = (short) levels[index][32];
    // cumulative spawn weights per enemy type
    short total = 0;
    // Column 11 of enemyTypes becomes a running total of the spawn weights, and types with weight
    // 0 get 0. For example, weights 5, 0 and 3 give totals 5, 0 and 8 for types 1 to 3.
    enemyTypes[0][11] = 0;
    enemyTypes[11][11] = 0;
    for (short type = 0; type < 11; type++) {
      total += levels[index][33 + type];
      if (levels[index][33 + type] != 0) {
        enemyTypes[type + 1][11] = total;
      } else {
        enemyTypes[type + 1][11] = 0;
      }
    }
    GameWorld.loadWeaponFlags(index);
    achievementFailType = (short) levels[index][64];
    hitFilter = (short) levels[index][66];
    // Duration is scaled by speedFactor only after every other field is set; story mode then gives
    // four times that many frames.
    levelDuration *= speedFactor;
    if (storyMode) {
      timeLeft = (short) (levelDuration * 4);
    }
  }

  /**
   * Reads the level table resource: a short count, then a short length and that many bytes for
   * each level, followed by the script records in the same layout. Any exception is swallowed,
   * which leaves levels and levelScripts null or partly filled.
   */
  public static final void loadLevelTable() {
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(HG.instance.getClass().getResourceAsStream("/leveltable"));
      short levelCount = stream.readShort();
      levels = new byte[levelCount][];
      for (int i = 0; i < levelCount; i++) {
        short size = stream.readShort();
        levels[i] = new byte[size];
        stream.readFully(levels[i]);
      }
      short scriptCount = stream.readShort();
      levelScripts = new byte[scriptCount][];
      for (int i = 0; i < scriptCount; i++) {
        short size = stream.readShort();
        levelScripts[i] = new byte[size];
        for (int j = 0; j < size; j++) {
          levelScripts[i][j] = stream.readByte();
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        // close() sits in its own try, so a stream that never opened does not break out of this
        // method.
        stream.close();
      } catch (Exception e) {}
    }
  }

  /**
   * The canvas switches to full-screen mode before reading its size, so width and height describe
   * the full display.
   */
  public GameState(HG midlet) {
    this.game = midlet;
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
  }

  /**
   * State 7 with no menu open is drawn by screen; everything else goes through draw().
   */
  public final void paint(Graphics graphics) {
    if (state == 7 && screen != null && (!HG.menuActive || HG.currentMenu == -1)) {
      screen.draw(graphics);
      return;
    }
    draw(graphics);
  }

  /**
   * Input is checked in priority order: delegated screen, paused cheat digits, pause, open menu,
   * back, then per-state controls. updateActions() always runs at the end.
   */
  public final void handleInput() {
    if (state == 7 && screen != null && (!HG.menuActive || HG.currentMenu == -1)) {
      screen.handleInput();
    } else if (paused) {
      int digit = -1;
      if (isActionPressed(90)) {
        resume();
      } else if (keyDown[16] == 20) {
        digit = 0;
      } else if (keyDown[6] == 20) {
        digit = 1;
      } else if (keyDown[7] == 20) {
        digit = 2;
      } else if (keyDown[8] == 20) {
        digit = 3;
      } else if (keyDown[9] == 20) {
        digit = 4;
      } else if (keyDown[10] == 20) {
        digit = 5;
      } else if (keyDown[11] == 20) {
        digit = 6;
      } else if (keyDown[12] == 20) {
        digit = 7;
      } else if (keyDown[13] == 20) {
        digit = 8;
      } else if (keyDown[14] == 20) {
        digit = 9;
      }
      // digits typed while paused are shifted into a cheat code
      if (digit > -1) {
        // Each digit fills four bits, so only the most recent digits decide the match. In the
        // range case, the last two digits give world 1 to 6 and stage 1 to 5 for story mode, and
        // mission = stage + (world - 1) * 5; world 2, stage 3 gives mission 8.
        int matched = 1;
        cheatCode <<= 4;
        cheatCode |= (long) digit;
        if (cheatCode == 626341941L) {
          unlockedUnits = 7;
          unlockedStages = 5;
          unlockedWorlds = 6;
          if (cheatLevel == 0) {
            cheatLevel = 1;
          }
        } else if (cheatCode >= 1148528913L && cheatCode <= 1148528997L) {
          long worldDigit = (cheatCode & 0xf0L) / 16L;
          long stageDigit = cheatCode & 0xfL;
          if (worldDigit >= 1L && worldDigit <= 6L && stageDigit >= 1L && stageDigit <= 5L && storyMode) {
            unlockedStages = (int) stageDigit;
            unlockedWorlds = (int) worldDigit;
            mission = (byte) (stageDigit + (worldDigit - 1L) * 5L);
            setState(128);
          }
        } else if (cheatCode == 4466216L) {
          allHeroes = true;
        } else if (cheatCode == 71771763L) {
          score += 1000;
        } else {
          matched = 0;
        }
      }
    } else if (isActionPressed(90)) {
      pause();
    } else if (HG.menuActive && HG.currentMenu != -1) {
      if (isActionPressed(56)) {
        HG.menuDown();
      }
      if (isActionPressed(55)) {
        HG.menuUp();
      }
      if (isActionPressed(80)) {
        if (HG.leftSoftAction >= 0) {
          HG.activateMenuItem(HG.leftSoftAction, 0);
        } else {
          HG.menuSelect();
        }
      }
      if (isActionPressed(65)) {
        if (HG.selectAction >= 0) {
          HG.activateMenuItem(HG.selectAction, 0);
        } else {
          HG.menuSelect();
        }
      }
      if (isActionPressed(85)) {
        if (HG.rightSoftAction >= 0) {
          HG.activateMenuItem(HG.rightSoftAction, 0);
        } else {
          HG.menuBack();
        }
      }
    } else if (isActionPressed(85) && state > 9) {
      paused = false;
      if (state == 71) {
        HG.stopSound();
        loadedSet = -1;
        HG.playSound(1);
        HG.menuStack.removeAllElements();
        HG.menuBack();
        HG.refreshMenu();
      } else if (state == 72) {
        setState(71);
      } else {
        paused = false;
        HG.menuStack.removeAllElements();
        HG.openMenu(13);
        HG.refreshMenu();
      }
    } else {
      // Action 99 in state 5 clears the actions and resets lastSplashTime.
      if (isActionPressed(99)) {
        switch (state) {
          case 5:
            clearActions();
            lastSplashTime = 0L;
            break;
          default:
            break;
        }
      }
      // Per-state controls run only when no input layer is active, the layer's mask bit is clear,
      // or a menu is open.
      if (inputLayer == 0 || (inputMask & 1 << inputLayer) == 0 || HG.menuActive && HG.currentMenu != -1) {
        switch (state) {
          case 16:
            // The first switch press opens a 30-frame preview. Each further press within that
            // window changes the weapon and moves switchSlot, and the preview list scrolls once
            // the depth reaches an edge. Switching is blocked by the lock and the three timers.
            if (isActionPressed(20) && !lockSwitch && reloadTimer == 0 && cooldownTimer == 0 && coverTimer == 0) {
              if (heldRocket != 0) {
                GameWorld.releaseHeldRocket();
              }
              if (switchTimer == 0) {
                switchPreview = (short) weapon;
                switchSlot = 0;
                switchTimer = 30;
                if (weaponSwitchMode > 0) {
                  weapon = GameWorld.prevWeapon(weapon);
                }
              } else {
                switchTimer = 25;
                weapon = GameWorld.prevWeapon(weapon);
                if (switchSlot > 0) {
                  switchSlot--;
                } else {
                  switchPreview = (short) GameWorld.prevWeapon((byte) switchPreview);
                }
              }
              idleTicks = 0;
            }
            if (isActionPressed(15) && !lockSwitch && reloadTimer == 0 && cooldownTimer == 0 && coverTimer == 0) {
              if (heldRocket != 0) {
                GameWorld.releaseHeldRocket();
              }
              if (switchTimer == 0) {
                switchPreview = (short) weapon;
                switchSlot = 0;
                switchTimer = 30;
                if (weaponSwitchMode > 0) {
                  weapon = GameWorld.nextWeapon(weapon);
                }
              } else {
                switchTimer = 25;
                weapon = GameWorld.nextWeapon(weapon);
                if (switchSlot < weaponSlots - 1) {
                  switchSlot++;
                } else {
                  switchPreview = (short) GameWorld.nextWeapon((byte) switchPreview);
                }
              }
              idleTicks = 0;
            }
            // Practice mode adds a direct boost of 200 / speedFactor on the move actions, in
            // addition to the normal acceleration handled below.
            if (isActionPressed(25) && practiceMode && waveBreak == 0) {
              speed += 200 / speedFactor;
              driveDirection = 0;
              if (speed > maxSpeed) {
                speed = maxSpeed;
              }
            }
            if (isActionPressed(30) && practiceMode && waveBreak == 0) {
              speed += 200 / speedFactor;
              driveDirection = 1;
              if (speed > maxSpeed) {
                speed = maxSpeed;
              }
            }
            // The practice drop starts just above the play field and near the screen centre in
            // skyline space; it is allowed only when dropY is 0.
            if (isActionPressed(35) && practiceMode && waveBreak == 0 && dropY == 0) {
              dropY = shipCruiseY - 4 * scale / scaleDivisor;
              dropSubY = 0;
              dropSpeed = 0;
              dropX = cameraX * skylineSpan / worldWidth + width / 2 + 8 * scale / scaleDivisor;
            }
            // Pressing toward the current drive direction accelerates; pressing the other way
            // brakes. Once speed reaches 0 the direction flips. For example, at speed 40 with
            // braking 45, the speed goes to 0 and the direction changes.
            if (isActionPressed(25) && !hideHero) {
              facing = 0;
              if (hintLeft) {
                hintsDone[4] = true;
              }
              if (driveDirection == 0 && !lockMove) {
                speed += acceleration;
                if (speed >= maxSpeed) {
                  speed = maxSpeed;
                }
              } else if (driveDirection == 1 && !lockMove) {
                speed -= braking;
                if (speed <= 0) {
                  driveDirection = 0;
                  speed = 0;
                }
              }
            }
            if (isActionPressed(30) && !hideHero) {
              facing = 1;
              if (hintRight) {
                hintsDone[6] = true;
              }
              if (driveDirection == 1 && !lockMove) {
                speed += acceleration;
                if (speed >= maxSpeed) {
                  speed = maxSpeed;
                }
              } else if (driveDirection == 0 && !lockMove) {
                speed -= braking;
                if (speed <= 0) {
                  driveDirection = 1;
                  speed = 0;
                }
              }
            }
            // Cover picks the first throwable with ammo in the order 12, 11, 10, with 10 as the
            // fallback. It starts a throw with a sixth of throwPowerMax (a quarter for weapon 11)
            // in the chosen direction and enters state 19. For example, with a maximum of 20, a
            // left throw starts at 20 / 6 * -1 = -3.
            if (isActionPressed(36) && !lockCover) {
              if (hintCoverLeft) {
                hintsDone[1] = true;
              }
              if (reloadTimer == 0 && cooldownTimer == 0 && coverTimer == 0) {
                savedFacing = facing;
                facing = 0;
                inCover = 1;
                weaponBeforeCover = (short) weapon;
                if (ammo[12] > 0) {
                  weapon = 12;
                } else if (ammo[11] > 0) {
                  weapon = 11;
                } else {
                  weapon = 10;
                }
                throwPower = 0;
                throwCharge = 0;
                throwDirection = -1;
                if (weapon != 11) {
                  throwPower = (short) (throwPowerMax / 6 * throwDirection);
                } else {
                  throwPower = (short) (throwPowerMax / 4 * throwDirection);
                }
                setState(19);
              }
            }
            if (isActionPressed(37) && !lockCover) {
              if (hintCoverRight) {
                hintsDone[3] = true;
              }
              if (reloadTimer == 0 && cooldownTimer == 0 && coverTimer == 0) {
                savedFacing = facing;
                facing = 1;
                inCover = 1;
                weaponBeforeCover = (short) weapon;
                if (ammo[12] > 0) {
                  weapon = 12;
                } else if (ammo[11] > 0) {
                  weapon = 11;
                } else {
                  weapon = 10;
                }
                throwPower = 0;
                throwDirection = 1;
                if (weapon != 11) {
                  throwPower = (short) (throwPowerMax / 6 * throwDirection);
                } else {
                  throwPower = (short) (throwPowerMax / 4 * throwDirection);
                }
                setState(19);
              }
            }
            // Firing with ammo enters state 19. Throwables get a starting power and weapon 17
            // starts aiming from the muzzle height. An empty weapon is swapped instead: fired
            // weapons for the next loaded one, specials for lastWeapon if it has ammo.
            if (isActionPressed(35) && !lockFire && heldRocket == 0 && reloadTimer == 0 && cooldownTimer == 0 && coverTimer == 0 && actionLock == 0) {
              throwPower = 0;
              if (ammo[weapon] > 0) {
                if (weapon >= 10 && weapon <= 12) {
                  if (facing == 1) {
                    throwDirection = 1;
                  } else {
                    throwDirection = -1;
                  }
                  if (weapon != 11) {
                    throwPower = (short) (throwPowerMax / 6 * throwDirection);
                  } else {
                    throwPower = (short) (throwPowerMax / 4 * throwDirection);
                  }
                }
                if (weapon == 17) {
                  beamTimer = 0;
                  beamY = roadY + (muzzleY + heroBob) * scale / scaleDivisor + roadHeight / 2 - heroHeight + HG.spriteData[557];
                  beamSplashed = false;
                }
                setState(19);
              } else {
                if (weapon >= 1 && weapon <= 9) {
                  weapon = GameWorld.firstLoadedWeapon();
                }
                if (weapon > 9) {
                  if (ammo[lastWeapon] > 0) {
                    weapon = (byte) lastWeapon;
                  } else {
                    weapon = GameWorld.firstLoadedWeapon();
                  }
                }
              }
            }
            // Action 80 cycles weapons like action 15, but its windows scale with speedFactor;
            // while charging, it only stops the charge.
            if (isActionPressed(80) && !lockSwitch) {
              idleTicks = 0;
              if (heldRocket == 0) {
                if (reloadTimer == 0 && cooldownTimer == 0) {
                  if (switchTimer == 0) {
                    switchPreview = (short) weapon;
                    switchSlot = 0;
                    switchTimer = (short) (30 * speedFactor);
                    if (weaponSwitchMode > 0) {
                      weapon = GameWorld.nextWeapon(weapon);
                    }
                    break;
                  }
                  switchTimer = (short) (30 * speedFactor - 5);
                  weapon = GameWorld.nextWeapon(weapon);
                  if (switchSlot < weaponSlots - 1) {
                    switchSlot++;
                    break;
                  }
                  switchPreview = (short) GameWorld.nextWeapon((byte) switchPreview);
                }
                break;
              }
              GameWorld.releaseHeldRocket();
            }
            break;
          // State 19 acts when fire and both cover actions are released. Held specials 16 and 17
          // stay in this state until one of those actions is pressed again.
          case 19:
            if (!holdingSpecial) {
              if (!isActionPressed(35) && !isActionPressed(36) && !isActionPressed(37)) {
                int offsetX = 5;
                int offsetY = 0;
                // Ammo is used for everything except throwables and the held specials. Fired
                // weapons also set the reload, become lastWeapon, and get the round back when
                // freeAmmo is on.
                if ((weapon < 10 || weapon > 12) && weapon != 16 && weapon != 17) {
                  ammo[weapon]--;
                }
                if (weapon >= 1 && weapon <= 9) {
                  lastWeapon = (short) weapon;
                  reloadTimer = (short) (4 * speedFactor);
                  if (freeAmmo > 0) {
                    ammo[weapon]++;
                  }
                  HG.playSound(21);
                }
                if (weapon >= 10 && weapon <= 12) {
                  int barrierSize = 0;
                  if (weapon == 10) {
                    coverTimer = (short) (4 * speedFactor);
                    barrierSize = 10;
                    HG.playSound(18);
                  }
                  if (weapon == 12) {
                    coverTimer = (short) (8 * speedFactor);
                    barrierSize = 30;
                    HG.playSound(20);
                  }
                  if (weapon == 11) {
                    coverTimer = (short) (6 * speedFactor);
                    barrierSize = 20;
                    HG.playSound(19);
                  }
                  // A barrier's x is the hero's muzzle plus a distance proportional to throwPower
                  // / throwPowerMax over half the screen, adjusted by half-widths of two sprites.
                  // Larger items give longer cover and wider barriers.
                  short barrierWidth = (short) (barrierSize * scale / scaleDivisor);
                  GameWorld.destroyNearShips(heroX + muzzleX * scale / scaleDivisor + (short) (width / 2 * throwPower / throwPowerMax) + HG.spriteData[364] / 2
                      - HG.spriteData[shipSprite * 12 + 4] / 2, barrierWidth);
                }
                if (weapon > 12) {
                  cooldownTimer = 6;
                }
                if (weapon == 18) {
                  offsetX = 6;
                }
                if (weapon == 15) {
                  offsetX = 6;
                  offsetY = 0;
                }
                if (weapon == 19) {
                  offsetX = 2;
                  offsetY = -2;
                }
                if (weapon == 14) {
                  offsetX = 6;
                  offsetY = 0;
                }
                if (weapon == 20) {
                  offsetX = -4;
                  offsetY = 8;
                }
                if (weapon == 13) {
                  offsetX = 4;
                  offsetY = -10;
                }
                // Fired weapons leave from the muzzle plus a per-weapon offset. The power sign is
                // flipped when facing is 0.
                if (weapon != 16 && weapon != 17 && weapon != 10 && weapon != 11 && weapon != 12) {
                  if (facing == 1) {
                    GameWorld.spawnProjectile(weapon, (byte) throwPower, (short) (heroX + (muzzleX + offsetX) * scale / scaleDivisor),
                        (short) (roadY + (muzzleY + offsetY) * scale / scaleDivisor + roadHeight / 2 - heroHeight));
                  }
                  if (facing == 0) {
                    GameWorld.spawnProjectile(weapon, (byte) -throwPower, (short) (heroX + (muzzleX + offsetX) * scale / scaleDivisor),
                        (short) (roadY + (muzzleY + offsetY) * scale / scaleDivisor + roadHeight / 2 - heroHeight));
                  }
                }
                if (weapon != 16 && weapon != 17) {
                  setState(16);
                } else {
                  holdingSpecial = true;
                  cooldownTimer = 0;
                }
              }
            } else if (isActionPressed(35) || isActionPressed(36) || isActionPressed(37)) {
              cooldownTimer = (short) (6 * speedFactor);
              ammo[weapon]--;
              weapon = (byte) lastWeapon;
              holdingSpecial = false;
              setState(16);
            }
            if (isActionPressed(80)) {}
            break;
          case 97:
            // Moving the selection retargets the camera to the slot's centre and reselects the
            // hero. The first step waits 6 frames and held repeats wait 2; the arrow highlight
            // lasts 3 * speedFactor frames.
            if (isActionPressed(25) && selectDelay == 0) {
              if (selectedHero > 0) {
                selectedHero--;
                targetCameraX = heroSlotX[selectedHero];
                int spriteIndex = heroIds[selectedHero];
                if (selectedHero >= 4) {
                  spriteIndex++;
                }
                targetCameraX += HG.spriteData[(144 + spriteIndex) * 12 + 4] / 2;
                GameWorld.showCaption(selectedHero);
              }
              if (selectRepeat == 0) {
                selectDelay = 6;
              } else {
                selectDelay = 2;
              }
              selectRepeat++;
              leftArrowTimer = 3 * speedFactor;
            }
            if (isActionPressed(30) && selectDelay == 0) {
              if (selectedHero < 3) {
                selectedHero++;
                targetCameraX = heroSlotX[selectedHero];
                int spriteIndex = heroIds[selectedHero];
                if (selectedHero >= 4) {
                  spriteIndex++;
                }
                targetCameraX += HG.spriteData[(144 + spriteIndex) * 12 + 4] / 2;
                GameWorld.showCaption(selectedHero);
              }
              if (selectRepeat == 0) {
                selectDelay = 6;
              } else {
                selectDelay = 2;
              }
              selectRepeat++;
              rightArrowTimer = 3 * speedFactor;
            }
            // Confirming an unlocked slot starts the fade-out handled in update(); a locked slot
            // instead snaps back to the last unlocked one.
            if (isActionPressed(65) || isActionPressed(80)) {
              if (selectedHero < availableHeroes) {
                fadeDirection = -1;
              } else {
                selectedHero = availableHeroes - 1;
                targetCameraX = heroSlotX[selectedHero];
                int spriteIndex = heroIds[selectedHero];
                if (selectedHero >= 4) {
                  spriteIndex++;
                }
                targetCameraX += HG.spriteData[(144 + spriteIndex) * 12 + 4] / 2;
                GameWorld.showCaption(selectedHero);
              }
            }
            // Releasing every listed action resets the repeat delay, so the next press waits 6
            // frames again.
            if (!isActionPressed(25) && !isActionPressed(30) && !isActionPressed(52) && !isActionPressed(51) && !isActionPressed(35) && !isActionPressed(80)) {
              selectDelay = 0;
              selectRepeat = 0;
            }
            break;
          case 129:
            if (fadeDirection == 0) {
              // Options cycle with wrap-around in both directions and show their text at once.
              if (isActionPressed(56) && optionCount > 1) {
                optionIndex++;
                if (optionIndex >= optionCount) {
                  optionIndex = 0;
                }
                selectedOption = unitOptions[selectedUnit][optionIndex];
                nextOptionTimer = 3 * speedFactor;
                GameWorld.showLabel(selectedUnit, selectedOption);
              }
              if (isActionPressed(55) && optionCount > 1) {
                optionIndex--;
                if (optionIndex < 0) {
                  optionIndex = optionCount - 1;
                }
                selectedOption = unitOptions[selectedUnit][optionIndex];
                prevOptionTimer = 3 * speedFactor;
                GameWorld.showLabel(selectedUnit, selectedOption);
              }
              // Changing units starts the old unit falling and the new one rising, and restarts at
              // its first option.
              if (isActionPressed(57) && selectedUnit > 0) {
                leftArrowTimer = 3 * speedFactor;
                units[selectedUnit][4] = -1;
                selectedUnit--;
                units[selectedUnit][4] = 1;
                optionCount = GameWorld.countUnitOptions(selectedUnit);
                optionIndex = 0;
                selectedOption = unitOptions[selectedUnit][optionIndex];
                GameWorld.showLabel(selectedUnit, selectedOption);
              }
              if (isActionPressed(58) && selectedUnit < unitCount - 1) {
                rightArrowTimer = 3 * speedFactor;
                units[selectedUnit][4] = -1;
                selectedUnit++;
                units[selectedUnit][4] = 1;
                optionCount = GameWorld.countUnitOptions(selectedUnit);
                optionIndex = 0;
                selectedOption = unitOptions[selectedUnit][optionIndex];
                GameWorld.showLabel(selectedUnit, selectedOption);
              }
              // Launch needs the select or confirm action, and an option other than 0, 3 or 9. It
              // starts the fade-out with a shake of 5.
              if (!isActionPressed(65) && !isActionPressed(80) || selectedOption == 0 || selectedOption == 3 || selectedOption == 9) {
                break;
              }
              fadeDirection = -1;
              shakeStrength = 5;
              launchTicks = 0;
            }
            break;
          default:
            break;
        }
      }
    }
    // Ages this frame's presses, so each one is seen as just pressed in exactly one handleInput()
    // call.
    updateActions();
  }

  /**
   * The system hides the canvas, for example when another screen takes over the display, and the
   * game pauses.
   */
  public final void hideNotify() {
    pause();
  }

  public final void showNotify() {
    repaintFlags = Integer.MAX_VALUE;
  }

  /**
   * Keys and actions are released and cleared, so the press that resumed the game does not also
   * act in the next frame.
   */
  public final void resume() {
    paused = false;
    HG.resumeSound();
    repaintFlags = Integer.MAX_VALUE;
    releaseAllKeys();
    clearActions();
    updateActions();
  }

  /**
   * Clears the cheat digits on every pause. State 7 is never paused. Outside menus and states up
   * to 9 the sound is left as it is; otherwise music pauses if channel 1 or 3 is on and stops if
   * not.
   */
  public final void pause() {
    repaintFlags = Integer.MAX_VALUE;
    paused = true;
    cheatCode = 0L;
    if (state == 7) {
      paused = false;
      return;
    }
    if (state > 9 || HG.menuActive && HG.currentMenu != -1) {
      if (HG.isSoundOn(1) || HG.isSoundOn(3)) {
        HG.pauseMusic();
        return;
      }
      HG.stopSound();
    }
  }

  /**
   * Sleeps the rest of the frame period. At speedFactor 2 the period is 50 ms, so 20 ms already
   * spent means a 30 ms sleep. Logic runs only when not paused, and while a menu is open only if
   * menuFlags bit 0 is set.
   */
  public final void run() {
    frameDelta = System.currentTimeMillis() - lastFrameTime;
    if (frameDelta < 100 / speedFactor) {
      try {
        Thread.sleep(100 / speedFactor - frameDelta);
      } catch (Exception e) {}
    }
    lastFrameTime = System.currentTimeMillis();
    if (running) {
      handleInput();
      if ((!HG.menuActive || HG.currentMenu == -1 || (HG.menuFlags & 1) != 0) && !paused) {
        if (state == 7 && screen != null && (!HG.menuActive || HG.currentMenu == -1)) {
          screen.update();
        } else {
          update();
        }
      }
      if (HG.saveRequested) {
        HG.saveGame();
      }
    }
    repaint();
    // Display.callSerially runs this object again after pending repaints are serviced, so each
    // frame is drawn before the next one starts.
    Display.getDisplay(game).callSerially(this);
  }

  /**
   * Only the size is stored; layouts pick it up the next time their state is entered.
   */
  public final void sizeChanged(int newWidth, int newHeight) {
    width = newWidth;
    height = newHeight;
  }

  /**
   * Loading stage work. Stage 1 initialises the game, the locale, texts, sprite data and the level
   * table. Stages 3, 6 and 9 choose sprites for the play field, the town and the map by setting
   * column 11 of a sprite's row to 1. Every stage ends by loading the marked sprites and releasing
   * the rest.
   */
  public final void load(int stage) {
    paused = false;
    Runtime.getRuntime();
    if (stage == 1) {
      HG.seedRandom();
      String locale;
      // The locale is passed in upper case, or as null when the property is missing.
      if ((locale = System.getProperty("microedition.locale")) != null) {
        locale = locale.toUpperCase();
      }
      HG.setLocale(locale);
      loadLevelTable();
    }
    switch (stage) {
      case 1:
        {
          HG.loadTexts();
          HG.loadSpriteData();
          int index = HG.sprites.length;
          while (--index >= 0) {
            // Sprites whose column 8 is 1 are marked before loading starts.
            if (HG.spriteData[index * 12 + 8] == 1) {
              HG.spriteData[index * 12 + 11] = 1;
            }
          }
          HG.spriteData[815] = 1;
          loader.flags = 3587;
          introDelay = (short) (30 * speedFactor);
          achievements = new int[15][2];
          highScores = new int[7];
          GameWorld.initPalettes();
          GameWorld.loadProgress();
          defaultHeroes = 4;
          unlockedUnits = 3;
          loader.progress = 25;
          Thread.yield();
          break;
        }
      case 3:
        {
          // Stages 3, 6 and 9 first clear every mark, so only the sprites named for the new screen
          // stay loaded.
          int index = HG.sprites.length;
          while (--index >= 0) {
            HG.spriteData[index * 12 + 11] = 0;
          }
          GameWorld.markSharedSprites();
          int index1 = HG.sprites.length;
          while (--index1 >= 0) {
            if (HG.spriteData[index1 * 12 + 8] == 2) {
              HG.spriteData[index1 * 12 + 11] = 1;
            }
          }
          int index2 = HG.sprites.length;
          while (--index2 >= 0) {
            if (HG.spriteData[index2 * 12 + 8] == 11) {
              HG.spriteData[index2 * 12 + 11] = 1;
            }
          }
          HG.spriteData[2447] = 1;
          HG.spriteData[2435] = 1;
          GameWorld.markSkylineSprite(world);
          GameWorld.markHeroSprites(hero);
          GameWorld.selectDecorationSprite(world);
          GameWorld.markEnemySprites();
          // Arcade and bonus rounds each mark one extra sprite and store its number in
          // extraSprite.
          if (arcadeMode) {
            extraSprite = 77;
            HG.spriteData[extraSprite * 12 + 11] = 1;
            GameWorld.markSpecialWeaponSprites(hero);
          }
          GameWorld.selectShipSprites(world);
          if (bonusLevel) {
            extraSprite = 84;
            HG.spriteData[extraSprite * 12 + 11] = 1;
          }
          loader.flags = 4612;
          loadedSet = 32;
          break;
        }
      case 6:
        {
          int index = HG.sprites.length;
          while (--index >= 0) {
            HG.spriteData[index * 12 + 11] = 0;
          }
          GameWorld.markSharedSprites();
          int index1 = HG.sprites.length;
          while (--index1 >= 0) {
            if (HG.spriteData[index1 * 12 + 8] == 4) {
              HG.spriteData[index1 * 12 + 11] = 1;
            }
          }
          HG.spriteData[731] = 1;
          HG.spriteData[743] = 1;
          HG.spriteData[755] = 1;
          GameWorld.markSkylineSprite(world);
          GameWorld.markPanelSprites();
          HG.spriteData[1319] = 1;
          int index2 = HG.sprites.length;
          while (--index2 >= 0) {
            if (HG.spriteData[index2 * 12 + 8] == 8) {
              HG.spriteData[index2 * 12 + 11] = 1;
            }
          }
          int index3 = HG.sprites.length;
          while (--index3 >= 0) {
            if (HG.spriteData[index3 * 12 + 8] == 11) {
              HG.spriteData[index3 * 12 + 11] = 1;
            }
          }
          HG.spriteData[2375] = 1;
          HG.spriteData[2387] = 1;
          HG.spriteData[2399] = 0;
          HG.spriteData[2411] = 0;
          HG.spriteData[911] = 1;
          HG.spriteData[923] = 1;
          loader.flags = 24836;
          loadedSet = 80;
          break;
        }
      case 9:
        {
          int index = HG.sprites.length;
          while (--index >= 0) {
            HG.spriteData[index * 12 + 11] = 0;
          }
          GameWorld.markSharedSprites();
          int index1 = HG.sprites.length;
          // The map stage clears the group-11 sprites that markSharedSprites may have set, and
          // marks group 13 instead.
          while (--index1 >= 0) {
            if (HG.spriteData[index1 * 12 + 8] == 11) {
              HG.spriteData[index1 * 12 + 11] = 0;
            }
          }
          int index2 = HG.sprites.length;
          while (--index2 >= 0) {
            if (HG.spriteData[index2 * 12 + 8] == 13) {
              HG.spriteData[index2 * 12 + 11] = 1;
            }
          }
          HG.spriteData[911] = 1;
          HG.spriteData[491] = 1;
          HG.spriteData[815] = 1;
          loader.flags = 33284;
          loadedSet = 37;
          break;
        }
      default:
        break;
    }
    repaintFlags = Integer.MAX_VALUE;
    HG.loadMarkedSprites();
    HG.releaseUnusedSprites();
  }
}

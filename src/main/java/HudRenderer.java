/*
 * Draws the game's heads-up display, scrolling scenery, hero, enemies, ships, projectiles and
 * scrollable text boxes onto a MIDP Graphics, reading nearly everything from static fields in
 * GameState and sprite metrics in HG.spriteData. Each sprite has a 12-slot record in spriteData;
 * slot 4 is read as its width and slot 5 as its height, so an index such as 844 is 70 * 12 + 4,
 * the width of sprite 70. World x positions become screen x by subtracting cameraX and wrapping
 * into plus or minus half of worldWidth. Some draw calls also write GameState (extraSpriteAlt,
 * beamSplashed, switchSlot, the item strip sizes), and drawPlayerSprite reads heroOffsetY, heroBob
 * and heroSway, which updateHeroBob sets. Text boxes go through createTextLayout, then addTextItem
 * and setScrollStep, then drawTextLayout each frame, all locking on the layout array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only static members; the two scale fields are the class's own state, and everything else is read
 * from GameState, HG and GameWorld.
 */
public final class HudRenderer {
    /**
     * Every scaled distance in this class is written as base * scaleMul / scaleDiv, so with both
     * at 2 a base of 4 stays 4 pixels, and with scaleMul 3 it becomes 6. scaleDiv must stay
     * non-zero because nearly every method divides by it.
     */
    public static short scaleDiv = 2;
    public static short scaleMul = 2;

    /**
     * Draws the two top bars: the left one grows rightward from beside an icon at the screen's
     * left edge, and the right one grows leftward from beside an icon at the right edge. Each is
     * shown only when its flag is set, and each picks its fill source from the game mode flags.
     */
    public static final void drawTimerBars(Graphics g, int elapsed, boolean countdown, boolean leftOn, boolean rightOn) {
        if (leftOn) {
            // spriteData[844] is the width slot of sprite 70, the icon drawn at the left edge, so
            // the bar starts half an icon in, less 2 scaled pixels.
            int x0 = (HG.spriteData[844] / 2) - ((2 * scaleMul) / scaleDiv);
            int y0 = (4 * scaleMul) / scaleDiv;
            // The bar runs to 2 scaled pixels short of screen centre, and fillw leaves room for
            // the end cap sprite 197 (width slot 2368) drawn at x0 + fillw. Example at factor 1
            // with a 240-pixel screen, icon width 30 and cap width 6: x0 = 13, width = 120 - 13 -
            // 2 = 105, fillw = 99.
            int width = (GameState.width / 2) - x0 - ((2 * scaleMul) / scaleDiv);
            int fillw = width - HG.spriteData[2368];
            g.setColor(3681846);
            g.drawRect(x0, y0, fillw, ((4 * scaleMul) / scaleDiv) - 1);
            g.setColor(5654866);
            g.fillRect(x0 + 1, y0 + 1, fillw, ((4 * scaleMul) / scaleDiv) - 2);
            int colorIdx = 0;
            int dynamicWidth = 0;
            if (GameState.storyMode || GameState.bonusLevel || GameState.practiceMode) {
                // Fill is elapsed time as a share of the bar: elapsed 30 of progressGoal 120 on a
                // 60-pixel bar gives 15 pixels. progressGoal must be non-zero whenever this branch
                // runs.
                dynamicWidth = (elapsed * fillw) / GameState.progressGoal;
            }
            // Assigned after the story branch, so with both mode flags set the arcade value wins.
            // The fill counts elapsed beyond waveStartScore, so elapsed 150 with waveStartScore
            // 100 and progressGoal 200 on a 99-pixel bar gives 24 pixels.
            if (GameState.arcadeMode) {
                dynamicWidth = ((elapsed - GameState.waveStartScore) * fillw) / GameState.progressGoal;
            }
            // A full or overfull bar is held at fillw, and colorIdx 1 swaps the cap from sprite
            // 197 to 198.
            if (dynamicWidth >= fillw) {
                dynamicWidth = fillw;
                colorIdx = 1;
            }
            g.setColor(13582406);
            g.fillRect(x0 + 1, y0 + 1, dynamicWidth, ((4 * scaleMul) / scaleDiv) - 2);
            HG.drawSprite(g, x0 + fillw, y0, 197 + colorIdx, 1);
            // The elapsed number is printed just under the bar, near the left icon; the y offset
            // of 6 scaled pixels clears the 4-pixel bar.
            HG.drawText(g, HG.spriteData[844] - ((4 * scaleMul) / scaleDiv), y0 + ((6 * scaleMul) / scaleDiv), "" + elapsed, 99, 0, 76, 0, 0);
            // Chooses the left icon: practice mode draws the ship sprite with a fixed frame, and
            // otherwise sprite 70 shows reactionFrame directly, except frame 9, which switches to
            // the animated sprite 71 below.
            if (GameState.practiceMode) {
                HG.drawSprite(g, (2 * scaleMul) / scaleDiv, (2 * scaleMul) / scaleDiv, GameState.shipSprite, 16757);
            } else if (GameState.reactionFrame != 9) {
                HG.drawSprite(g, ((-2 * scaleMul) / scaleDiv), 0, 70, GameState.reactionFrame);
            } else {
                // Icon type 9 animates over 3 frames, each held for speedFactor ticks.
                HG.drawSprite(g, ((-4 * scaleMul) / scaleDiv), 0, 71, (GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor);
            }
        }
        if (rightOn) {
            // The right bar mirrors the left: x0 is the screen width less half the width of the
            // extraSprite icon plus 2 scaled pixels, and the bar extends leftward from x0 by
            // fillw.
            int x0 = GameState.width - (HG.spriteData[4 + (GameState.extraSprite * 12)] / 2 - ((2 * scaleMul) / scaleDiv));
            int y0 = (4 * scaleMul) / scaleDiv;
            // width runs from x0 back to 2 scaled pixels right of centre, and the cap width is
            // taken off exactly as on the left bar.
            int width = x0 - (GameState.width / 2) - ((2 * scaleMul) / scaleDiv);
            int fillw = width - HG.spriteData[2368];
            g.setColor(3681846);
            g.drawRect(x0 - fillw, y0, fillw, ((4 * scaleMul) / scaleDiv) - 1);
            g.setColor(5654866);
            g.fillRect(x0 - fillw, y0 + 1, fillw, ((4 * scaleMul) / scaleDiv) - 2);
            int colorIdx = 0;
            int dynamicWidth = 0;
            if (GameState.storyMode || GameState.bonusLevel || GameState.practiceMode) {
                // This bar is driven by GameState.progress, not by the elapsed argument.
                dynamicWidth = (GameState.progress * fillw) / GameState.progressGoal;
            }
            // In arcade mode the fill is the time used so far, not the time left: arcadeTimeMax 90
            // with arcadeTime 30 on a 60-pixel bar gives 40 pixels. arcadeTimeMax must be
            // non-zero.
            if (GameState.arcadeMode) {
                dynamicWidth = ((GameState.arcadeTimeMax - GameState.arcadeTime) * fillw) / GameState.arcadeTimeMax;
            }
            if (dynamicWidth >= fillw) {
                dynamicWidth = fillw;
                colorIdx = 1;
            }
            g.setColor(13582406);
            // The fill is anchored at the bar's right end x0 and grows leftward, the reverse of
            // the left bar.
            g.fillRect(x0 - dynamicWidth, y0 + 1, dynamicWidth, ((4 * scaleMul) / scaleDiv) - 2);
            // The cap sits at the bar's left end and uses frame 0, where the left bar's cap uses
            // frame 1.
            HG.drawSprite(g, x0 - fillw - HG.spriteData[2368], y0, 197 + colorIdx, 0);
            if (GameState.bonusLevel) {
                // Drawing resets extraSpriteAlt once the timer is done, so the icon drawn below shows
                // frame 0. This is a state change made during rendering.
                GameState.extraSpriteAlt = 0;
            }
            // Story, practice and bonus modes print the progress number and draw the extraSprite
            // icon at frame extraSpriteAlt at the right edge.
            if (GameState.storyMode || GameState.practiceMode || GameState.bonusLevel) {
                HG.drawText(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)], y0 + ((6 * scaleMul) / scaleDiv), "" + GameState.progress, 99, 2, 76, 0, 0);
                HG.drawSprite(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)] + ((2 * scaleMul) / scaleDiv), 0, GameState.extraSprite, GameState.extraSpriteAlt);
            }
            if (GameState.arcadeMode) {
                // The countdown prints minutes, then tens of seconds, then units, with sprite 78
                // between the minutes and the seconds. arcadeTime 125 shows 2, 0 and 5.
                HG.drawText(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)] - HG.spriteData[940] - (HG.spriteData[916] * 2), y0 + ((6 * scaleMul) / scaleDiv), "" + (GameState.arcadeTime / 60), 99, 2, 76, 0, 0);
                HG.drawSprite(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)] - HG.spriteData[940] - (HG.spriteData[916] * 2), y0 + ((6 * scaleMul) / scaleDiv), 78, 0);
                HG.drawText(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)] - HG.spriteData[916], y0 + ((6 * scaleMul) / scaleDiv), "" + ((GameState.arcadeTime % 60) / 10), 99, 2, 76, 0, 0);
                HG.drawText(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)], y0 + ((6 * scaleMul) / scaleDiv), "" + (GameState.arcadeTime % 10), 99, 2, 76, 0, 0);
                // The arcade icon always draws frame 0, unlike the story branch above, which uses
                // extraSpriteAlt.
                HG.drawSprite(g, GameState.width - HG.spriteData[4 + (GameState.extraSprite * 12)] + ((2 * scaleMul) / scaleDiv), 0, GameState.extraSprite, 0);
            }
        }
    }

    /**
     * Bottom-left icon at x 2, raised by the height of sprite 2 (height slot 29) plus 1 pixel.
     * type 0 draws sprite 2 and type 1 draws sprite 204; any other value draws nothing.
     */
    public static final void drawToggleIcon(Graphics g, int type) {
        int x = 2;
        int y = GameState.height - HG.spriteData[29] - 1;
        if (type == 0) {
            HG.drawSprite(g, x, y, 2, 0);
        }
        if (type == 1) {
            HG.drawSprite(g, x, y, 204, 0);
        }
    }

    /**
     * Places frame 2 of sprite 2 flush in the bottom-right corner, using that sprite's width and
     * height slots (28 and 29), 1 pixel in from the right edge.
     */
    public static final void drawCornerIcon(Graphics g) {
        int x = GameState.width - 1 - HG.spriteData[28];
        int y = GameState.height - HG.spriteData[29];
        HG.drawSprite(g, x, y, 2, 2);
    }

    /**
     * total is the percentage the bar has slid in, 0 to 100, and most x positions add (100 -
     * total) * width / 100. With width 240 and total 75 that shift is 60 pixels, and it falls to 0
     * at 100.
     */
    public static final void drawTopBar(Graphics g, int total, int progress, int slots, int extra, int headerHeight) {
        // fillw and progw are the bar lengths after the slide, 4 and 16 scaled pixels narrower
        // than the screen; viewport is the slid screen width used to shift the hint text.
        int fillw = (GameState.width - (4 * scaleMul) / scaleDiv) * total / 100;
        int progw = (GameState.width - (16 * scaleMul) / scaleDiv) * total / 100;
        int viewport = (GameState.width * total) / 100;
        if (extra == 0) {
            // The title sprite 212 at frame mapTitleFrame is drawn only when extra is 0.
            HG.drawSprite(g, ((2 * scaleMul) / scaleDiv) + ((100 - total) * GameState.width / 100), ((4 * scaleMul) / scaleDiv) + GameState.menuPanelOffset + GameState.mapTitleOffset, 212, GameState.mapTitleFrame);
        }
        // The upper row starts with cap sprite 216 at width - progw and then repeats sprite 215 by
        // its own width (slot 2584) until past the right edge. markerY puts the row's bottom edge
        // at headerHeight + menuPanelOffset, using sprite 216's height slot 2597.
        int startX = GameState.width - progw;
        int markerY = -(HG.spriteData[2597] - (headerHeight + GameState.menuPanelOffset));
        HG.drawSprite(g, startX, markerY, 216, 0);
        startX += HG.spriteData[2596];
        while (startX < GameState.width) {
            HG.drawSprite(g, startX, markerY, 215, 0);
            startX += HG.spriteData[2584];
        }
        // The lower row runs the other way: cap sprite 217 has its right edge at fillw, and sprite
        // 214 then tiles leftward by its width (slot 2572) until it passes x = minus one tile
        // width. rowY puts its bottom edge at headerHeight.
        startX = fillw - HG.spriteData[2608];
        int rowY = -(HG.spriteData[2609] - headerHeight);
        HG.drawSprite(g, startX, rowY, 217, 0);
        while (startX > -HG.spriteData[2572]) {
            startX -= HG.spriteData[2572];
            HG.drawSprite(g, startX, rowY, 214, 0);
        }
        g.setColor(0, 0, 0);
        // A negative progress hides the hint text and both arrows while the rows are still drawn.
        if (progress >= 0) {
            if (GameState.hintBox != null) {
                drawTextLayout(g, GameState.hintBox, GameState.hintBoxX + (viewport - GameState.width) + ((2 * scaleMul) / scaleDiv), GameState.hintBoxY - 1, Graphics.TOP | Graphics.LEFT);
            }
            if (slots > 0) {
                // The right arrow shows only while later slots remain (progress < slots - 1), and
                // the left one only after the first (progress > 0). Frames 19 and 18 are used
                // while the matching arrow timer is positive, and frames 3 and 2 otherwise; both
                // arrows take the slide offset.
                if (progress < slots - 1) {
                    if (GameState.rightArrowTimer > 0) {
                        HG.drawSprite(g, GameState.width - ((24 * scaleMul) / scaleDiv) + ((100 - total) * GameState.width / 100), headerHeight - scaleMul * scaleDiv, 222, 19);
                    } else {
                        HG.drawSprite(g, GameState.width - ((24 * scaleMul) / scaleDiv) + ((100 - total) * GameState.width / 100), headerHeight - scaleMul * scaleDiv, 222, 3);
                    }
                }
                if (progress > 0) {
                    if (GameState.leftArrowTimer > 0) {
                        HG.drawSprite(g, GameState.width - ((30 * scaleMul) / scaleDiv) + ((100 - total) * GameState.width / 100), headerHeight - scaleMul * scaleDiv, 222, 18);
                    } else {
                        HG.drawSprite(g, GameState.width - ((30 * scaleMul) / scaleDiv) + ((100 - total) * GameState.width / 100), headerHeight - scaleMul * scaleDiv, 222, 2);
                    }
                }
            }
        }
    }

    /**
     * On tall screens, draws a bottom strip of sprite 194 centred, sprite 195 tiled leftward from
     * it and sprite 196 tiled rightward 4 scaled pixels lower. With hasBar set, it also draws a
     * bar frame at the bottom right and a partial overlay of sprite 192.
     */
    public static final void drawBanner(Graphics g, boolean hasBar) {
        if (GameState.tallScreen) {
            // y0 and x0 are short, so the centred position and its tiling steps are kept in 16
            // bits.
            short y0 = (short) (GameState.height - HG.spriteData[2333]);
            short x0 = (short) ((GameState.width - HG.spriteData[2332]) / 2);
            HG.drawSprite(g, x0, y0, 194, 0);
            // Tiles step left from the centre piece by sprite 195's width (slot 2344) until one
            // passes x = minus that width, so the left edge is always covered.
            x0 -= HG.spriteData[2344];
            while (x0 > -HG.spriteData[2344]) {
                HG.drawSprite(g, x0, y0, 195, 0);
                x0 -= HG.spriteData[2344];
            }
            y0 += (4 * scaleMul) / scaleDiv;
            // The right-hand tiles start at the right edge of sprite 194 and step by sprite 196's
            // width (slot 2356) until reaching the screen width.
            x0 = (short) ((GameState.width + HG.spriteData[2332]) / 2);
            while (x0 < GameState.width) {
                HG.drawSprite(g, x0, y0, 196, 0);
                x0 += HG.spriteData[2356];
            }
        }
        if (hasBar) {
            // Sprite 191 sits flush with the bottom-right corner, using its width and height slots
            // 2296 and 2297; sprite 192 is drawn at the same origin below.
            HG.drawSprite(g, GameState.width - HG.spriteData[2296] - 0, GameState.height - HG.spriteData[2297], 191, 0);
            // The clip width is the progress share of the bar image, so only that part of sprite
            // 192 shows. catchGoal must be non-zero. Example: 50 of 200 on an 80-pixel image
            // shows 20 pixels.
            short fillw = (short) (GameState.catchCount * HG.spriteData[2308] / GameState.catchGoal);
            g.setClip(GameState.width - HG.spriteData[2296] - 0, GameState.height - HG.spriteData[2297], fillw, HG.spriteData[2309]);
            // The sprite image is read straight from HG.sprites and skipped when null, so the
            // frame may still show without its fill.
            Image img = HG.sprites[192];
            if (img != null) {
                g.drawImage(img, GameState.width - HG.spriteData[2296] - 0, GameState.height - HG.spriteData[2297], Graphics.TOP | Graphics.LEFT);
            }
            HG.resetClip(g);
        }
    }

    /**
     * Bottom counterpart of drawTopBar, using the same total-percent slide.
     */
    public static final void drawBottomBar(Graphics g, int total, int progress, int slots, int footerHeight, boolean showTips) {
        int fillw = (GameState.width - (4 * scaleMul) / scaleDiv) * total / 100;
        int progw = (GameState.width - (16 * scaleMul) / scaleDiv) * total / 100;
        // The chapter badge (sprite 213, with sprite 75 at frame chapter centred on it by half of
        // each sprite's size) shows only when slots is non-negative and chapter is positive. It
        // slides with total like the rest of the footer.
        if (slots >= 0) {
            if (GameState.chapter > 0) {
                HG.drawSprite(g, GameState.width - (GameState.width * (100 - total) / 100) - ((2 * scaleMul) / scaleDiv) - HG.spriteData[2560], GameState.mapBottom - GameState.menuPanelOffset - ((4 * scaleMul) / scaleDiv) - HG.spriteData[2561], 213, 0);
                HG.drawSprite(g, GameState.width - (GameState.width * (100 - total) / 100) - ((2 * scaleMul) / scaleDiv) - (HG.spriteData[2560] / 2) - (HG.spriteData[904] / 2), GameState.mapBottom - GameState.menuPanelOffset - ((4 * scaleMul) / scaleDiv) - (HG.spriteData[2561] / 2) - (HG.spriteData[905] / 2), 75, GameState.chapter);
            }
        }
        // Upper footer row, mirroring drawTopBar: cap sprite 221 ends at progw and sprite 219
        // tiles leftward. Since bottomY already subtracts sprite 221's height, rowY works out to
        // height - footerHeight - menuPanelOffset.
        int startX = progw - HG.spriteData[2656];
        int bottomY = GameState.height - HG.spriteData[2657];
        int rowY = bottomY + (HG.spriteData[2657] - footerHeight - GameState.menuPanelOffset);
        HG.drawSprite(g, startX, rowY, 221, 0);
        while (startX > -HG.spriteData[2632]) {
            startX -= HG.spriteData[2632];
            HG.drawSprite(g, startX, rowY, 219, 0);
        }
        // Lower footer row: cap sprite 220 starts at width - fillw and sprite 218 tiles rightward
        // to the screen edge. Its y is height minus sprite 220's height plus sprite 221's height
        // minus footerHeight.
        startX = GameState.width - fillw;
        rowY = GameState.height - HG.spriteData[2645] + (HG.spriteData[2657] - footerHeight);
        HG.drawSprite(g, startX, rowY, 220, 0);
        startX += HG.spriteData[2644];
        while (startX < GameState.width) {
            HG.drawSprite(g, startX, rowY, 218, 0);
            startX += HG.spriteData[2620];
        }
        if (GameState.footerBox != null) {
            // The footer text moves with the slide offset and sits 1 pixel below footerBoxY.
            drawTextLayout(g, GameState.footerBox, GameState.footerBoxX + (GameState.width * (100 - total) / 100), GameState.footerBoxY + 1, Graphics.TOP | Graphics.LEFT);
        }
        // Two tip sprites are stacked at screen centre, 12 and 6 scaled pixels above the footer.
        // They use frames 16 and 17 while prevOptionTimer or nextOptionTimer is positive, and
        // frames 0 and 1 otherwise.
        if (showTips) {
            if (GameState.prevOptionTimer > 0) {
                HG.drawSprite(g, (GameState.width / 2) + (GameState.width * (100 - total) / 100), GameState.height - footerHeight - ((12 * scaleMul) / scaleDiv), 222, 16);
            } else {
                HG.drawSprite(g, (GameState.width / 2) + (GameState.width * (100 - total) / 100), GameState.height - footerHeight - ((12 * scaleMul) / scaleDiv), 222, 0);
            }
            if (GameState.nextOptionTimer > 0) {
                HG.drawSprite(g, (GameState.width / 2) + (GameState.width * (100 - total) / 100), GameState.height - footerHeight - ((6 * scaleMul) / scaleDiv), 222, 17);
            } else {
                HG.drawSprite(g, (GameState.width / 2) + (GameState.width * (100 - total) / 100), GameState.height - footerHeight - ((6 * scaleMul) / scaleDiv), 222, 1);
            }
        }
    }

    /**
     * Draws a standalone bar in the same outline, background, fill and cap style as the timer
     * bars. The fill is percent * width / 100, so 40 on a 50-pixel bar fills 20, and 100 or more
     * switches the cap to sprite 198.
     */
    public static final void drawMeterBar(Graphics g, int x, int y, int width, int percent) {
        g.setColor(3681846);
        g.drawRect(x, y, width, ((4 * scaleMul) / scaleDiv) - 1);
        g.setColor(5654866);
        g.fillRect(x + 1, y + 1, width, ((4 * scaleMul) / scaleDiv) - 2);
        int fillw = 0;
        int colorIdx = 0;
        fillw = (percent * width) / 100;
        if (percent >= 100) {
            colorIdx = 1;
        }
        g.setColor(13582406);
        // The fill starts at x, one pixel left of the background fill, and covers the bar's inner
        // height.
        g.fillRect(x, y + 1, fillw, ((4 * scaleMul) / scaleDiv) - 2);
        HG.drawSprite(g, x + width, y, 197 + colorIdx, 1);
    }

    /**
     * Each supported colour code sets one fill colour and one outline colour. Code 85 sets colours
     * but skips both the fill and the outline, so it draws nothing. An unlisted code draws with
     * whatever colour the Graphics already holds.
     */
    public static final void drawColorBox(Graphics g, int color, int x, int y, int width, int height) {
        if (color == 123) {
            g.setColor(255, 255, 244);
        }
        if (color == 203) {
            g.setColor(186, 209, 241);
        }
        if (color == 85) {
            g.setColor(138, 192, 238);
        }
        if (color == 90) {
            g.setColor(138, 192, 238);
        }
        if (color == 187) {
            g.setColor(241, 236, 222);
        }
        if (color != 85) {
            // Passing width - 1 and height - 1 makes the MIDP outline, which covers one pixel more
            // than its size, span exactly width by height pixels.
            g.fillRect(x, y, width - 1, height - 1);
        }
        if (color == 123) {
            g.setColor(125, 107, 112);
        }
        if (color == 203) {
            g.setColor(50, 52, 85);
        }
        if (color == 85) {
            g.setColor(98, 123, 161);
        }
        if (color == 90) {
            g.setColor(106, 144, 188);
        }
        if (color == 187) {
            g.setColor(166, 145, 150);
        }
        if (color != 85) {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    /**
     * Places dot sprites every 4 scaled pixels along the longer axis. i runs to twice the dot
     * count, so dots continue for the same length past (x2, y2): from (0,0) to (20,0) at factor 1
     * gives 5 dots per length and dots at x = 0, 4, 8, and so on up to 36. A length shorter than
     * one step makes dots 0, and then the loop draws nothing.
     */
    public static final void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2) {
        int w = x2 - x1;
        int h = y2 - y1;
        int length = Math.abs(w);
        if (Math.abs(h) > length) {
            length = Math.abs(h);
        }
        // One dot per 4 scaled pixels of the longer axis; the step must be at least 1 pixel or
        // this divides by zero.
        int dots = length / ((4 * scaleMul) / scaleDiv);
        for (int i = 0; i < dots * 2; i++) {
            // i * w / dots interpolates along the line, and half the width and height of sprite 37
            // (slots 448 and 449) are taken off so each dot is centred on its point.
            int x = (x1 - (HG.spriteData[448] / 2)) + ((i * w) / dots);
            int y = (y1 - (HG.spriteData[449] / 2)) + ((i * h) / dots);
            // Each dot is moved by HG.random over a 4-scaled-pixel span, recentred by 2 scaled
            // pixels, and given a random frame from HG.random(3), so the line changes every time
            // it is drawn.
            HG.drawSprite(g, x + HG.random((4 * scaleMul) / scaleDiv) - ((2 * scaleMul) / scaleDiv), y + HG.random((4 * scaleMul) / scaleDiv) - ((2 * scaleMul) / scaleDiv), 37, HG.random(3));
        }
    }

    /**
     * Scrolling row of tiles. offset = cameraX % spacing shifts the first tile, and the loop draws
     * width / spacing + 2 tiles so a partial tile covers each edge: 240 / 32 gives tiles 0 to 8.
     * Row states of 3 or more are not drawn.
     */
    public static final void drawSkylineLayer(Graphics g, int y, int cameraX, int spacing, int rowOffset) {
        // offset is stored as a short. cameraX 100 with spacing 32 gives offset 4, and tile i is
        // drawn at i * 32 - 4.
        short offset = (short) (cameraX % spacing);
        for (int i = 0; i <= GameState.width / spacing + 1; i++) {
            // Wrapping by tileCount repeats the pattern; cameraX and rowOffset must keep the index
            // non-negative.
            if (GameState.skylineTiles[((i + (cameraX / spacing)) + rowOffset) % GameState.tileCount] < 3) {
                // The sprite id moves by 2 per world, and the frame is 16626 plus the tile value,
                // so only tile values 0 to 2 reach this call.
                HG.drawSprite(g, (i * spacing) - offset, y, 154 + (GameState.world * 2), 16626 + GameState.skylineTiles[((i + (cameraX / spacing)) + rowOffset) % GameState.tileCount]);
            }
        }
    }

    /**
     * Same tiling as drawSkylineLayer, with the sprite and frame taken from animations row 0.
     * Rows 1 and 2 are used by the next two methods.
     */
    public static final void drawBackLayer(Graphics g, int cameraX, int y, int spacing) {
        // Columns 5 and 6 of an animations row are read as sprite id and frame, the same pair the
        // player and layout code pass to HG.drawSprite.
        short offset = (short) (cameraX % spacing);
        for (int i = 0; i <= GameState.width / spacing + 1; i++) {
            HG.drawSprite(g, (i * spacing) - offset, y, GameState.animations[0][5], GameState.animations[0][6]);
        }
    }

    /**
     * Same tiling as drawBackLayer, using animations row 1.
     */
    public static final void drawMiddleLayer(Graphics g, int cameraX, int y, int spacing) {
        short offset = (short) (cameraX % spacing);
        for (int i = 0; i <= GameState.width / spacing + 1; i++) {
            HG.drawSprite(g, (i * spacing) - offset, y, GameState.animations[1][5], GameState.animations[1][6]);
        }
    }

    /**
     * Same tiling as drawBackLayer, using animations row 2.
     */
    public static final void drawRoadLayer(Graphics g, int cameraX, int y, int spacing) {
        short offset = (short) (cameraX % spacing);
        for (int i = 0; i <= GameState.width / spacing + 1; i++) {
            HG.drawSprite(g, (i * spacing) - offset, y, GameState.animations[2][5], GameState.animations[2][6]);
        }
    }

    /**
     * Fills two bands of the theme colour around roadY after opening the clip to the full screen.
     */
    public static final void drawBackground(Graphics g, int baseY, int height) {
        // The clip is opened to the whole screen first, so these fills are not cut by an earlier
        // clip.
        HG.setClip(g, 0, 0, GameState.width, GameState.height);
        int color = GameState.skyColors[GameState.world];
        g.setColor(color);
        // The two bands meet with no gap: for baseY 100 and height 40, the first covers y 95 to
        // 119 and the second y 120 to 140. Both use the world's colour from skyColors.
        g.fillRect(0, baseY - 5, GameState.width, (height / 2) + 5);
        g.setColor(color);
        g.fillRect(0, baseY + (height / 2), GameState.width, (height / 2) + 1);
    }

    /**
     * Scans all 100 effects with a positive height and keeps the tallest in each third of
     * heroWidth, measured from the camera. The middle third sets the ship height; the sides pick a
     * tilt variant.
     */
    public static final void updateHeroBob() {
        short leftH = 0;
        short midH = 0;
        short rightH = 0;
        for (short i = 0; i < 100; i++) {
            if (GameState.effects[i][3] > 0) {
                // tx is the effect's x plus half the width of sprite 63 (slot 760), measured from
                // heroX. The wrap below brings it into plus or minus half of worldWidth: with
                // worldWidth 1000, an effect at 990 and the hero at 10 gives 980, which becomes
                // -20.
                short tx = (short) (GameState.effects[i][0] + (HG.spriteData[760] / 2));
                tx = (short) (tx - GameState.heroX);
                if (tx > GameState.worldWidth / 2) {
                    tx -= GameState.worldWidth;
                }
                if (tx < -GameState.worldWidth / 2) {
                    tx += GameState.worldWidth;
                }
                // Column 3 of an effect is its height; only positive heights reach here, so each
                // third keeps its tallest entry, or 0 if none.
                short h = GameState.effects[i][3];
                // The left third excludes 0 and the right third excludes heroWidth itself, so
                // entries exactly at those edges count nowhere.
                if (tx > 0 && tx <= GameState.heroWidth / 3 && h > leftH) {
                    leftH = h;
                }
                if (tx > GameState.heroWidth / 3 && tx <= 2 * GameState.heroWidth / 3 && h > midH) {
                    midH = h;
                }
                if (tx > 2 * GameState.heroWidth / 3 && tx < GameState.heroWidth && h > rightH) {
                    rightH = h;
                }
            }
        }
        // The ship is lifted by the middle third's tallest effect: heroOffsetY holds it scaled for
        // screen use, and heroBob holds it unscaled for the pose offsets in drawPlayerSprite.
        GameState.heroOffsetY = (short) (-midH * scaleMul / scaleDiv);
        GameState.heroBob = (short) (-midH);
        // Only in ship state 3 does a side lower than both others tilt the ship toward it. The
        // mapping to variant 1 or 2 flips with driveDirection. If neither side is lowest, the variant is
        // left unchanged.
        if (GameState.heroFrames == 3) {
            if (leftH < midH && leftH < rightH) {
                if (GameState.driveDirection == 1) {
                    GameState.heroSway = 1;
                } else {
                    GameState.heroSway = 2;
                }
            }
            if (rightH < midH && rightH < leftH) {
                if (GameState.driveDirection == 1) {
                    GameState.heroSway = 2;
                } else {
                    GameState.heroSway = 1;
                }
            }
        }
        // The level offset is added at half scale, and then the ship is raised by half its height
        // so heroOffsetY refers to its centre.
        GameState.heroOffsetY += (GameWorld.lookupHeroRaise(GameState.hero) * scaleMul / (2 * scaleDiv));
        GameState.heroOffsetY -= GameState.roadHeight / 2;
    }

    public static final void drawPlayerSprite(Graphics g) {
        int scrollX = 0;
        int px = 0;
        // px places the extra under-sprite drawn for ships 0, 4 and 8. Facing 0 adds half of the
        // scaled heroDrawX; otherwise it adds the width of ship sprite 144 + hero less that of the
        // next sprite and subtracts the same half, which mirrors the offset.
        if (GameState.driveDirection == 0) {
            px = GameState.heroX - GameState.cameraX + (GameState.heroDrawX * scaleMul / (scaleDiv * 2));
        } else {
            px = (GameState.heroX - GameState.cameraX) + HG.spriteData[4 + ((144 + GameState.hero) * 12)] - HG.spriteData[4 + ((144 + GameState.hero + 1) * 12)] - (GameState.heroDrawX * scaleMul / (scaleDiv * 2));
        }
        if (px > GameState.worldWidth / 2) {
            px -= GameState.worldWidth;
        }
        if (px < -GameState.worldWidth / 2) {
            px += GameState.worldWidth;
        }
        // Ships 0, 4 and 8 get an extra sprite (the next id) drawn underneath, offset by heroDrawX,
        // whose direction depends on driveDirection.
        if (GameState.hero == 0 || GameState.hero == 4 || GameState.hero == 8) {
            HG.drawSprite(g, px, GameState.roadY + GameState.heroOffsetY + (GameState.roadHeight / 2) - GameState.heroHeight + (scaleMul * GameState.heroDrawY / (scaleDiv * 2)), 144 + GameState.hero + 1, 16606 + (GameState.driveDirection * GameState.heroFrames) + GameState.heroSway);
        }
        // scrollX is the hero's wrapped screen x; every pose, prop and the ship itself are placed
        // from it.
        scrollX = GameState.heroX - GameState.cameraX;
        if (scrollX > GameState.worldWidth / 2) {
            scrollX -= GameState.worldWidth;
        }
        if (scrollX < -GameState.worldWidth / 2) {
            scrollX += GameState.worldWidth;
        }
        // Facing 1 draws animations rows 11 and 3 for the idle poses and counts reload frames down
        // from 16411. The other facing uses rows 10 and 4 and counts down from 16405. In state 19
        // both use a fixed frame instead.
        if (GameState.facing == 1) {
            if (GameState.state != 19) {
                if (GameState.weapon >= 1 && GameState.weapon <= 9) {
                    // A held charge below one speedFactor shows the idle pose: the tall variant
                    // when idleTicks exceeds 99 frames, and otherwise the normal one. A higher
                    // charge counts frames of sprite 28 down.
                    if (GameState.reloadTimer / GameState.speedFactor == 0) {
                        if (GameState.idleTicks > 99 * GameState.speedFactor) {
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 1) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, GameState.animations[11][5], GameState.animations[11][6]);
                        } else {
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX + 0) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, GameState.animations[3][5], GameState.animations[3][6]);
                        }
                    } else {
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + 0) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 28, 16411 - (GameState.reloadTimer / GameState.speedFactor));
                    }
                }
            }
            if (GameState.state == 19) {
                if (GameState.weapon >= 1 && GameState.weapon <= 9) {
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + 0) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 28, 16407);
                }
            }
        } else {
            // Single-hand poses sit 8 base pixels left. The tall variant, which also requires
            // heldRocket to be 0, resets the offset to 0.
            int ox = -8;
            if (GameState.state != 19) {
                if (GameState.weapon >= 1 && GameState.weapon <= 9) {
                    if (GameState.reloadTimer / GameState.speedFactor == 0) {
                        if (GameState.idleTicks > 99 * GameState.speedFactor && GameState.heldRocket == 0) {
                            ox = 0;
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 1) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, GameState.animations[10][5], GameState.animations[10][6]);
                        } else {
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, GameState.animations[4][5], GameState.animations[4][6]);
                        }
                    } else {
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 28, 16405 - (GameState.reloadTimer / GameState.speedFactor));
                    }
                }
            }
            if (GameState.state == 19) {
                if (GameState.weapon >= 1 && GameState.weapon <= 9) {
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 28, 16401);
                }
            }
        }
        // Weapons 10 to 12 draw a two-part pose: an arm from animations row 8 or 9 plus, for 10
        // and 12, an extra piece (sprite 35) that moves with anim and frame. frame stays 0 unless
        // state is 19 or coverTimer is running.
        if (GameState.weapon >= 10 && GameState.weapon <= 12) {
            int ox = 5;
            int lr = 0;
            short frame = 0;
            int anim = 0;
            short animY = 0;
            short animX = 0;
            // States 10 and 11 use the swing offset on coverTimer 2 and 3; state 12 uses it on
            // odd counts.
            if (((GameState.weapon == 10) || (GameState.weapon == 11)) && (GameState.coverTimer > 1) && (GameState.coverTimer < 4)) {
                anim = 2;
            } else if ((GameState.weapon == 12) && ((GameState.coverTimer % 2) == 1)) {
                anim = 2;
            }
            if (GameState.state == 19 || GameState.coverTimer > 0) {
                int power = GameState.throwPower;
                if (power < 0) {
                    power *= -1;
                }
                // throwPower is folded to its absolute value and split into thirds of throwPowerMax + 3,
                // giving frames 0 to 2. throwPowerMax 9 gives a divisor of 4, so throwPower 8 is frame 2.
                frame = (short) (power / ((GameState.throwPowerMax + 3) / 3));
            }
            // Facing 1 sets lr to 1, which selects the mirrored terms of the form (N - anim * 2) *
            // lr, row 9 instead of row 8, and the second half of weaponOffsets. It also moves ox
            // from 5 to 2.
            if (GameState.facing == 1) {
                lr = 1;
                ox -= 3;
            }
            // Weapon 11 draws sprite 33 with frame 16437 + frame, adding slot 1 of sprite 33's
            // record (index 397) when lr is 1. It then draws the aim lines and the marker below.
            if (GameState.weapon == 11) {
                HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox - 15 + anim + ((21 - anim * 2) * lr)) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + lr - 1 + anim) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 33, 16437 + ((HG.spriteData[397] * lr) + frame));
                // kx is the target point on screen: half the screen width times throwPower / throwPowerMax,
                // wrapped like the other world positions.
                int kx = GameState.heroX - GameState.cameraX + (GameState.muzzleX * scaleMul / scaleDiv) + (short) (GameState.width / 2 * GameState.throwPower / GameState.throwPowerMax) + HG.spriteData[364] / 2;
                if (kx > GameState.worldWidth / 2) {
                    kx -= GameState.worldWidth;
                }
                if (kx < -GameState.worldWidth / 2) {
                    kx += GameState.worldWidth;
                }
                int kbx = 0;
                int kby = 0;
                kbx = scrollX + ((GameState.muzzleX + ox - 6 + anim + ((31 - anim * 2) * lr)) * scaleMul / scaleDiv);
                kby = GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + lr - 1 + anim) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight;
                // weaponOffsets holds x,y pairs, 3 frames per hand side, so the index is frame * 2 +
                // lr * 6.
                kbx += GameState.weaponOffsets[frame * 2 + lr * 6] * scaleMul / scaleDiv;
                kby += GameState.weaponOffsets[(frame * 2) + lr * 6 + 1] * scaleMul / scaleDiv;
                // The three dotted lines run from the weapon point to three points around kx at
                // shipCruiseY, only while coverTimer is at least 1 and below 6 speedFactor units.
                if ((GameState.coverTimer >= 1) && ((GameState.coverTimer / GameState.speedFactor) < 6)) {
                    drawDottedLine(g, kbx, kby, kx - 4 * scaleMul / scaleDiv, GameState.shipCruiseY + 8 * scaleMul / scaleDiv);
                    drawDottedLine(g, kbx, kby, kx + 4 * scaleMul / scaleDiv, GameState.shipCruiseY + 8 * scaleMul / scaleDiv);
                    drawDottedLine(g, kbx, kby, kx + 0 * scaleMul / scaleDiv, GameState.shipCruiseY + 4 * scaleMul / scaleDiv);
                }
                // Sprite 36 is centred on the weapon point by half its width and height, and it
                // alternates between frames 0 and 1 every speedFactor ticks of timeLeft.
                HG.drawSprite(g, kbx - (HG.spriteData[(36 * 12) + 4] / 2), kby - (HG.spriteData[(36 * 12) + 5] / 2), 36, ((GameState.timeLeft % (2 * GameState.speedFactor)) / GameState.speedFactor));
            }
            HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + lr) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, GameState.animations[8 + lr][5], GameState.animations[8 + lr][6]);
            // For frame 0 the extra piece keeps offset (0, 0), frame 1 uses (-8, 5) and frame 2
            // uses (-13, 9), in base pixels before scaling; (26 - animX * 2) * lr mirrors the x
            // offset for lr 1.
            if (anim > 0) {
                if (frame == 1) {
                    animY = 5;
                    animX = -8;
                }
                if (frame == 2) {
                    animX -= 13;
                    animY += 9;
                }
                if ((GameState.weapon == 10)) {
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox - 11 + animX + ((26 - animX * 2) * lr)) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + lr - 14 + animY) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 35, 0);
                }
                if ((GameState.weapon == 12)) {
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox - 10 + animX + ((29 - animX * 2) * lr)) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + lr - 10 + animY) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 35, 0);
                }
            }
        }
        // States 13 and above draw the action sprite, plus an extra prop in states 15, 18, 19 and
        // 20 while cooldownTimer is 0.
        if (GameState.state != 19) {
            if (GameState.weapon >= 13) {
                int ox = 5;
                int sx = 0;
                int lr = 0;
                // Weapon 16 moves the pose 3 base pixels left, and facing 1 moves it 4 right
                // again, so ox is 2 or 6 for weapon 16 and 5 for other weapons.
                if (GameState.weapon == 16) {
                    ox -= 3;
                }
                if (GameState.facing == 1) {
                    lr = 1;
                    if (GameState.weapon == 16) {
                        ox += 4;
                    }
                }
                if (GameState.weapon == 16) {
                    // The frame is 16469, plus slot 1 of sprite 45's record when lr is 1; the
                    // index works out to 541 because weapon is 16 here.
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 45, 16469 + (lr * HG.spriteData[((45 + GameState.weapon - 16) * 12) + 1]));
                } else if (GameState.weapon == 17) {
                    // Weapon 17 draws the ship itself between sprite 39 and sprite 46, because the
                    // last ship draw in this method skips weapon 17; sprite 46 is lowered by its
                    // own height slot 557.
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 39, 0);
                    HG.drawSprite(g, scrollX, GameState.roadY + GameState.heroOffsetY + GameState.roadHeight / 2 - GameState.heroHeight, 144 + GameState.hero, 16606 + (GameState.driveDirection * GameState.heroFrames) + GameState.heroSway);
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight + HG.spriteData[557], 46, 0);
                } else {
                    // With cooldownTimer at 0, the ready pose comes from animations row 6 or 7;
                    // otherwise sprite 29 shows frame 16414, plus slot 1 of its record (index 349)
                    // for lr 1.
                    if (GameState.cooldownTimer == 0) {
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, GameState.animations[6 + lr][5], GameState.animations[6 + lr][6]);
                    } else {
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 29, 16414 + (lr * HG.spriteData[349]));
                    }
                    // Each ready prop for weapons 18, 15, 19 and 20 gets its own x nudge in sx and
                    // its own drop below the muzzle (9, 10, 6 and 16 base pixels).
                    if ((GameState.weapon == 18) && (GameState.cooldownTimer == 0)) {
                        sx += 5;
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 9) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 47, 0);
                    }
                    if ((GameState.weapon == 15) && (GameState.cooldownTimer == 0)) {
                        sx += 3;
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 10) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 44, 0);
                    }
                    if ((GameState.weapon == 19) && (GameState.cooldownTimer == 0)) {
                        sx--;
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 6) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 48, 0);
                    }
                    if ((GameState.weapon == 20) && (GameState.cooldownTimer == 0)) {
                        // driveDirection 1 uses frames 16475 to 16477 and driveDirection 0 uses 16478 to 16480,
                        // cycling every speedFactor ticks.
                        if (GameState.driveDirection == 1) {
                            sx -= 4;
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 16) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 49, 16475 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        } else {
                            sx -= 4;
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 16) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 49, 16478 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        }
                    }
                }
            }
        }
        // The state 19 variant: state 16 alternates frames with throwPower parity, and the prop
        // in state 20 is drawn whatever cooldownTimer is.
        if (GameState.state == 19) {
            if (GameState.weapon >= 13) {
                int ox = 5;
                int sx = 0;
                int lr = 0;
                if (GameState.weapon == 16) {
                    ox -= 3;
                }
                if (GameState.facing == 1) {
                    lr = 1;
                    if (GameState.weapon == 16) {
                        ox += 4;
                    }
                }
                // The inner test repeats the outer one. The frame starts at 16470 and adds 1 on
                // odd throwPower, plus the mirror slot for lr 1.
                if (GameState.weapon == 16) {
                    if (GameState.weapon == 16) {
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 45, 16470 + (lr * HG.spriteData[541]) + (GameState.throwPower % 2));
                    }
                } else if (GameState.weapon == 17) {
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 39, 0);
                    HG.drawSprite(g, scrollX, GameState.roadY + GameState.heroOffsetY + GameState.roadHeight / 2 - GameState.heroHeight, 144 + GameState.hero, 16606 + (GameState.driveDirection * GameState.heroFrames) + GameState.heroSway);
                } else {
                    // In state 19, sprite 29 uses frame 16413, one below the cooldown frame above,
                    // and the weapon 18 prop here moves 4 base pixels instead of 5.
                    HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 29, 16413 + (lr * HG.spriteData[349]));
                    if (GameState.weapon == 20) {
                        if (GameState.driveDirection == 1) {
                            sx -= 4;
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 16) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 49, 16475 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        } else {
                            sx -= 4;
                            HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 16) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 49, 16478 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        }
                    }
                    if ((GameState.weapon == 19) && (GameState.cooldownTimer == 0)) {
                        sx--;
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 6) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 48, 0);
                    }
                    if ((GameState.weapon == 18) && (GameState.cooldownTimer == 0)) {
                        sx += 4;
                        HG.drawSprite(g, scrollX + ((GameState.muzzleX + ox + sx) * scaleMul / scaleDiv), GameState.roadY + ((GameState.muzzleY + (GameState.heroBob) + 9) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight, 47, 0);
                    }
                }
            }
        }
        // Drawn last, so the ship covers every pose and prop drawn above. Its frame is 16606 +
        // driveDirection * heroFrames + heroSway: heroFrames 3, driveDirection 1 and heroSway 2
        // give 16611.
        if (GameState.weapon != 17) {
            HG.drawSprite(g, scrollX, GameState.roadY + GameState.heroOffsetY + GameState.roadHeight / 2 - GameState.heroHeight, 144 + GameState.hero, 16606 + (GameState.driveDirection * GameState.heroFrames) + GameState.heroSway);
        }
    }

    /**
     * Draws active enemies. Column 4 is the frame plus 1 (0 means inactive), 0 and 1 give the
     * position, and 7 divided by speedFactor gives the pose type.
     */
    public static final void drawEnemies(Graphics g) {
        // Slots run to enemySlots. Column 4 as frame + 1 gives the sprite 133 + frame, and column
        // 1 is a height relative to groundY.
        for (int i = 0; i < GameState.enemySlots; i++) {
            int freeze = 0;
            if (GameState.enemies[i][4] > 0) {
                int y = 0;
                short frame = (short) (GameState.enemies[i][4] - 1);
                y = GameState.enemies[i][1];
                // Column 7 divided by speedFactor gives the pose: 3 and 4 merge to 3 and 5 becomes
                // 4. Column 5's sign then adds 4, positive for poses 0 to 2 and negative for 3 and
                // 4, so frames 16518 to 16526 are reachable.
                short type = (short) (GameState.enemies[i][7] / GameState.speedFactor);
                if ((type == 3) || (type == 4)) {
                    type = 3;
                }
                if (type == 5) {
                    type = 4;
                }
                if (type < 3) {
                    if (GameState.enemies[i][5] > 0) {
                        type += 4;
                    }
                } else {
                    if (GameState.enemies[i][5] < 0) {
                        type += 4;
                    }
                }
                // The difference is cut to a short before the wrap; the result is then brought
                // into plus or minus half of worldWidth like the other world positions.
                int ex = (short) (GameState.enemies[i][0] - GameState.cameraX);
                y += GameState.groundY;
                if (ex > GameState.worldWidth / 2) {
                    ex -= GameState.worldWidth;
                }
                if (ex < -GameState.worldWidth / 2) {
                    ex += GameState.worldWidth;
                }
                // Column 8 equal to 7 draws a single fixed frame 16521 and skips the health bar
                // and the effect overlay.
                if (GameState.enemies[i][8] != 7) {
                    HG.drawSprite(g, ex, y, 133 + frame, 16518 + type);
                    if (GameState.enemies[i][11] > 0) {
                        int barHeight = 0;
                        int barWidth = 0;
                        // The bar is as wide as the enemy sprite and a quarter as high, at least
                        // 4. Width 40 with health 3 of getTargetHealth 6 gives a 10-pixel-high bar
                        // filled 20 pixels, drawn 2 scaled pixels above the sprite.
                        barWidth = HG.spriteData[4 + ((133 + frame) * 12)];
                        barHeight = barWidth / 4;
                        if (barHeight < 4) {
                            barHeight = 4;
                        }
                        int fill = GameState.enemies[i][11] * barWidth / GameWorld.getTargetHealth();
                        g.setColor(128, 0, 0);
                        g.fillRect(ex, y - (barHeight + 2 * scaleMul / scaleDiv), barWidth, barHeight);
                        g.setColor(252, 0, 0);
                        g.fillRect(ex, y - (barHeight + 2 * scaleMul / scaleDiv), fill, barHeight);
                        g.setColor(255, 255, 255);
                        g.drawRect(ex, y - (barHeight + 2 * scaleMul / scaleDiv), barWidth, barHeight);
                    }
                    // Column 10 picks overlay sprite 50 + value - 1, shown for the first 2 + value
                    // ticks of each 20-tick cycle. The cycle is offset by the slot index, and the
                    // frame is the same position in the cycle: value 2 shows sprite 51 while
                    // (timeLeft + i) % 20 is 0 to 3.
                    if (GameState.enemies[i][10] > 0) {
                        freeze = GameState.enemies[i][10];
                        if (((GameState.timeLeft + i) % 20 >= 0) && ((GameState.timeLeft + i) % 20 < (2 + freeze))) {
                            freeze--;
                            HG.drawSprite(g, ex, y - HG.spriteData[((50 + freeze) * 12) + 5], 50 + freeze, (i + GameState.timeLeft) % 20);
                        }
                    }
                } else {
                    HG.drawSprite(g, ex, y, 133 + frame, 16521);
                }
            }
        }
    }

    /**
     * Ships, skipped entirely in practice mode. Entries draw only when column 7 exceeds 1, and
     * column 2 above 0 selects the second 3-frame animation.
     */
    public static final void drawShips(Graphics g) {
        if (!GameState.practiceMode) {
            for (int i = 0; i < GameState.shipSlots; i++) {
                if (GameState.ships[i][7] > 1) {
                    int frame = 0;
                    int px = (short) (GameState.ships[i][0] - GameState.cameraX);
                    if (GameState.ships[i][2] > 0) {
                        frame = 1;
                    }
                    if (px > GameState.worldWidth / 2) {
                        px -= GameState.worldWidth;
                    }
                    if (px < -GameState.worldWidth / 2) {
                        px += GameState.worldWidth;
                    }
                    // Column 9 equal to 3 adds fallingShipSprite over the ship; column 10 then
                    // selects an extra sprite carried with it.
                    if (GameState.ships[i][9] == 0) {
                        // The animation frame is (frameCounter % (3 * speedFactor)) / speedFactor,
                        // so speedFactor 2 and frameCounter 9 give 3 / 2 = 1, added to 16754 or to
                        // 16757 when column 2 is positive.
                        HG.drawSprite(g, px, GameState.ships[i][1], GameState.shipSprite, 16754 + (frame * 3) + ((GameState.frameCounter % (3 * GameState.speedFactor)) / GameState.speedFactor));
                    }
                    HG.drawSprite(g, px, GameState.ships[i][1], GameState.shipSprite, 16754 + (frame * 3) + ((GameState.frameCounter % (3 * GameState.speedFactor)) / GameState.speedFactor));
                    if (GameState.ships[i][9] == 3) {
                        HG.drawSprite(g, px, GameState.ships[i][1], GameState.fallingShipSprite, 0);
                    }
                    // Column 10 equal to 64 draws sprite 40 at frame 16455. Any other non-zero
                    // value draws enemy sprite 133 + value - 1 at frame 16521, moved right by half
                    // the difference between the ship's width and that sprite's width.
                    if (GameState.ships[i][10] != 0) {
                        if (GameState.ships[i][10] == 64) {
                            HG.drawSprite(g, px, GameState.ships[i][1], 40, 16455);
                        } else {
                            HG.drawSprite(g, px + (HG.spriteData[4 + (GameState.shipSprite * 12)] - HG.spriteData[4 + ((133 + GameState.ships[i][10] - 1) * 12)]) / 2, GameState.ships[i][1], 133 + GameState.ships[i][10] - 1, 16521);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws ground decorations from the lane tiles; the low 4 bits of a tile pick the kind. i runs
     * from -1 to width / tileWidth + 2 so that partly visible tiles at both edges are covered.
     */
    public static final void drawGroundDecor(Graphics g, int cameraX) {
        for (int i = - 1; i <= GameState.width / GameState.tileWidth + 2; i++) {
            // Adding worldLength keeps the index non-negative when i is -1, before the % wraps it.
            short frame = (short) (GameState.groundTiles[(i + (cameraX /
                    GameState.tileWidth) + GameState.worldLength) % GameState.worldLength] & 15);
            int addX = 0;
            int addV = 0;
            // y is footerY plus half the height of sprite 14 (slot 173), and each decoration is
            // raised by its own height so it stands on that line. spriteData[172] is sprite 14's
            // width, the tile pitch.
            int y = GameState.footerY + HG.spriteData[173] / 2;
            // Kinds 1 to 5 map to sprites 15 to 19, 6 to 11 to sprites 18 to 23, 12 and 13 to
            // sprites 24 and 25, and 14 and 15 to the pickup sprite 26. Kind 0 draws nothing.
            if (frame >= 1 && frame <= 5) {
                addX = (i * HG.spriteData[172]) - GameState.tileScroll;
                // Half the difference between the tile and the sprite width is subtracted here,
                // while the pickup branch adds it.
                addX -= (HG.spriteData[172] - HG.spriteData[(15 + (frame - 1)) * 12 + 4]) / 2;
                addV = -HG.spriteData[(15 + (frame - 1)) * 12 + 5];
                HG.drawSprite(g, addX, y + addV, 15 + (frame - 1), 0);
            }
            if (frame >= 12 && frame <= 13) {
                addX = (i * HG.spriteData[172]) - GameState.tileScroll;
                addX -= (HG.spriteData[172] - HG.spriteData[(24 + (frame - 12)) * 12 + 4]) / 2;
                addV = -HG.spriteData[(24 + (frame - 12)) * 12 + 5];
                HG.drawSprite(g, addX, y + addV, 24 + (frame - 12), 0);
            }
            if (frame >= 14 && frame <= 15 && !GameState.freezePickups) {
                short trail = 0;
                // A linear search for the drop slot whose column 0 is this wrapped tile index. It
                // has no upper bound, so every tile of kind 14 or 15 must have a matching slot.
                while (GameState.dropSlots[trail][0] != ((i + (cameraX / GameState.tileWidth) + GameState.worldLength) % GameState.worldLength)) {
                    trail++;
                }
                // Column 2 of a drop slot is its state: 1, 4 and 5 take the clipped sink or rise
                // branch below, and every other state draws the pickup normally.
                if (GameState.dropSlots[trail][2] != 1 && GameState.dropSlots[trail][2] != 4 &&
                        GameState.dropSlots[trail][2] != 5) {
                    addX = (i * HG.spriteData[172]) - GameState.tileScroll;
                    addX += (HG.spriteData[172] - HG.spriteData[316]) / 2;
                    addV = -HG.spriteData[317];
                    HG.drawSprite(g, addX, y + addV, 26, 16395 + (frame - 14));
                    // In state 3 a label is shown: steadily while countdown column 1 exceeds 20 *
                    // speedFactor, and after that only on even timeLeft ticks.
                    if (GameState.dropSlots[trail][2] == 3 && (GameState.dropSlots[trail][1] > (20 * GameState.speedFactor) || ((GameState.timeLeft % 2) == 0))) {
                        short lift = 0;
                        // The label rises as countdown column 1 falls, capped at groundHeight: at
                        // speedFactor 1 and factor 1, a countdown of 60 lifts it 40 pixels.
                        lift = (short) ((((100) * GameState.speedFactor) - (GameState.dropSlots[trail][1])) * scaleMul / (scaleDiv * GameState.speedFactor));
                        if (lift > GameState.groundHeight) {
                            lift = GameState.groundHeight;
                        }
                        // the label sits above the tile, raised by the remaining countdown
                        int labelX = (i * HG.spriteData[172]) - GameState.tileScroll + (HG.spriteData[172] - HG.spriteData[652]) / 2;
                        int labelY = y - HG.spriteData[653] - lift;
                        HG.drawSprite(g, labelX, labelY, GameState.animations[17][5], GameState.animations[17][6]);
                        // Column 3 below 1000 is printed as a number. From 1000 to 1999, icon =
                        // value - 1000 picks sprite 52 frame ((icon - 1) % 5) + ((icon - 1) / 5) *
                        // 16, so 1007 gives frame 1 + 16 = 17. Values of 2000 or more show only
                        // the label.
                        if (GameState.dropSlots[trail][3] < 1000) {
                            short value = GameState.dropSlots[trail][3];
                            HG.drawText(g, labelX + HG.spriteData[652] / 2, labelY - (HG.spriteData[917] - HG.spriteData[653]) / 2, "" + value, 99, 1, 76, 0, 0);
                        } else if (GameState.dropSlots[trail][3] < 2000) {
                            short icon = 0;
                            icon = (short) (GameState.dropSlots[trail][3] - 1000);
                            short iconFrame = 0;
                            iconFrame = (short) (((icon - 1) % 5) + ((icon - 1) / 5) * 16);
                            HG.drawSprite(g, labelX - (HG.spriteData[628] - HG.spriteData[652]) / 2, labelY - (HG.spriteData[629] - HG.spriteData[653]) / 2, 52, iconFrame);
                        }
                    }
                } else {
                    short sinkY = 0;
                    // sinkY is the countdown in whole speedFactor units, scaled; states 4 and 5
                    // subtract it from 16 scaled pixels, so their offset moves the opposite way.
                    sinkY = (short) (GameState.dropSlots[trail][1] * scaleMul / (scaleDiv * GameState.speedFactor));
                    if (GameState.dropSlots[trail][2] == 4 || GameState.dropSlots[trail][2] == 5) {
                        sinkY = (short) ((16 * scaleMul / scaleDiv) - sinkY);
                    }
                    addX = (i * HG.spriteData[172]) - GameState.tileScroll;
                    addX += (HG.spriteData[172] - HG.spriteData[316]) / 2;
                    addV = -HG.spriteData[317];
                    // Clipping to the tile lets the sprite slide by sinkY and appear to sink, or to
                    // rise in states 4 and 5, which count from 16 downward.
                    g.clipRect(addX, y + addV, HG.spriteData[316], HG.spriteData[317]);
                    HG.drawSprite(g, addX, y + addV + sinkY, 26, 16395 + (frame - 14));
                    HG.resetClip(g);
                }
            }
            if (frame >= 6 && frame <= 11) {
                addX = (i * HG.spriteData[172]) - GameState.tileScroll;
                addX -= (HG.spriteData[172] - HG.spriteData[(18 + (frame - 6)) * 12 + 4]) / 2;
                addV = -HG.spriteData[(18 + (frame - 6)) * 12 + 5];
                HG.drawSprite(g, addX, y + addV, 18 + (frame - 6), 0);
            }
        }
    }

    public static final void drawAimLine(Graphics g) {
        int kx = 0;
        // kx is the hero's wrapped screen x; both lines start at the muzzle, offset by half the
        // width of sprite 46 (slot 556) and dropped by its height slot 557.
        kx = GameState.heroX - GameState.cameraX;
        if (kx > GameState.worldWidth / 2) {
            kx -= GameState.worldWidth;
        }
        if (kx < -GameState.worldWidth / 2) {
            kx += GameState.worldWidth;
        }
        g.setColor(63, 0, 0);
        // Nine copies of the dark line, offset by -1 to 1 on each axis, make a 3-pixel-thick line;
        // the lighter single line drawn over it gives the outlined look.
        for (int dx = - 1; dx <= 1; dx++) {
            for (int dy = - 1; dy <= 1; dy++) {
                g.drawLine(2 * scaleMul / scaleDiv + dx + kx + HG.spriteData[556] / 2 +
                                GameState.muzzleX * scaleMul / scaleDiv, 6 * scaleMul / scaleDiv + dy + GameState.roadY +
                                ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 -
                                GameState.heroHeight + HG.spriteData[557],
                        dx + kx + HG.spriteData[556] / 2 +
                                ((GameState.muzzleX + 5) * scaleMul / scaleDiv) + GameState.beamOffsetX, dy +
                                GameState.beamY + 2 * scaleMul / scaleDiv);
            }
        }
        g.setColor(127, 63, 63);
        g.drawLine(2 * scaleMul / scaleDiv + kx + HG.spriteData[556] / 2 +
                        GameState.muzzleX * scaleMul / scaleDiv, 6 * scaleMul / scaleDiv + GameState.roadY +
                        ((GameState.muzzleY + (GameState.heroBob)) * scaleMul / scaleDiv) + GameState.roadHeight / 2 - GameState.heroHeight +
                        HG.spriteData[557],
                kx + HG.spriteData[556] / 2 + ((GameState.muzzleX + 5)
                        * scaleMul / scaleDiv) + GameState.beamOffsetX, GameState.beamY + 2 * scaleMul / scaleDiv);
        int frame = 0;
        // The aim sprite's frame is beamTimer / speedFactor + 1, except above roadY, where frame 0
        // is forced.
        frame = (GameState.beamTimer / GameState.speedFactor + 1);
        if (GameState.beamY < GameState.roadY) {
            frame = 0;
        }
        // The first frame the aim reaches roadY locks it and calls GameWorld.addSplash once. It
        // does not fire again while beamSplashed stays set.
        if (GameState.beamY >= GameState.roadY && !GameState.beamSplashed) {
            GameState.beamSplashed = true;
            GameWorld.addSplash(GameState.heroX + HG.spriteData[556] / 2 + ((GameState.muzzleX + 5) * scaleMul / scaleDiv));
        }
        // Sprite 46 is drawn at the beam point, using the same x as the line ends without the
        // half-width term.
        HG.drawSprite(g, kx + ((GameState.muzzleX + 5) * scaleMul / scaleDiv) + GameState.beamOffsetX, GameState.beamY, 46, frame);
    }

    public static final void drawRockets(Graphics g) {
        // A fixed table of 25 rockets. Column 4 is the type (0 means empty), column 6 the phase
        // (0, 1 or 2), and column 5 a counter the phases read.
        for (int i = 0; i < 25; i++) {
            int px = GameState.rockets[i][0] - GameState.cameraX;
            if (px > GameState.worldWidth / 2) {
                px -= GameState.worldWidth;
            }
            if (px < -GameState.worldWidth / 2) {
                px += GameState.worldWidth;
            }
            int py = GameState.rockets[i][1];
            short type = GameState.rockets[i][4];
            if (type != 0) {
                if (GameState.rockets[i][6] == 0) {
                    if (type >= 1 && type <= 9) {
                        HG.drawSprite(g, px, py, GameState.animations[5][5], GameState.animations[5][6]);
                    }
                    if (type == 18) {
                        HG.drawSprite(g, px, py, 47, 0);
                    }
                    if (type == 15) {
                        HG.drawSprite(g, px, py, 44, 0);
                    }
                    if (type == 19) {
                        HG.drawSprite(g, px, py, 48, ((GameState.timeLeft % (2 * GameState.speedFactor)) / GameState.speedFactor));
                    }
                    if (type == 20) {
                        if (GameState.rockets[i][7] > 0) {
                            HG.drawSprite(g, px, py, 49, 16475 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        } else {
                            HG.drawSprite(g, px, py, 49, 16478 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        }
                    }
                }
                if (GameState.rockets[i][6] == 1) {
                    if (type >= 1 && type <= 9) {
                        HG.drawSprite(g, px, py, 41, (GameState.timeLeft % 2));
                    }
                    if (type == 18) {
                        int frame = 0;
                        // Type 18 in phase 1 counts down through frames 0 to 2 in steps of 20 *
                        // speedFactor: column 5 at 25 with speedFactor 1 gives frame 1. A negative
                        // counter would give a frame above 2, so it is capped.
                        frame = 2 - (GameState.rockets[i][5] / (20 * GameState.speedFactor));
                        if (frame > 2) {
                            frame = 2;
                        }
                        HG.drawSprite(g, px, py, 47, frame);
                    }
                    if (type == 15) {
                        HG.drawSprite(g, px, py, 44, 0);
                    }
                    if (type == 19) {
                        HG.drawSprite(g, px, py, 48, 2 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                    }
                    if (type == 20) {
                        if (GameState.rockets[i][7] > 0) {
                            HG.drawSprite(g, px, py, 49, 16475 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        } else {
                            HG.drawSprite(g, px, py, 49, 16478 + ((GameState.timeLeft % (3 * GameState.speedFactor)) / GameState.speedFactor));
                        }
                    }
                }
                if (GameState.rockets[i][6] == 2) {
                    if (type >= 1 && type <= 9) {
                        if (type == 3 || type == 6 || type == 9) {
                            // In phase 2 column 5 goes negative, and -column5 / speedFactor must
                            // stay below slot 1 of sprite 68's record (index 817) for the frame to
                            // draw. The frame 16500 - column5 / speedFactor rises as the counter
                            // falls; types 3, 6 and 9 use sprite 68 and the others sprite 67.
                            if (HG.spriteData[817] > ((GameState.rockets[i][5] * - 1) / GameState.speedFactor)) {
                                HG.drawSprite(g, px, py, 68, 16500 - (GameState.rockets[i][5] / GameState.speedFactor));
                            }
                        } else if (HG.spriteData[805] > ((GameState.rockets[i][5] * - 1) / GameState.speedFactor)) {
                            HG.drawSprite(g, px, py, 67, 16496 - (GameState.rockets[i][5] / GameState.speedFactor));
                        }
                    }
                    if (type == 18 || type == 13) {
                        if (HG.spriteData[817] > (GameState.rockets[i][5] * - 1)) {
                            // Types 18 and 13 are centred by half the size difference between
                            // sprite 68 and sprite 47 (slots 820, 821, 568 and 569). Their frame
                            // steps 16500 + (4 - (4 + counter) % 20).
                            HG.drawSprite(g, px - (short) ((HG.spriteData[820] - HG.spriteData[568]) / 2), py - (HG.spriteData[821] - HG.spriteData[569]) / 2, 68, 16500 + (4 - (4 + (GameState.rockets[i][5] / GameState.speedFactor)) % 20));
                        }
                    }
                    if (type == 19) {
                        HG.drawSprite(g, px, py, 48, 1);
                    }
                    if (type == 20) {
                        if (HG.spriteData[817] > ((GameState.rockets[i][5] * - 1) / GameState.speedFactor)) {
                            // Type 20 draws five copies, one at the centre and four at the
                            // corners, spread by off = half of sprite 68's width * -column5 / slot
                            // 1 of its record. Width 20, slot value 10 and column 5 at -4 give off
                            // = 10 * 4 / 10 = 4.
                            int off = 0;
                            off = (short) (HG.spriteData[820] / 2);
                            off = (short) (off * ((GameState.rockets[i][5] * - 1)) / HG.spriteData[817]);
                            HG.drawSprite(g, px - off, py - off, 68, 16500 - (GameState.rockets[i][5] / GameState.speedFactor));
                            HG.drawSprite(g, px - off, py + off, 68, 16500 - (GameState.rockets[i][5] / GameState.speedFactor));
                            HG.drawSprite(g, px + off, py - off, 68, 16500 - (GameState.rockets[i][5] / GameState.speedFactor));
                            HG.drawSprite(g, px + off, py + off, 68, 16500 - (GameState.rockets[i][5] / GameState.speedFactor));
                            HG.drawSprite(g, px, py, 68, 16500 - (GameState.rockets[i][5] / GameState.speedFactor));
                        }
                    }
                }
            }
        }
    }

    /**
     * Swing states 10 to 12 draw a crosshair moving with throwPower; other states draw a charge bar
     * filled by throwPower / throwPowerMax. throwPowerMax must be non-zero.
     */
    public static final void drawPowerMeter(Graphics g) {
        // cx is the hero's wrapped screen x plus the scaled muzzle offset and half the width of
        // sprite 30 (slot 364), the same start used for kx in drawPlayerSprite.
        int cx = GameState.heroX - GameState.cameraX + (GameState.muzzleX * scaleMul / scaleDiv) + HG.spriteData[364] / 2;
        if (cx > GameState.worldWidth / 2) {
            cx -= GameState.worldWidth;
        }
        if (cx < -GameState.worldWidth / 2) {
            cx += GameState.worldWidth;
        }
        // cy is shipCruiseY plus half the height of the ship sprite, so the meter sits at the
        // middle of the ship's cruise line.
        short cy = (short) (GameState.shipCruiseY + (HG.spriteData[5 + ((GameState.shipSprite * 12))] / 2));
        if (GameState.weapon >= 10 && GameState.weapon <= 12) {
            short offset = 0;
            // The crosshair moves across half the screen width as throwPower goes from 0 to
            // throwPowerMax; negative power moves it left. It is drawn as 3-pixel black bars under
            // 1-pixel white lines, each arm 8 scaled pixels long.
            offset = (short) (GameState.width / 2 * GameState.throwPower / GameState.throwPowerMax);
            g.setColor(0, 0, 0);
            g.fillRect(cx + offset + 0 * scaleMul / scaleDiv - 1, cy - 8 * scaleMul / scaleDiv - 1, 3, 16 * scaleMul / scaleDiv + 3);
            g.fillRect(cx + offset - 8 * scaleMul / scaleDiv - 1, cy + 0 * scaleMul / scaleDiv - 1, 16 * scaleMul / scaleDiv + 3, 3);
            g.setColor(255, 255, 255);
            g.drawLine(cx + offset + 0 * scaleMul / scaleDiv, cy - 8 * scaleMul / scaleDiv, cx + offset + 0 * scaleMul / scaleDiv, cy + 8 * scaleMul / scaleDiv);
            g.drawLine(cx + offset - 8 * scaleMul / scaleDiv, cy + 0 * scaleMul / scaleDiv, cx + offset + 8 * scaleMul / scaleDiv, cy + 0 * scaleMul / scaleDiv);
        } else {
            short fill = 0;
            // The fill uses the width of sprite 28 (slot 340) less 4, so full power fills the
            // inner span inside the 2-pixel inset. The black pass is drawn 1 pixel out on each
            // side to outline the white bar.
            fill = (short) ((HG.spriteData[340] - 4) * GameState.throwPower / GameState.throwPowerMax);
            g.setColor(0, 0, 0);
            g.drawRect(cx - HG.spriteData[340] / 2 - 1,
                    cy - 1,
                    HG.spriteData[340] + 2,
                    6 * scaleMul / scaleDiv + 2);
            g.fillRect(cx + 2 - HG.spriteData[340] / 2 - 1,
                    cy + 2 - 1, fill + 2, 6 * scaleMul / scaleDiv - 4 + 2);
            g.setColor(255, 255, 255);
            g.drawRect(cx - (HG.spriteData[340] / 2), cy, HG.spriteData[340], 6 * scaleMul / scaleDiv);
            g.fillRect(cx + 2 - (HG.spriteData[340] / 2), cy + 2, fill, 6 * scaleMul / scaleDiv - 4);
        }
    }

    /**
     * With switchTimer at 0, only the current item slot is shown. While switchTimer runs, a strip of
     * owned items opens and closes over its first and last 5 ticks.
     */
    public static final void drawItemBar(Graphics g) {
        // The single slot uses sprite 27, icon frame (weapon - 1) % 5 + (weapon - 1) / 5 * 16 from
        // sprite 52 (weapon 8 gives 2 + 16 = 18), and the ammo count at the slot's right edge.
        // Nothing is drawn in state 21.
        if (GameState.switchTimer == 0) {
            if (GameState.state != 21) {
                short iconFrame = (short) ((GameState.weapon - 1) % 5 + (GameState.weapon - 1) / 5 * 16);
                HG.drawSprite(g, 0, GameState.height - HG.spriteData[329], 27, 0);
                HG.drawSprite(g, 1 * scaleMul / scaleDiv, GameState.height - HG.spriteData[329] + 4 * scaleMul / scaleDiv, 52, iconFrame);
                HG.drawText(g, HG.spriteData[328] - 2 * scaleMul / scaleDiv, GameState.height - 2 * scaleMul / scaleDiv, "" + GameState.ammo[GameState.weapon], 99, 34, 75, 0, 0);
            }
        }
        if (GameState.switchTimer > 0) {
            if (GameState.state != 21) {
                // While switchTimer is above 30 * speedFactor - 10 the label is held at x 2; after
                // that it moves 4 pixels left on every draw.
                if (GameState.switchTimer > 30 * GameState.speedFactor - 10) {
                    GameState.weaponLabelX = 2;
                } else {
                    GameState.weaponLabelX -= 4;
                }
                short owned = 0;
                // Counts owned entries among ammo indices 0 to 20, which caps how many slots the
                // strip can show.
                for (int i = 0; i < 21; i++) {
                    if (GameState.ammo[i] > 0) {
                        owned++;
                    }
                }
                // Slots are the width of sprite 27 less 4 scaled pixels and fill the screen width
                // less 30 scaled: 240 - 30 = 210 with 24-pixel slots gives 8, cut to the owned
                // count.
                GameState.weaponSlotWidth = (short) (HG.spriteData[328] - 4 * scaleMul / scaleDiv);
                GameState.weaponSlots = (short) ((GameState.width - 30 * scaleMul / scaleDiv) / GameState.weaponSlotWidth);
                if (GameState.weaponSlots > owned) {
                    GameState.weaponSlots = owned;
                }
                // At both ends of the timer the strip scales with the tick count. At switchTimer 5
                // slots are full width, at 1 they are a fifth, and the cursor drops 10 scaled
                // pixels. Near 30 * speedFactor they grow from 0 while the cursor offset falls
                // from 10 scaled pixels to 0.
                if (GameState.switchTimer <= 5) {
                    GameState.weaponSlotWidth = (short) (GameState.weaponSlotWidth * GameState.switchTimer / 5);
                    GameState.weaponCursorOffset = (byte) (10 * scaleMul / scaleDiv);
                } else if (GameState.switchTimer >= 30 * GameState.speedFactor - 5) {
                    GameState.weaponSlotWidth = (short) (GameState.weaponSlotWidth * (30 * GameState.speedFactor - GameState.switchTimer) / 5);
                    GameState.weaponCursorOffset = (byte) ((5 - (30 * GameState.speedFactor - GameState.switchTimer)) * scaleMul / scaleDiv * 2);
                } else {
                    GameState.weaponCursorOffset = 0;
                }
                // Slots are drawn from last to first, so slot 0 is drawn last. Each slot's item
                // comes from GameWorld.stepWeapon(switchPreview, i), and the slot background
                // alternates frames 0 and 1.
                for (int i = GameState.weaponSlots - 1; i >= 0; i--) {
                    byte item = GameWorld.stepWeapon((byte) GameState.switchPreview, (byte) i);
                    short iconFrame = (short) ((item - 1) % 5 + (item - 1) / 5 * 16);
                    HG.drawSprite(g, i * GameState.weaponSlotWidth, GameState.height - HG.spriteData[329], 27, i % 2);
                    HG.drawSprite(g, 1 * scaleMul / scaleDiv +
                                    i * GameState.weaponSlotWidth,
                            GameState.height - HG.spriteData[329] + 4 * scaleMul / scaleDiv,
                            52, iconFrame);
                    HG.drawText(g, HG.spriteData[328] - 2 * scaleMul / scaleDiv +
                                    i * GameState.weaponSlotWidth,
                            GameState.height - 2 * scaleMul / scaleDiv, "" + GameState.ammo[item],
                            99, 34, 75, 0, 0);
                }
                // Keeps the selection inside the visible slots. The search below then moves it to
                // the slot holding the current action.
                if (GameState.switchSlot > GameState.weaponSlots - 1) {
                    GameState.switchSlot = (byte) (GameState.weaponSlots - 1);
                }
                // If the selected slot does not hold the current weapon, the last slot that does
                // becomes the selection; if none does, switchSlot keeps its clamped value.
                if (GameWorld.stepWeapon((byte) GameState.switchPreview, GameState.switchSlot) != GameState.weapon) {
                    for (int i = 0; i < GameState.weaponSlots; i++) {
                        if (GameWorld.stepWeapon((byte) GameState.switchPreview, (byte) i) == GameState.weapon) {
                            GameState.switchSlot = (byte) i;
                        }
                    }
                }
                // The cursor sprite 53 sits above the selected slot, raised by sprite 53's height
                // slot 641 and lowered by weaponCursorOffset during the open and close ticks.
                HG.drawSprite(g, GameState.switchSlot * GameState.weaponSlotWidth + 2 * scaleMul / scaleDiv,
                        GameState.height - HG.spriteData[641] + GameState.weaponCursorOffset, 53, 0);
                // While an arcade round is ending, text 15 replaces the weapon label. Its colour
                // alternates between 0xff0000 and 0xffffff each timeLeft tick, and the method
                // returns here.
                if (GameState.roundEndCountdown > 0 && GameState.arcadeMode && GameState.roundEndReason > 0) {
                    HG.drawText(g, 0, GameState.height - HG.spriteData[329], HG.getText(15), 1,
                            32, 0, 0xff0000 + ((GameState.timeLeft % 2) * 0xffff), 0xffffff);
                    return;
                }
                // The label is text 142 + weapon, drawn at weaponLabelX, which this method moves
                // each frame.
                HG.drawText(g, GameState.weaponLabelX, GameState.height - HG.spriteData[329],
                        HG.getText(142 + GameState.weapon), 1, 32, 0, 0xffffff, 0xffffff);
            }
        }
    }


    /**
     * Builds a text layout as Object[3]: [0] is an int[14] state block, [1] holds the item Vector
     * and [2] holds the per-item info Vector. The state slots are 0 flags, 1 arrow sprite (0 means
     * none), 2 box width, 3 box height, 4 scroll mode, 5 and 6 scroll x and y, 8 eased target y, 9
     * and 10 per-tick scroll steps, 11 and 12 content width and height, and 13 the hold ticks
     * before a ticker starts moving. Unset slots start at 0 as Java arrays do, so state[4] == 0 means
     * free scrolling by state[9] and state[10].
     */
    public static final Object[] createTextLayout(int width, int height, int flags, int arrowSprite, int holdTime) {
        Object[] layout = new Object[3];
        int[] state = new int[14];
        state[0] = flags;
        state[2] = width;
        // The hold time is kept in frames, so it stays the same length in seconds whatever
        // speedFactor is.
        state[13] = holdTime * GameState.speedFactor;
        // A layout with an arrow sprite gives 6 scaled pixels of its width to the arrow column at
        // the right edge.
        if (arrowSprite != 0) {
            state[2] -= 6 * scaleMul / scaleDiv;
        }
        state[3] = height;
        state[1] = arrowSprite;
        state[8] = 0;
        Vector items = new Vector();
        Vector itemInfos = new Vector();
        layout[0] = state;
        layout[1] = items;
        layout[2] = itemInfos;
        return layout;
    }


    /**
     * Appends one item to a layout and grows the content extent in state[11] and state[12]. Items can be
     * a String, a Byte (a vertical spacer of that many pixels), an Integer (a sprite id) or a
     * TextItem (a sprite followed by text). info[3] selects the font and info[0] holds the
     * alignment bits. info[1] and info[2] are overwritten with the item's measured width and
     * height. Any other object type is silently ignored.
     */
    public static final void addTextItem(Object[] layout, Object item, int[] info) {
        // Adds under a lock on the layout array, the same lock drawTextLayout and setScrollStep
        // take, so items are not added halfway through a draw on another thread.
        synchronized (layout) {
            int[] state = (int[]) layout[0];
            Vector items = (Vector) layout[1];
            Vector itemInfos = (Vector) layout[2];
            int tmpw = 0;
            int tmph = 0;
            if (item instanceof String) {
                tmph = HG.fontHeight(info[3]);
                tmpw = 0;
                // Flag bit 1 keeps a string on one line. With bits 1 and 4 both set, items sit
                // side by side (widths add, height is the tallest); with bit 1 alone they stack
                // (heights add, width is the widest).
                if ((state[0] & 1) == 1) {
                    items.addElement(item);
                    itemInfos.addElement(info);
                    tmpw = GameState.fonts[info[3]].stringWidth((String) item);
                    info[1] = tmpw;
                    info[2] = tmph;
                    if ((state[0] & 5) == 5) {
                        state[11] += tmpw;
                        state[12] = Math.max(state[12], tmph);
                    } else {
                        state[11] = Math.max(state[11], tmpw);
                        state[12] += tmph;
                    }
                } else {
                    // Without bit 1 the string is wrapped to the box width, and every wrapped line
                    // is stored with the same info array. Each line adds one font height, and the
                    // content width is counted as the full box width.
                    String[] strs = HG.wrapText((String) item, GameState.fonts[info[3]], state[2], 0);
                    tmpw = state[2];
                    info[1] = tmpw;
                    info[2] = tmph;
                    for (int i = 0; i < strs.length; i++) {
                        items.addElement(strs[i]);
                        itemInfos.addElement(info);
                        state[12] += tmph;
                    }
                    state[11] = Math.max(state[11], tmpw);
                }
            }
            // A Byte spacer only adds height. Its width stays 0, so on its own it leaves state[11] at
            // 0, and the draw routine draws nothing while state[11] is 0.
            if (item instanceof Byte) {
                tmpw = 0;
                tmph = ((Byte) item).byteValue();
                info[1] = 0;
                info[2] = tmph;
                state[12] += tmph;
                items.addElement(item);
                itemInfos.addElement(info);
            }
            // A sprite item adds its height and stores its width in info[1], but leaves state[11]
            // unchanged.
            if (item instanceof Integer) {
                short sprite = ((Integer) item).shortValue();
                tmpw = HG.spriteData[4 + ((sprite) * 12)];
                tmph = HG.spriteData[5 + (sprite * 12)];
                info[1] = tmpw;
                info[2] = tmph;
                state[12] += tmph;
                items.addElement(item);
                itemInfos.addElement(info);
            }
            // A TextItem row is as tall as the taller of its sprite and font, and as wide as the
            // sprite plus the text; like a sprite, it does not change state[11].
            if (item instanceof TextItem) {
                int fontH = 0;
                TextItem textItem = (TextItem) item;
                short sprite = textItem.sprite;
                String str = textItem.text;
                tmph = HG.spriteData[5 + (sprite * 12)];
                fontH = HG.fontHeight(info[3]);
                tmpw = 0;
                if (fontH > tmph) {
                    tmph = fontH;
                }
                tmpw = HG.spriteData[4 + (sprite * 12)] + GameState.fonts[info[3]].stringWidth(str);
                info[1] = tmpw;
                info[2] = tmph;
                state[12] += tmph;
                items.addElement(item);
                itemInfos.addElement(info);
            }
        }
    }

    /**
     * Draws a layout clipped to its box at (x, y), advancing its scroll state by one step unless
     * GameState.paused is set. The anchor uses the MIDP Graphics bits: 1 horizontal centre, 8
     * right, 2 vertical centre, 32 bottom. 4|16 (top-left) leaves x and y as given. Nothing is
     * drawn while the content width or height is 0.
     */
    public static final void drawTextLayout(Graphics g, Object[] layout, int x, int y, int anchor) {
        synchronized (layout) {
            int[] state = (int[]) layout[0];
            if (state[11] != 0) {
                if (state[12] != 0) {
                    // When the whole content fits in the box and there is an arrow sprite, the box
                    // moves right by half the 6-scaled-pixel arrow reserve.
                    if (state[3] >= state[12]) {
                        if (state[1] != 0) {
                            x += 6 * scaleMul / (2 * scaleDiv);
                        }
                    }
                    Vector items = (Vector) layout[1];
                    Vector itemInfos = (Vector) layout[2];
                    int xx = 0;
                    int yy = 0;
                    // anchor 0 skips all adjustment; the centre tests come before right and
                    // bottom, so a value holding both takes the centre.
                    if (anchor != 0) {
                        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                            x -= state[2] / 2;
                        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                            x -= state[2];
                        }
                        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                            y -= state[3] / 2;
                        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                            y -= state[3];
                        }
                    }
                    if (!GameState.paused) {
                        // Mode 0 moves the scroll position by the steps set through
                        // setScrollStep every frame.
                        if (state[4] == 0) {
                            state[5] += state[9];
                            state[6] += state[10];
                        }
                        // Mode 1 eases state[6] toward the target in state[8] by a fraction taken from
                        // easing, and by at least 1 pixel so it always arrives. For example, a
                        // distance of 10 with a ratio of 1/4 gives steps of 2, 2, 1, 1 and so on.
                        if (state[4] == 1) {
                            if (state[8] < state[6]) {
                                xx = (state[6] - state[8]) * GameState.easing[GameState.speedFactor * 2] / GameState.easing[GameState.speedFactor * 2 + 1];
                                if (xx == 0) {
                                    xx = 1;
                                }
                                state[6] -= xx;
                            }
                            if (state[8] > state[6]) {
                                xx = (state[8] - state[6]) * GameState.easing[GameState.speedFactor * 2] / GameState.easing[GameState.speedFactor * 2 + 1];
                                if (xx == 0) {
                                    xx = 1;
                                }
                                state[6] += xx;
                            }
                        }
                    }
                    // Flag bit 2 loops the scroll: positions wrap modulo the content size and
                    // negative results are moved back into range, so a step of -3 from 1 on width
                    // 100 gives 98.
                    if ((state[0] & 2) == 2) {
                        state[5] %= state[11];
                        state[6] %= state[12];
                        if (state[5] < 0) {
                            state[5] += state[11];
                        }
                        if (state[6] < 0) {
                            state[6] += state[12];
                        }
                    } else if ((state[0] & 5) == 5) {
                        if (state[11] > state[2]) {
                            if (state[13] > 0) {
                                state[13]--;
                                state[5] = 0;
                            } else {
                                state[5] %= state[11];
                                state[6] = 0;
                            }
                        } else {
                            state[5] = 0;
                            state[9] = 0;
                        }
                    } else if ((state[0] & 8) == 8) {
                        if (state[5] > state[11] - state[2] || state[5] < 0) {
                            state[9] *= - 1;
                        }
                        if (state[6] > state[12] - state[3] || state[6] < 0) {
                            state[10] *= - 1;
                        }
                    } else {
                        // Default mode clamps the scroll into the content range. When content is
                        // shorter than the box, vertical scrolling is switched off entirely, and
                        // the easing target state[8] is bounded the same way.
                        state[5] = clamp(state[5], 0, state[11] - state[2]);
                        if (state[12] > state[3]) {
                            state[6] = clamp(state[6], 0, state[12] - state[3]);
                        } else {
                            state[6] = 0;
                            state[10] = 0;
                        }
                        if (state[8] < 0) {
                            state[8] = 0;
                        }
                        if (state[8] > state[12] - state[3]) {
                            state[8] = state[12] - state[3];
                        }
                    }
                    // Saves the current clip, read from HG's clip fields, so it can be
                    // restored at the end. The box is intersected with that clip.
                    HG.resetClip(g);
                    int oldClipY = HG.clipY;
                    int oldClipX = HG.clipX;
                    int oldClipH = HG.clipH;
                    int oldClipW = HG.clipW;
                    xx = 0;
                    // cW is the smaller of the box width and the part of the old clip right of x:
                    // an old clip 0 to 240 with the box at x 200 and width 80 gives cW 40.
                    int cX = Math.max(oldClipX, x);
                    int cY = Math.max(oldClipY, y);
                    int cW = Math.min((oldClipX - x + oldClipW), state[2]);
                    int cH = Math.min((oldClipY - y + oldClipH), state[3]);
                    // Returns before the clip is changed, so a box wholly outside the current clip
                    // draws nothing and leaves the clip as it was.
                    if (cW <= 0 || cH <= 0) {
                        return;
                    }
                    HG.setClip(g, cX, cY, cW, cH);
                    HG.resetClip(g);
                    if (cY >= y) {
                        cY = y;
                    }
                    if (cX >= x) {
                        cX = x;
                    }
                    // With no horizontal step, items are laid out top to bottom starting at
                    // -state[6]. Otherwise the horizontal ticker path below is taken.
                    if (state[9] == 0) {
                        int pos = 0;
                        int posEnd = 0;
                        int ndx = 0;
                        int scroll = state[6];
                        posEnd = scroll + state[3];
                        pos = -scroll;
                        int i = 0;
                        while (i < items.size()) {
                            Object item = items.elementAt(i);
                            int[] info = (int[]) itemInfos.elementAt(i);
                            if (pos + info[2] < 0) {
                                pos += info[2];
                            } else {
                                ndx = 0;
                                int ty = pos + cY;
                                if (item instanceof String) {
                                    // Alignment bits in info[0]: 1 centre, 8 right, anything else
                                    // left. ndx carries the matching anchor to drawText.
                                    switch (info[0] & 13)
                                    {
                                        default:
                                            xx = cX;
                                            ndx = 0;
                                            break;
                                        case 1:
                                            xx = cX + cW / 2;
                                            ndx = 1;
                                            break;
                                        case 8:
                                            xx = cX + cW;
                                            ndx = 2;
                                            break;
                                    }
                                    // Only a masked value of 2 changes y: the text is placed at
                                    // the vertical middle of the clipped box and 16 is added to
                                    // the anchor passed to drawText.
                                    switch (info[0] & 50)
                                    {
                                        case 2:
                                            ty = cY + cH / 2;
                                            ndx += 16;
                                            break;

                                        default:
                                            break;
                                    }
                                    HG.resetClip(g);
                                    HG.drawText(g, xx, ty, (String) item, info[3], ndx, info[4], info[5], info[6]);
                                }
                                if (item instanceof Integer) {
                                    int itemX = 0;
                                    short sprite = ((Integer) item).shortValue();
                                    switch (info[0] & 13)
                                    {
                                        default:
                                            itemX = cX;
                                            break;
                                        case 1:
                                            itemX = cX + (cW - info[1]) / 2;
                                            break;
                                        case 8:
                                            itemX = cX + cW - info[1];
                                            break;
                                    }
                                    HG.drawSprite(g, itemX, ty, sprite, info[5]);
                                }
                                if (item instanceof TextItem) {
                                    int spriteDy = 0;
                                    int itemX = 0;
                                    TextItem textItem = (TextItem) item;
                                    short sprite = textItem.sprite;
                                    String str = textItem.text;
                                    // In a TextItem row the sprite and the text are each centred
                                    // in the row height info[2], and the text starts right after
                                    // the sprite's width.
                                    spriteDy = (short) ((info[2] - HG.spriteData[(sprite * 12) + 5]) / 2);
                                    ndx = (short) ((info[2] - GameState.fonts[info[3]].getHeight()) / 2);
                                    switch (info[0] & 13)
                                    {
                                        default:
                                            itemX = cX;
                                            break;
                                        case 1:
                                            itemX = cX + (cW - info[1]) / 2;
                                            break;
                                        case 8:
                                            itemX = cX + cW - info[1];
                                            break;
                                    }
                                    HG.drawSprite(g, itemX, ty + spriteDy, sprite, 0);
                                    itemX += HG.spriteData[(sprite * 12) + 4];
                                    HG.resetClip(g);
                                    HG.drawText(g, itemX, ty + ndx, str, info[3], 0, info[4], info[5], info[6]);
                                }
                                pos += info[2];
                                if (pos > posEnd) {
                                    break;
                                }
                            }
                            i++;
                        }
                    } else {
                        int pos = 0;
                        int posEnd = 0;
                        int scroll = state[5];
                        posEnd = scroll + state[2];
                        // The horizontal ticker starts at -state[5]. Items wholly to the left are
                        // skipped by their width in info[1].
                        pos = -scroll;
                        int i = 0;
                        while (i < items.size()) {
                            Object item = items.elementAt(i);
                            int[] info = (int[]) itemInfos.elementAt(i);
                            if (pos + info[1] < 0) {
                                pos += info[1];
                            } else {
                                int tx = pos + cX;
                                yy = 0;
                                if (item instanceof String) {
                                    int textAnchor = 0;
                                    // The masked bits place ticker text at the box bottom (anchor
                                    // 32) by default, at its middle for 2 (anchor 16) and at its
                                    // top for 16 (anchor 0).
                                    switch (info[0] & 50)
                                    {
                                        default:
                                            yy = cY + cH;
                                            textAnchor = 32;
                                            break;
                                        case 2:
                                            yy = cY + cH / 2;
                                            textAnchor = 16;
                                            break;
                                        case 16:
                                            yy = cY;
                                            textAnchor = 0;
                                            break;
                                    }
                                    String str = (String) item;
                                    if (state[9] == 0) {
                                        str = str + str;
                                    }
                                    HG.resetClip(g);
                                    // The string is drawn twice end to end from tx, and the loop
                                    // then advances pos by the item's measured width.
                                    HG.drawText(g, tx, yy, str + str, info[3], textAnchor, info[4], info[5], info[6]);
                                }
                                pos += info[1];
                                if (pos > posEnd) {
                                    break;
                                }
                            }
                            i++;
                        }
                    }
                    // The clip is opened to the full screen so the arrows in the right margin are
                    // not cut by the box clip.
                    HG.setClip(g, 0, 0, GameState.width, GameState.height);
                    HG.resetClip(g);
                    // The up arrow (frame 0) shows at the top right once scrolled down, and the
                    // down arrow (frame 1) while content remains below. With content 100 and box
                    // 40, scroll 30 gives 40 < 70, so it shows; scroll 60 gives 40 < 40, so it
                    // does not.
                    if (state[1] != 0) {
                        int arrowH = HG.spriteData[(state[1] * 12) + 5];
                        if (state[6] > 0) {
                            HG.drawSprite(g, cX + cW - 1, cY, state[1], 0);
                        }
                        if (state[3] < state[12] - state[6]) {
                            HG.drawSprite(g, cX + cW - 1, cY + cH - arrowH, state[1], 1);
                        }
                    }
                    // Restores the clip saved at the start so later drawing is not affected by
                    // this box.
                    HG.setClip(g, oldClipX, oldClipY, oldClipW, oldClipH);
                    HG.resetClip(g);
                }
            }
        }
    }

    /**
     * Bounds value to min..max with the min test first. If max < min, only values below min return
     * min; any other value returns max.
     */
    private static final int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        return value <=max ? value : max;
    }

    /**
     * Steps take effect on the next drawTextLayout. A non-zero horizontal step sends drawing down
     * the ticker path, and flag bit 8 flips the sign of both steps when they leave the content
     * range.
     */
    public static final void setScrollStep(Object layout[], int hor, int vert)
    {
        synchronized (layout)
        {
            int state[] = (int[])layout[0];
            state[9] = hor;
            state[10] = vert;
        }
    }
}

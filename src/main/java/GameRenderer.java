/*
 * Draws the heads-up display, slide-in panels, scrolling scene layers, boat, player, fish,
 * projectiles and scrollable text onto a MIDP Graphics. Most input comes from GameState statics,
 * and sprite metrics come from SpriteRenderer.spriteInfo, where each sprite id owns 12 entries and
 * entries id * 12 + 4 and + 5 serve as its width and height. Offsets are written in design units
 * as n * scaleMultiplier / scaleDivisor. Many draw methods also store touch rectangles (left, top,
 * right, bottom) in GameState, with right below left marking a hidden target, so input code
 * reading them sees what the last frame drew. Text buffers come from createTextBuffer, grow in
 * appendText and are drawn and scrolled by drawTextBuffer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {
	/**
	 * Together with scaleMultiplier this turns design units into pixels. Code writes n *
	 * scaleMultiplier / scaleDivisor, multiplying first so small n keep precision; with 4 and 2
	 * one unit is 2 pixels, so 4 * 4 / 2 = 8. A few places use scaleMultiplier * scaleDivisor
	 * instead, which is also 8 pixels with these values. Both fields are public and mutable, and
	 * scaleDivisor must stay non-zero.
	 */
	public static short scaleDivisor = 2;
	public static short scaleMultiplier = 4;

	/**
	 * Draws up to two bars at the top. The left one grows rightwards with the player's score. The
	 * right one grows leftwards with the rival's score or, in timed mode, with elapsed time. Each
	 * bar is an outline, a background, a fill clamped to the bar's length and an end cap whose
	 * sprite switches from 197 to 198 once full. The mode flags are tested one after another, so
	 * timedMode overrides the value the other modes computed. The score argument feeds only the
	 * left bar; the right bar reads GameState directly.
	 */
	public static void drawScoreBars(Graphics g, int score, boolean enabled, boolean showLeft, boolean showRight) {
		if (showLeft) {
			// xStart is half the width of sprite 70, the player icon drawn below, minus 2 units.
			// If that width is 40, this gives 40 / 2 - 4 = 16 at the default scale.
			int xStart = SpriteRenderer.spriteInfo[844] / 2 - 2 * scaleMultiplier / scaleDivisor;
			int yStart = 4 * scaleMultiplier / scaleDivisor;
			// The bar runs from xStart to 2 units short of the screen centre, also leaving sprite
			// 197's width for the end cap drawn at xStart + barLength. Example: screenWidth 240,
			// xStart 16 and a cap width of 8 give 120 - 16 - 4 - 8 = 92.
			int barLength = GameState.screenWidth / 2 - xStart - 2 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[2368];
			g.setColor(3681846);
			// The outline is 4 units minus 1 high, which is 7 pixels by default. The background
			// and fill below are inset by one pixel and are 4 units minus 2 high.
			g.drawRect(xStart, yStart, barLength, 4 * scaleMultiplier / scaleDivisor - 1);
			g.setColor(5654866);
			g.fillRect(xStart + 1, yStart + 1, barLength, 4 * scaleMultiplier / scaleDivisor - 2);
			int isFull = 0;
			int value = 0;

			// The fill is proportional to score / targetScore, so targetScore must be non-zero in
			// these modes. Example: score 50, targetScore 200 and barLength 92 give 50 * 92 / 200
			// = 23 pixels.
			if (GameState.normalMode || GameState.freeMode || GameState.bossMode) {
				value = score * barLength / GameState.targetScore;
			}
			if (GameState.timedMode) {
				// Timed mode counts only the score earned above scoreOffset. If score is below
				// scoreOffset the value is negative and is not clamped at zero; MIDP fillRect
				// draws nothing for a non-positive width.
				value = (score - GameState.scoreOffset) * barLength / GameState.targetScore;
			}
			
			// Clamping keeps the fill inside the frame, and isFull then moves the end cap to the
			// next sprite id.
			if (value >= barLength) {
				value = barLength;
				isFull = 1;
			}
			g.setColor(13582406);
			
			g.fillRect(xStart + 1, yStart + 1, value, 4 * scaleMultiplier / scaleDivisor - 2);
			SpriteRenderer.drawSprite(g, xStart + barLength, yStart, 197 + isFull, 1);
			
			SpriteRenderer.drawText(g, SpriteRenderer.spriteInfo[844] - 4 * scaleMultiplier / scaleDivisor, yStart + 6 * scaleMultiplier / scaleDivisor, score + "", 99, 0, 76, 0, 0);
			// Boss mode shows the primary fish sprite in place of the player's icon.
			if (GameState.bossMode) {SpriteRenderer.drawSprite(g, 2 * scaleMultiplier / scaleDivisor, 2 * scaleMultiplier / scaleDivisor, GameState.primaryFishSprite, 16841);}
			else {
				if (GameState.playerIconFrame != 9) {
				SpriteRenderer.drawSprite(g, -2 * scaleMultiplier / scaleDivisor, 0, 70, GameState.playerIconFrame);}
				else {
					// Icon frame 9 means an animated icon: sprite 71 cycles frames 0, 1 and 2,
					// each held for ticksPerFrame ticks. With ticksPerFrame 2 and frameCounter 5,
					// 5 % 6 / 2 = 2.
					SpriteRenderer.drawSprite(g, -4 * scaleMultiplier / scaleDivisor, 0, 71, GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					
				}
			}
		}
		
		if (showRight) {
			// The right bar mirrors the left one. xEnd is measured from the right edge using half
			// the rival icon's width (its id * 12 + 4 entry) minus 2 units.
			int xEnd = GameState.screenWidth - (SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4] / 2 - 2 * scaleMultiplier / scaleDivisor);
			int yStart = 4 * scaleMultiplier / scaleDivisor;
			// The length runs from the centre to xEnd with the same margins as the left bar, so
			// both bars are equal when the two icons are equally wide. The frame and background
			// start at xEnd - barLength.
			int barLength = xEnd - GameState.screenWidth / 2 - 2 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[2368];
			g.setColor(3681846);
			g.drawRect(xEnd - barLength, yStart, barLength, 4 * scaleMultiplier / scaleDivisor - 1);
			g.setColor(5654866);
			g.fillRect(xEnd - barLength, yStart + 1, barLength, 4 * scaleMultiplier / scaleDivisor - 2);
			int isFull = 0;
			int value = 0;
			
			if (GameState.normalMode || GameState.freeMode || GameState.bossMode) {
				// The rival's score is measured against the same targetScore as the player's bar.
				value = GameState.rivalScore * barLength / GameState.targetScore;
			}
			// In timed mode the right bar shows elapsed time, (timeLimit - timeLeft) / timeLimit
			// of its length, so timeLimit must be non-zero. With timeLimit 180, timeLeft 45 and
			// barLength 92, 135 * 92 / 180 = 69.
			if (GameState.timedMode) {
				value = (GameState.timeLimit - GameState.timeLeft) * barLength / GameState.timeLimit;
			} 
			
			if (value >= barLength) {
				value = barLength;
				isFull = 1;
			}
			g.setColor(13582406);
			
			// The fill is anchored at xEnd and grows leftwards by value.
			g.fillRect(xEnd - value, yStart + 1, value, 4 * scaleMultiplier / scaleDivisor - 2);
			// The cap sits one cap width before the bar's start, using frame 0 where the left bar
			// used frame 1.
			SpriteRenderer.drawSprite(g, xEnd - barLength - SpriteRenderer.spriteInfo[2368], yStart, 197 + isFull, 0);
			// Free mode writes frame 0 into GameState itself, so the change persists after this
			// call.
			if (GameState.freeMode) {
				GameState.rivalIconFrame = 0;
			}
			
			if (GameState.normalMode || GameState.bossMode || GameState.freeMode) {
				// The rival's score text and icon sit at the right edge, offset by the icon's
				// width.
				SpriteRenderer.drawText(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4], yStart + 6 * scaleMultiplier / scaleDivisor, GameState.rivalScore + "", 99, 2, 76, 0, 0);
				SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4] + 2 * scaleMultiplier / scaleDivisor, 0, GameState.rivalIconSprite, GameState.rivalIconFrame);
			} 
			if (GameState.timedMode) {
				// remaining time as minutes:seconds
				SpriteRenderer.drawText(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4] - SpriteRenderer.spriteInfo[940] - SpriteRenderer.spriteInfo[916] * 2, yStart + 6 * scaleMultiplier / scaleDivisor, GameState.timeLeft / 60 + "", 99, 2, 76, 0, 0);
				// Sprite 78 is drawn at the same x as the minute digits. That x is offset left by
				// sprite 78's own width and by two widths of sprite record 76, the same id the
				// drawText calls here receive.
				SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4] - SpriteRenderer.spriteInfo[940] - SpriteRenderer.spriteInfo[916] * 2, yStart + 6 * scaleMultiplier / scaleDivisor, 78, 0);
				// Seconds are drawn as two separate digits so a leading zero survives. timeLeft
				// 125 gives 125 / 60 = 2 minutes, tens 125 % 60 / 10 = 0 and units 125 % 10 = 5,
				// which reads as 2:05.
				SpriteRenderer.drawText(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4] - SpriteRenderer.spriteInfo[916], yStart + 6 * scaleMultiplier / scaleDivisor, GameState.timeLeft % 60 / 10 + "", 99, 2, 76, 0, 0);
				SpriteRenderer.drawText(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4], yStart + 6 * scaleMultiplier / scaleDivisor, GameState.timeLeft % 10 + "", 99, 2, 76, 0, 0);
				// In timed mode the rival icon is drawn with frame 0 whatever rivalIconFrame
				// holds.
				SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[GameState.rivalIconSprite * 12 + 4] + 2 * scaleMultiplier / scaleDivisor, 0, GameState.rivalIconSprite, 0);
			}
		} 
	}

	/**
	 * The fill image is drawn whole and clipped to progressValue / progressMax of its width, so
	 * progressMax must not be 0.
	 */
	public static void drawProgressGauge(Graphics g, boolean visible) {
		if (visible) {
			// The frame is sprite 191, placed flush with the bottom-right corner using its width
			// and height entries.
			SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[2296], GameState.screenHeight - SpriteRenderer.spriteInfo[2297], 191, 0);
			// Worked example: 30 of 60 with a 40-pixel fill image (sprite record 192) gives 30 *
			// 40 / 60 = 20 pixels, stored as a short.
			short fillWidth = (short)(GameState.progressValue * SpriteRenderer.spriteInfo[2308] / GameState.progressMax);
			// g.setClip replaces the clip with the fill's rectangle, so only the left fillWidth
			// pixels of the whole image appear.
			g.setClip(GameState.screenWidth - SpriteRenderer.spriteInfo[2296], GameState.screenHeight - SpriteRenderer.spriteInfo[2297], fillWidth, SpriteRenderer.spriteInfo[2309]);
			Image fill = SpriteRenderer.images[192];
			// A fill image that is not loaded is skipped, while the frame is still drawn.
			if (fill != null) {
				g.drawImage(fill, GameState.screenWidth - SpriteRenderer.spriteInfo[2296], GameState.screenHeight - SpriteRenderer.spriteInfo[2297], Graphics.TOP | Graphics.LEFT);
			}
			// The clip was changed on g directly, so SpriteRenderer.applyClip is called to put
			// SpriteRenderer's own clip back before more drawing.
			SpriteRenderer.applyClip(g);
			// In hint mode 2, sprite 73 bobs above the gauge. (hintTimer + frameCounter) % 5 lifts
			// it 0 to 4 pixels, one more each tick.
			if (GameState.hintMode == 2) {
				SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[2296], GameState.screenHeight - SpriteRenderer.spriteInfo[2309] - 5 - (GameState.hintTimer + GameState.frameCounter) % 5, 73, 0);
			}
		}
	}

	/**
	 * Type 0 draws sprite 2 and type 1 draws sprite 204 at the bottom-left, one pixel higher than
	 * sprite 2's height from the bottom. Any other type draws nothing.
	 */
	public static void drawLeftSoftKey(Graphics g, int type) {
		int y = GameState.screenHeight - SpriteRenderer.spriteInfo[29] - 1;
		if (type == 0) {SpriteRenderer.drawSprite(g, 2, y, 2, 0);}
		if (type == 1) {SpriteRenderer.drawSprite(g, 2, y, 204, 0);}
	}

	/**
	 * Draws sprite 2 frame 2 at the bottom-right, one pixel in from the right edge. drawBottomHud
	 * draws the same key flush with the edge.
	 */
	public static void drawRightSoftKey(Graphics g) {
		SpriteRenderer.drawSprite(g, GameState.screenWidth - 1 - SpriteRenderer.spriteInfo[28], GameState.screenHeight - SpriteRenderer.spriteInfo[29], 2, 2);
	}

	/**
	 * Draws the top slide-in panel. progress runs from 0 to 100 and moves the title, the two
	 * strips, the dialog text and the page buttons from off-screen into place. The shift (100 -
	 * progress) * screenWidth / 100 used throughout is 0 at full progress; at 50 with screenWidth
	 * 240 it is 120, so those parts sit half a screen to the right. Page buttons and their
	 * rectangles in GameState are handled only when pageIndex >= 0 and pageCount > 0.
	 */
	public static void drawTopPanel(Graphics g, int progress, int pageIndex, int pageCount, int titleMode, int offsetY) {
		// The two strip widths use different margins, 4 and 16 units. With screenWidth 240,
		// progress 100 and the default scale they are 232 and 208 pixels.
		int leftWidth = (GameState.screenWidth - 4 * scaleMultiplier / scaleDivisor) * progress / 100;
		int rightWidth = (GameState.screenWidth - 16 * scaleMultiplier / scaleDivisor) * progress / 100;
		// slideWidth - screenWidth, applied to the dialog text, is 0 at full progress and
		// -screenWidth at 0, so the text slides in from the left.
		int slideWidth = GameState.screenWidth * progress / 100;
		if (titleMode == 0) {
			// The title, sprite 212, enters from the right and stops 2 units from the left edge.
			SpriteRenderer.drawSprite(g, 2 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100, 4 * scaleMultiplier / scaleDivisor + GameState.panelOffsetY + GameState.titleOffsetY, 212, GameState.titleFrame);
		}

		// The right strip starts with sprite 216 at screenWidth - rightWidth and repeats sprite
		// 215, stepping by 215's width, up to the right edge. It therefore grows leftwards as
		// progress rises.
		int tileX = GameState.screenWidth - rightWidth;
		// This equals offsetY + panelOffsetY minus sprite 216's height, so the strip's bottom edge
		// lies at offsetY + panelOffsetY.
		int tileY = -(SpriteRenderer.spriteInfo[2597] - (offsetY + GameState.panelOffsetY));
		SpriteRenderer.drawSprite(g, tileX, tileY, 216, 0);

		for(int x = tileX + SpriteRenderer.spriteInfo[2596]; x < GameState.screenWidth; x += SpriteRenderer.spriteInfo[2584]) {
			SpriteRenderer.drawSprite(g, x, tileY, 215, 0);
		}

		// The left strip ends with sprite 217, whose right edge is at leftWidth. Tiles of sprite
		// 214 are then placed leftwards until one starts at or past minus its width, so the strip
		// reaches the left edge at any progress.
		int edgeX = leftWidth - SpriteRenderer.spriteInfo[2608];
		// This strip's bottom edge is at offsetY and ignores panelOffsetY. The two strips
		// therefore line up only when panelOffsetY is 0.
		int edgeY = -(SpriteRenderer.spriteInfo[2609] - offsetY);
		SpriteRenderer.drawSprite(g, edgeX, edgeY, 217, 0);

		while(edgeX > -SpriteRenderer.spriteInfo[2572]) {
			edgeX -= SpriteRenderer.spriteInfo[2572];
			SpriteRenderer.drawSprite(g, edgeX, edgeY, 214, 0);
		}

		g.setColor(0, 0, 0);
		// A negative pageIndex hides the text and both page buttons. The button rectangles then
		// keep whatever values they last had.
		if (pageIndex >= 0) {
			if (GameState.dialogBuffer != null) {
				// dialogBuffer must come from createTextBuffer, and drawing it also advances its
				// scrolling.
				drawTextBuffer(g, GameState.dialogBuffer, GameState.dialogX + (slideWidth - GameState.screenWidth) + 2 * scaleMultiplier / scaleDivisor, GameState.dialogY - 1, Graphics.TOP | Graphics.LEFT);
			}

			if (pageCount > 0) {
				// The next button shows on every page except the last. Frame 19 is the highlighted
				// variant and frame 3 the normal one.
				if (pageIndex < pageCount - 1) {
					if (GameState.nextButtonHighlight > 0) {
						// The buttons' top is offsetY minus scaleMultiplier * scaleDivisor, which
						// is 8 pixels by default. This is a product, not the unit quotient used
						// elsewhere.
						SpriteRenderer.drawSprite(g, GameState.screenWidth - 24 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100, offsetY - scaleMultiplier * scaleDivisor, 222, 19);
					} else {
						SpriteRenderer.drawSprite(g, GameState.screenWidth - 24 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100, offsetY - scaleMultiplier * scaleDivisor, 222, 3);
					}

					// Rectangles are stored as left, top, right, bottom. Right and bottom add
					// sprite 222's width and height entries.
					GameState.nextButtonRect[0] = GameState.screenWidth - 24 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100;
					GameState.nextButtonRect[1] = offsetY - scaleMultiplier * scaleDivisor;
					GameState.nextButtonRect[2] = GameState.screenWidth - 24 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100 + SpriteRenderer.spriteInfo[2668];
					GameState.nextButtonRect[3] = offsetY - scaleMultiplier * scaleDivisor + SpriteRenderer.spriteInfo[2669];
					
				} else {
					// A hidden button gets right and bottom of -1, below its left and top, which
					// makes the rectangle empty.
					GameState.nextButtonRect[0] = 0;
					GameState.nextButtonRect[1] = 0;
					GameState.nextButtonRect[2] = -1;
					GameState.nextButtonRect[3] = -1;
				}

				// The previous button shows on every page except the first. It sits 30 units from
				// the right edge, 6 units (12 pixels by default) left of the next button.
				if (pageIndex > 0) {
					if (GameState.prevButtonHighlight > 0) {
						SpriteRenderer.drawSprite(g, GameState.screenWidth - 30 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100, offsetY - scaleMultiplier * scaleDivisor, 222, 18);
					} else {
						SpriteRenderer.drawSprite(g, GameState.screenWidth - 30 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100, offsetY - scaleMultiplier * scaleDivisor, 222, 2);
					}

					GameState.prevButtonRect[0] = GameState.screenWidth - 30 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100;
					GameState.prevButtonRect[1] = offsetY - scaleMultiplier * scaleDivisor;
					GameState.prevButtonRect[2] = GameState.screenWidth - 30 * scaleMultiplier / scaleDivisor + (100 - progress) * GameState.screenWidth / 100 + SpriteRenderer.spriteInfo[2668];
					GameState.prevButtonRect[3] = offsetY - scaleMultiplier * scaleDivisor + SpriteRenderer.spriteInfo[2669];
				} else {
					GameState.prevButtonRect[0] = 0;
					GameState.prevButtonRect[1] = 0;
					GameState.prevButtonRect[2] = -1;
					GameState.prevButtonRect[3] = -1;
				}
			}
		}

	}

	/**
	 * Draws the bottom bar, the right soft key, the menu button and, optionally, a progress gauge
	 * shifted left of the menu button. menuButtonRect is stored on every call, whether or not the
	 * bar is shown.
	 */
	public static void drawBottomHud(Graphics g, boolean showGauge) {
		if (GameState.showBottomBar) {
			// barY puts sprite 194, the centre piece, on the bottom edge using its height; centerX
			// centres it horizontally.
			short barY = (short)(GameState.screenHeight - SpriteRenderer.spriteInfo[2333]);
			short centerX = (short)((GameState.screenWidth - SpriteRenderer.spriteInfo[2332]) / 2);
			SpriteRenderer.drawSprite(g, centerX, barY, 194, 0);

			// Sprite 195 is tiled leftwards from the centre piece, stepping by its width, until a
			// tile would start at or left of minus its width.
			for(short x = (short)(centerX - SpriteRenderer.spriteInfo[2344]); x > -SpriteRenderer.spriteInfo[2344]; x -= SpriteRenderer.spriteInfo[2344]) {
				SpriteRenderer.drawSprite(g, x, barY, 195, 0);
			}

			// The right-hand tiles sit 4 units lower than the rest of the bar.
			short rightY = (short)(barY + 4 * scaleMultiplier / scaleDivisor);

			// Tiles of sprite 196 start at the centre piece's right edge, (screenWidth + its
			// width) / 2, and continue to the right edge of the screen.
			for(short x = (short)((GameState.screenWidth + SpriteRenderer.spriteInfo[2332]) / 2); x < GameState.screenWidth; x += SpriteRenderer.spriteInfo[2356]) {
				SpriteRenderer.drawSprite(g, x, rightY, 196, 0);
			}
		}

		// gaugeShift is the width of sprite 199 (the menu button) plus the soft key's width, so
		// the gauge moves left of both.
		int gaugeShift = 0 + (SpriteRenderer.spriteInfo[2392] + SpriteRenderer.spriteInfo[28]);
		// The right soft key is drawn flush with the right edge here, and the menu button is
		// placed just left of it.
		SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[28], GameState.screenHeight - SpriteRenderer.spriteInfo[29], 2, 2);
		SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[28] - SpriteRenderer.spriteInfo[2392], GameState.screenHeight - SpriteRenderer.spriteInfo[2393], 199, 0);
		// The menu rectangle runs from the button's left to the soft key's left, and from the
		// button's top down to the screen's bottom.
		GameState.menuButtonRect[0] = GameState.screenWidth - SpriteRenderer.spriteInfo[28] - SpriteRenderer.spriteInfo[2392];
		GameState.menuButtonRect[1] = GameState.screenHeight - SpriteRenderer.spriteInfo[2393];
		GameState.menuButtonRect[2] = GameState.screenWidth - SpriteRenderer.spriteInfo[28];
		GameState.menuButtonRect[3] = GameState.screenHeight;
		if (showGauge) {
			SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[2296] - gaugeShift, GameState.screenHeight - SpriteRenderer.spriteInfo[2297], 191, 0);
			// This is the same fill computation as drawProgressGauge, so progressMax must be
			// non-zero whenever showGauge is true.
			short fillWidth = (short)(GameState.progressValue * SpriteRenderer.spriteInfo[2308] / GameState.progressMax);
			g.setClip(GameState.screenWidth - SpriteRenderer.spriteInfo[2296] - gaugeShift, GameState.screenHeight - SpriteRenderer.spriteInfo[2297], fillWidth, SpriteRenderer.spriteInfo[2309]);
			Image fill = SpriteRenderer.images[192];
			if (fill != null) {g.drawImage(fill, GameState.screenWidth - SpriteRenderer.spriteInfo[2296] - gaugeShift, GameState.screenHeight - SpriteRenderer.spriteInfo[2297], Graphics.TOP | Graphics.LEFT);
			}

			SpriteRenderer.applyClip(g);
			if (GameState.hintMode == 2) {
				// The hint sprite bounces over 5 units, above a fixed 15 units over the gauge's
				// top. With ticksPerFrame 2 and the default scale, (hintTimer + frameCounter) % 10
				// * 4 / 4 lifts it 0 to 9 pixels.
				SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[2296] + 20 * scaleMultiplier / scaleDivisor - gaugeShift, GameState.screenHeight - SpriteRenderer.spriteInfo[2309] - 5 * scaleMultiplier / scaleDivisor - (GameState.hintTimer + GameState.frameCounter) % (5 * GameState.ticksPerFrame) * scaleMultiplier / (GameState.ticksPerFrame * scaleDivisor) - 10 * scaleMultiplier / scaleDivisor, 73, 1);
			}
		}

	}

	/**
	 * Draws the bottom slide-in panel, the mirror of drawTopPanel: strips, a page badge, the
	 * bottom text buffer and up/down arrows, all moved by (100 - progress) * screenWidth / 100.
	 * Its text slides in from the right, where the top panel's text comes from the left. Unlike
	 * drawTopPanel, hiding the arrows here resets their rectangles.
	 */
	public static void drawBottomPanel(Graphics g, int progress, int pageIndex, int badgeState, int offsetY, boolean showArrows) {
		// Margins are swapped relative to drawTopPanel: here the right strip uses 4 units and the
		// left strip 16.
		int rightWidth = (GameState.screenWidth - 4 * scaleMultiplier / scaleDivisor) * progress / 100;
		int leftWidth = (GameState.screenWidth - 16 * scaleMultiplier / scaleDivisor) * progress / 100;
		// The badge appears only when badgeState is non-negative and pageBadgeFrame is positive.
		// Sprite 75 is centred on sprite 213 by subtracting half of each one's size.
		if (badgeState >= 0 && GameState.pageBadgeFrame > 0) {
			SpriteRenderer.drawSprite(g, GameState.screenWidth - (100 - progress) * GameState.screenWidth / 100 - 2 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[2560], GameState.bottomPanelY - GameState.panelOffsetY - 4 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[2561], 213, 0);
			SpriteRenderer.drawSprite(g, GameState.screenWidth - (100 - progress) * GameState.screenWidth / 100 - 2 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[2560] / 2 - SpriteRenderer.spriteInfo[904] / 2, GameState.bottomPanelY - GameState.panelOffsetY - 4 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[2561] / 2 - SpriteRenderer.spriteInfo[905] / 2, 75, GameState.pageBadgeFrame);
		}

		int edgeX = leftWidth - SpriteRenderer.spriteInfo[2656];
		// This simplifies to screenHeight - offsetY - panelOffsetY, so the left strip's top sits
		// offsetY + panelOffsetY above the bottom edge.
		int edgeY = GameState.screenHeight - SpriteRenderer.spriteInfo[2657] + (SpriteRenderer.spriteInfo[2657] - offsetY - GameState.panelOffsetY);
		SpriteRenderer.drawSprite(g, edgeX, edgeY, 221, 0);

		// Tiles of sprite 219 are laid leftwards from the end piece until one starts at or beyond
		// minus its width.
		while(edgeX > -SpriteRenderer.spriteInfo[2632]) {
			edgeX -= SpriteRenderer.spriteInfo[2632];
			SpriteRenderer.drawSprite(g, edgeX, edgeY, 219, 0);
		}

		int tileX = GameState.screenWidth - rightWidth;
		// tileY plus sprite 220's height equals screenHeight + sprite 221's height - offsetY. That
		// is also the left strip's bottom when panelOffsetY is 0, so both strips then end on the
		// same row.
		int tileY = GameState.screenHeight - SpriteRenderer.spriteInfo[2645] + (SpriteRenderer.spriteInfo[2657] - offsetY);
		SpriteRenderer.drawSprite(g, tileX, tileY, 220, 0);

		for(int x = tileX + SpriteRenderer.spriteInfo[2644]; x < GameState.screenWidth; x += SpriteRenderer.spriteInfo[2620]) {
			SpriteRenderer.drawSprite(g, x, tileY, 218, 0);
		}

		if (GameState.bottomBuffer != null) {
			// The shift is positive here, so at progress 0 the text starts a full screen to the
			// right.
			drawTextBuffer(g, GameState.bottomBuffer, GameState.bottomBufferX + GameState.screenWidth * (100 - progress) / 100, GameState.bottomBufferY + 1, Graphics.TOP | Graphics.LEFT);
		}

		// The up arrow (frame 16 highlighted, 0 normal) sits 12 units above screenHeight -
		// offsetY, and the down arrow (frames 17 and 1) sits 6 units above it. Both are at the
		// screen centre when progress is 100.
		if (showArrows) {
			if (GameState.upButtonHighlight > 0) {
				SpriteRenderer.drawSprite(g, GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100, GameState.screenHeight - offsetY - 12 * scaleMultiplier / scaleDivisor, 222, 16);
			} else {
				SpriteRenderer.drawSprite(g, GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100, GameState.screenHeight - offsetY - 12 * scaleMultiplier / scaleDivisor, 222, 0);
			}

			if (GameState.downButtonHighlight > 0) {
				SpriteRenderer.drawSprite(g, GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100, GameState.screenHeight - offsetY - 6 * scaleMultiplier / scaleDivisor, 222, 17);
			} else {
				SpriteRenderer.drawSprite(g, GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100, GameState.screenHeight - offsetY - 6 * scaleMultiplier / scaleDivisor, 222, 1);
			}

			GameState.upButtonRect[0] = GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100;
			GameState.upButtonRect[1] = GameState.screenHeight - offsetY - 12 * scaleMultiplier / scaleDivisor;
			GameState.upButtonRect[2] = GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100 + SpriteRenderer.spriteInfo[2668];
			GameState.upButtonRect[3] = GameState.screenHeight - offsetY - 12 * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[2669];
			GameState.downButtonRect[0] = GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100;
			GameState.downButtonRect[1] = GameState.screenHeight - offsetY - 6 * scaleMultiplier / scaleDivisor;
			GameState.downButtonRect[2] = GameState.screenWidth / 2 + (100 - progress) * GameState.screenWidth / 100 + SpriteRenderer.spriteInfo[2668];
			GameState.downButtonRect[3] = GameState.screenHeight - offsetY - 6 * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[2669];
		} else {
			// Without arrows, both rectangles become empty (0, 0, -1, -1).
			GameState.upButtonRect[0] = 0;
			GameState.upButtonRect[1] = 0;
			GameState.upButtonRect[2] = -1;
			GameState.upButtonRect[3] = -1;
			GameState.downButtonRect[0] = 0;
			GameState.downButtonRect[1] = 0;
			GameState.downButtonRect[2] = -1;
			GameState.downButtonRect[3] = -1;
		}

	}

	/**
	 * Standalone version of the score bar. The fill is percent * w / 100, and the cap sprite
	 * becomes 198 at 100 or more. percent is not clamped, so 150 with w 80 fills 120 pixels. The
	 * fill starts at x rather than at x + 1 like the background.
	 */
	public static void drawBar(Graphics g, int x, int y, int w, int percent) {
		g.setColor(3681846);
		g.drawRect(x, y, w, 4 * scaleMultiplier / scaleDivisor - 1);
		g.setColor(5654866);
		g.fillRect(x + 1, y + 1, w, 4 * scaleMultiplier / scaleDivisor - 2);
		int filled = 0;
		int fillW = percent * w / 100;
		if (percent >= 100) {
			filled = 1;
		}

		g.setColor(13582406);
		g.fillRect(x, y + 1, fillW, 4 * scaleMultiplier / scaleDivisor - 2);
		SpriteRenderer.drawSprite(g, x + w, y, 197 + filled, 1);
	}

	/**
	 * Draws a box of totalWidth by totalHeight from a 9-part sprite. Frames 0, 1 and 2 are the
	 * left, middle and right columns, plus 16 for middle rows and 32 for the bottom row. Inner
	 * tiles (frame 17) are not drawn; their area is collected and filled once with a colour chosen
	 * by sprite type.
	 */
	public static void drawTiledBox(Graphics g, int type, int startX, int startY, int totalWidth, int totalHeight) {
		int tileType = 0;
		// These sentinels make the first inner tile always replace them. If no inner tile exists,
		// the bounds stay crossed and no fill is drawn.
		int fillMinX = 99999;
		int fillMinY = 99999;
		int fillMaxX = -99999;
		int fillMaxY = -99999;
		// These are the remainders of the size against one tile's width and height. A non-zero
		// remainder adds a partial column or row.
		short hTileWidth = (short)(totalWidth % SpriteRenderer.spriteInfo[type * 12 + 4]);
		short vTileHeight = (short)(totalHeight % SpriteRenderer.spriteInfo[type * 12 + 5]);
		int cols = (short)(totalWidth / SpriteRenderer.spriteInfo[type * 12 + 4]);
		int rows = (short)(totalHeight / SpriteRenderer.spriteInfo[type * 12 + 5]);
		// The short step belongs to column 1, right after the full left column; later columns are
		// full, so the right edge ends exactly at totalWidth. Example: totalWidth 50 with a tile
		// width of 16 gives 3 + 1 columns at x 0, 16, 18 and 34, and the last tile ends at 50.
		// When the size divides evenly, the step is a full tile.
		if (hTileWidth != 0) {
			++cols;
		} else {
			hTileWidth = SpriteRenderer.spriteInfo[type * 12 + 4];
		}

		if (vTileHeight != 0) {
			++rows;
		} else {
			vTileHeight = SpriteRenderer.spriteInfo[type * 12 + 5];
		}

		int py = startY;
		for(int r = 0; r < rows; ++r) {
			int px = startX;

			for(int c = 0; c < cols; ++c) {
				tileType = 0;
				// With a single column, column 0 is also the last and gets the right-edge frame 2.
				// A single row likewise gets only the bottom-row frames.
				if (c > 0 && c < cols - 1) {
					tileType = 1;
				}

				if (c == cols - 1) {
					tileType = 2;
				}

				if (r > 0 && r < rows - 1) {
					tileType += 16;
				}

				if (r == rows - 1) {
					tileType += 32;
				}

				// inner tiles are filled with a plain colour afterwards
				if (tileType == 17) {
					if (px < fillMinX) {
						fillMinX = px;
					}

					if (py < fillMinY) {
						fillMinY = py;
					}
				} else {
					SpriteRenderer.drawSprite(g, px, py, type, tileType);
				}

				// Only column 1 advances by the remainder, which is why the partial step lands on
				// the second column.
				if (c != 1) {
					px += SpriteRenderer.spriteInfo[type * 12 + 4];
				} else {
					px += hTileWidth;
				}

				// fillMaxX is taken after the advance, so it is the right edge of the last inner
				// tile.
				if (tileType == 17 && px > fillMaxX) {
					fillMaxX = px;
				}
			}

			if (r != 1) {
				py += SpriteRenderer.spriteInfo[type * 12 + 5];
			} else {
				py += vTileHeight;
			}

			// tileType still holds the code of this row's last column (2 plus the row code), so
			// this test means the row just finished was a middle row.
			if (tileType >= 16 && tileType < 32 && py > fillMaxY) {
				fillMaxY = py;
			}
		}

		// A fill needs at least one inner tile, which takes three columns and three rows. Types
		// other than 123, 203, 85, 90 and 187 fill with whatever colour g already holds.
		if (fillMaxX > fillMinX && fillMaxY > fillMinY) {
			if (type == 123) {
				g.setColor(255, 255, 244);
			}

			if (type == 203) {
				g.setColor(186, 209, 241);
			}

			if (type == 85) {
				g.setColor(138, 192, 238);
			}

			if (type == 90) {
				g.setColor(138, 192, 238);
			}

			if (type == 187) {
				g.setColor(241, 236, 222);
			}

			g.fillRect(fillMinX, fillMinY, fillMaxX - fillMinX, fillMaxY - fillMinY);
		}

	}

	/**
	 * When not paused, draws horizontal bands of sprite 103, each clipped to its band, at random
	 * heights and positions. The first band begins at random(screenHeight / 4). Each following one
	 * is offset by randomBetween(stripHeight + screenHeight / 10, screenHeight / 4) until the
	 * screen's bottom is passed.
	 */
	public static void drawOverlayStrips(Graphics g) {
		if (!GameState.paused) {
			int stripHeight;
			for(int stripY = SpriteRenderer.random(GameState.screenHeight / 4); stripY < GameState.screenHeight; stripY += SpriteRenderer.randomBetween(stripHeight + GameState.screenHeight / 10, GameState.screenHeight / 4)) {
				stripHeight = SpriteRenderer.randomBetween(1, SpriteRenderer.spriteInfo[1241]);
				// Random negative starting offsets shift the tile grid differently in each band.
				int startX = -SpriteRenderer.random(SpriteRenderer.spriteInfo[1240]);
				int startY = -SpriteRenderer.random(SpriteRenderer.spriteInfo[1241]);
				// g.setClip limits drawing to this band. Tiles are laid from startY down to the
				// band's bottom, and whatever lies outside the band is clipped away.
				g.setClip(0, stripY, GameState.screenWidth, stripHeight);

				for(int x = startX; x < GameState.screenWidth; x += SpriteRenderer.spriteInfo[1240]) {
					for(int y = startY; y < stripY + stripHeight; y += SpriteRenderer.spriteInfo[1241]) {
						SpriteRenderer.drawSprite(g, x, y, 103, 0);
					}
				}
			}
		}
		// Runs even when paused, putting SpriteRenderer's clip back after the band clips.
		SpriteRenderer.applyClip(g);
	}

	/**
	 * Scatters sprite 37 from (x1, y1) in the direction of (x2, y2). Each dot has random jitter of
	 * up to 2 units each way and a random frame from random(3).
	 */
	public static void drawSparkLine(Graphics g, int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int length = Math.abs(dx);
		if (Math.abs(dy) > length) {
			length = Math.abs(dy);
		}

		// There is one step per 4 units of the longer axis. For a line shorter than that (8 pixels
		// by default), steps is 0 and the loop never runs, so the division by steps is not
		// reached.
		int steps = length / (4 * scaleMultiplier / scaleDivisor);
		// The loop runs to steps * 2, so dots continue past (x2, y2) to twice its distance from
		// the start. From (0, 0) to (40, 0) at the default scale, steps is 5 and dots land every 8
		// pixels from 0 to 72, less half the sprite's size.
		for(int i = 0; i < steps * 2; ++i) {
			int px = x1 - SpriteRenderer.spriteInfo[448] / 2 + i * dx / steps;
			int py = y1 - SpriteRenderer.spriteInfo[449] / 2 + i * dy / steps;
			SpriteRenderer.drawSprite(g, px + SpriteRenderer.random(4 * scaleMultiplier / scaleDivisor) - 2 * scaleMultiplier / scaleDivisor, py + SpriteRenderer.random(4 * scaleMultiplier / scaleDivisor) - 2 * scaleMultiplier / scaleDivisor, 37, SpriteRenderer.random(3));
		}
	}

	/**
	 * Draws visibleSlotCount inventory slots starting at inventory index firstSlot, with the
	 * cursor at screen slot cursor and optional scroll arrows. slotRects is indexed by inventory
	 * position, so it needs at least firstSlot + visibleSlotCount rows. Every row is emptied first
	 * so slots scrolled out of view are not hit.
	 */
	public static void drawInventoryBar(Graphics g, short y, short firstSlot, short cursor) {
		short slotOffset = 0;
		short startX = 0;
		if (GameState.showInventoryArrows) {
			if (firstSlot > 0) {
				// The left arrow appears only when slots are hidden to the left; otherwise its
				// rectangle is emptied as (1, 1, -1, -1).
				SpriteRenderer.drawSprite(g, 1, y + 4 * scaleMultiplier / scaleDivisor, 193, 2);
			}

			if (firstSlot > 0) {
				GameState.inventoryLeftRect[0] = 0;
				GameState.inventoryLeftRect[1] = y + 4 * scaleMultiplier / scaleDivisor;
				GameState.inventoryLeftRect[2] = 3 * scaleMultiplier / scaleDivisor + 0 + SpriteRenderer.spriteInfo[2320];
				GameState.inventoryLeftRect[3] = y + 4 * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[2321] + 2;
			} else {
				GameState.inventoryLeftRect[0] = 1;
				GameState.inventoryLeftRect[1] = 1;
				GameState.inventoryLeftRect[2] = -1;
				GameState.inventoryLeftRect[3] = -1;
			}

			// With arrows, the slot row is centred between them: startX is the arrow width plus
			// half of what remains after two arrow widths and the slots. Example: screenWidth 240,
			// arrow width 10 and 5 slots of 40 give 10 + (240 - 20 - 200) / 2 = 20. Without
			// arrows, the row starts at x 0.
			startX = (short)((short)(0 + SpriteRenderer.spriteInfo[2320]) + (GameState.screenWidth - 2 * SpriteRenderer.spriteInfo[2320] - GameState.visibleSlotCount * SpriteRenderer.spriteInfo[1468]) / 2);
		}

		// First cursor pass, drawn before the slot backgrounds and icons below.
		SpriteRenderer.drawSprite(g, startX + cursor * SpriteRenderer.spriteInfo[1468], y, 122, 1);

		for(short slot = 0; slot < GameState.slotRects.length; ++slot) {
			GameState.slotRects[slot][0] = 0;
			GameState.slotRects[slot][1] = 0;
			GameState.slotRects[slot][2] = -1;
			GameState.slotRects[slot][3] = -1;
		}

		for(short slot = 0; slot < GameState.visibleSlotCount; ++slot) {
			short item = GameState.inventoryItems[firstSlot + slot];
			// Items 1 to 20 use sprite 52, with column (item - 1) % 5 in the low bits and row
			// (item - 1) / 5 shifted left by 4; item 7 gives 1 | 1 << 4 = 17. The slot background
			// is drawn only when the low five bits of the item's count are 0.
			if (item > 0 && item < 21) {
				if ((GameState.itemCounts[item - 1] & 0x1f) <= 0) {
					SpriteRenderer.drawSprite(g, slotOffset + startX, y, 122, 0);
				}
				
				SpriteRenderer.drawSprite(g, slotOffset + startX + scaleMultiplier / scaleDivisor, y + scaleMultiplier / scaleDivisor, 52, (item - 0 - 1) % 5 << 0 | (item - 0 - 1) / 5 << 4);
			}
			if (item >= 40 && item <= 43) {
				// For tools 40 to 43, the background is drawn when tool 40 has firstToolCount <=
				// 0, tool 41 has secondToolCount <= 0, or tool 43 has a non-zero fourthToolState.
				// Tool 42 never gets it. The icon is frame item - 40 of sprite 125.
				if ((item != 41 || GameState.secondToolCount <= 0) && (item != 40 || GameState.firstToolCount <= 0) && (item != 43 || GameState.fourthToolState != 0) && item != 42) {
					SpriteRenderer.drawSprite(g, slotOffset + startX, y, 122, 0);
				}

				SpriteRenderer.drawSprite(g, slotOffset + startX + scaleMultiplier / scaleDivisor, y + scaleMultiplier / scaleDivisor, 125, item - 40);
			}
			// The rectangle covers the icon, one unit inside the slot, sized by sprite 125's width
			// and height entries. Slots holding no item still get a rectangle.
			GameState.slotRects[firstSlot + slot][0] = slotOffset + startX + scaleMultiplier / scaleDivisor;
			GameState.slotRects[firstSlot + slot][1] = y + scaleMultiplier / scaleDivisor;
			GameState.slotRects[firstSlot + slot][2] = slotOffset + startX + scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[1504];
			GameState.slotRects[firstSlot + slot][3] = y + scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[1505];
			slotOffset += SpriteRenderer.spriteInfo[1468];
		}

		// The cursor is drawn again after the items so it appears over their icons.
		SpriteRenderer.drawSprite(g, startX + cursor * SpriteRenderer.spriteInfo[1468], y, 122, 1);
		if (GameState.showInventoryArrows) {
			// The right arrow shows while slots remain beyond the window. With inventorySize 12
			// and 5 visible, it shows for firstSlot 0 to 6.
			if (firstSlot < GameState.inventorySize - GameState.visibleSlotCount) {
				SpriteRenderer.drawSprite(g, GameState.screenWidth - SpriteRenderer.spriteInfo[2320] - 1, y + 4 * scaleMultiplier / scaleDivisor, 193, 3);
			}

			if (firstSlot < GameState.inventorySize - GameState.visibleSlotCount) {
				// The right arrow's rectangle runs from 3 units left of the arrow to the screen
				// edge.
				GameState.inventoryRightRect[0] = GameState.screenWidth - SpriteRenderer.spriteInfo[2320] - 3 * scaleMultiplier / scaleDivisor;
				GameState.inventoryRightRect[1] = y + 4 * scaleMultiplier / scaleDivisor;
				GameState.inventoryRightRect[2] = GameState.screenWidth;
				GameState.inventoryRightRect[3] = y + 4 * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[2321] + 2;
			} else {
				GameState.inventoryRightRect[0] = 1;
				GameState.inventoryRightRect[1] = 1;
				GameState.inventoryRightRect[2] = -1;
				GameState.inventoryRightRect[3] = -1;
			}
		}

	}

	/**
	 * Draws one row of terrain tiles scrolled by scrollX. shift = scrollX % tileWidth is how far
	 * the first tile is pushed left. screenWidth / tileWidth + 2 tiles are drawn so the shifted
	 * row still covers the screen. Example: tileWidth 16 and scrollX 37 start at terrain index 2 +
	 * tileOffset, drawn at x -5.
	 */
	public static void drawTerrainRow(Graphics g, int y, int scrollX, int tileWidth, int tileOffset) {
		short shift = (short)(scrollX % tileWidth);

		for(int i = 0; i <= GameState.screenWidth / tileWidth + 1; ++i) {
			// The index wraps with terrainLength. Java's % keeps the sign of its left side, so
			// scrollX and tileOffset must keep the index non-negative. Tile values below 3 use the
			// theme's first sprite with frames from the first base; values 3 and up use the next
			// sprite id with frames from the second base.
			if (GameState.terrainTiles[(scrollX / tileWidth + i + tileOffset) % GameState.terrainLength] < 3) {
				SpriteRenderer.drawSprite(g, i * tileWidth - shift, y, 154 + GameState.themeIndex * 2, 16710 + GameState.terrainTiles[(scrollX / tileWidth + i + tileOffset) % GameState.terrainLength]);
			} else {
				SpriteRenderer.drawSprite(g, i * tileWidth - shift, y, 155 + GameState.themeIndex * 2, 16713 + GameState.terrainTiles[(scrollX / tileWidth + i + tileOffset) % GameState.terrainLength] - 3);
			}
		}
	}

	/**
	 * Uses the same tiling as drawTerrainRow with one repeating sprite, whose sprite and frame
	 * come from entries 5 and 6 of spriteFrames row 0.
	 */
	public static void drawFarLayer(Graphics g, int scrollX, int y, int tileWidth) {
		short shift = (short)(scrollX % tileWidth);

		for(int i = 0; i <= GameState.screenWidth / tileWidth + 1; ++i) {
			SpriteRenderer.drawSprite(g, i * tileWidth - shift, y, GameState.spriteFrames[0][5], GameState.spriteFrames[0][6]);
		}

	}

	/**
	 * Same tiling, using spriteFrames row 1.
	 */
	public static void drawMidLayer(Graphics g, int scrollX, int y, int tileWidth) {
		short shift = (short)(scrollX % tileWidth);

		for(int i = 0; i <= GameState.screenWidth / tileWidth + 1; ++i) {
			SpriteRenderer.drawSprite(g, i * tileWidth - shift, y, GameState.spriteFrames[1][5], GameState.spriteFrames[1][6]);
		}
	}

	/**
	 * Same tiling, using spriteFrames row 2.
	 */
	public static void drawNearLayer(Graphics g, int scrollX, int y, int tileWidth) {
		short shift = (short)(scrollX % tileWidth);

		for(int i = 0; i <= GameState.screenWidth / tileWidth + 1; ++i) {
			SpriteRenderer.drawSprite(g, i * tileWidth - shift, y, GameState.spriteFrames[2][5], GameState.spriteFrames[2][6]);
		}

	}

	/**
	 * Resets SpriteRenderer's clip to the full screen, then fills from y - 5 to y + height with
	 * the theme colour as two rectangles split at y + height / 2. Example: y 100 and height 40
	 * fill 95 to 120 and 120 to 141. When height is odd, the +1 makes the second half reach y +
	 * height.
	 */
	public static void drawWaterBackground(Graphics g, int y, int height) {
		SpriteRenderer.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
		int color = GameState.themeColors[GameState.themeIndex];
		g.setColor(color);
		g.fillRect(0, y - 5, GameState.screenWidth, height / 2 + 5);
		g.setColor(color);
		g.fillRect(0, y + height / 2, GameState.screenWidth, height / 2 + 1);
	}

	/**
	 * Draws a vertical frame from sprite 111: top frame 0, repeated middle frame 16 and bottom
	 * frame 32, the same row codes as drawTiledBox. Sprite 112 is then laid the same way, clipped
	 * to the lowest bottomHeight pixels of the frame. The method ends with the clip reset to the
	 * full screen.
	 */
	public static void drawScrollFrame(Graphics g, int x, int y, int height, int bottomHeight) {
		SpriteRenderer.drawSprite(g, x, y, 111, 0);
		int rowY = y + SpriteRenderer.spriteInfo[1337];
		// The middle rows are clipped between the top and bottom pieces, each one sprite-111
		// height tall, so the last repeated row cannot spill over the bottom piece.
		SpriteRenderer.setClip(g, 0, rowY, GameState.screenWidth, height - SpriteRenderer.spriteInfo[1337] * 2);
		for(; rowY < y + height - SpriteRenderer.spriteInfo[1337]; rowY += SpriteRenderer.spriteInfo[1337]) {
			SpriteRenderer.drawSprite(g, x, rowY, 111, 16);
		}

		// The full-screen clip is set again for the bottom piece, which lies outside the middle
		// clip.
		SpriteRenderer.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
		SpriteRenderer.applyClip(g);
		SpriteRenderer.drawSprite(g, x, y + height - SpriteRenderer.spriteInfo[1337], 111, 32);
		SpriteRenderer.setClip(g, 0, y + (height - bottomHeight), GameState.screenWidth, bottomHeight);
		SpriteRenderer.drawSprite(g, x, y, 112, 0);

		for(int overlayY = y + SpriteRenderer.spriteInfo[1349]; overlayY < y + height - SpriteRenderer.spriteInfo[1349]; overlayY += SpriteRenderer.spriteInfo[1349]) {
			SpriteRenderer.drawSprite(g, x, overlayY, 112, 16);
		}

		SpriteRenderer.drawSprite(g, x, y + height - SpriteRenderer.spriteInfo[1349], 112, 32);
		SpriteRenderer.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
		SpriteRenderer.applyClip(g);
	}

	/**
	 * Sets the boat's vertical offsets and tilt frame from the waves under it. Each of the 100
	 * wave rows with a height (column 3) above 0 is measured from playerX to its centre, its x
	 * plus half of sprite 63's width. The highest wave is kept for each third of boatWidth. The
	 * middle third lifts the boat, and the outer thirds choose the tilt.
	 */
	public static void updateBoatTilt() {
		short leftHeight = 0;
		short middleHeight = 0;
		short rightHeight = 0;

		for(short wave = 0; wave < 100; ++wave) {
			if (GameState.waves[wave][3] > 0) {
				short distance = (short)((short)(GameState.waves[wave][0] + SpriteRenderer.spriteInfo[760] / 2) - GameState.playerX);
				// Wrapping takes the shorter way round the circular world: with worldWidth 1000, a
				// distance of 900 becomes -100.
				if (distance > GameState.worldWidth / 2) {
					distance -= GameState.worldWidth;
				}

				if (distance < -GameState.worldWidth / 2) {
					distance += GameState.worldWidth;
				}

				short height = GameState.waves[wave][3];
				// These are thirds of boatWidth: with 60 the bands are 1 to 20, 21 to 40 and 41 to
				// 59. A wave exactly at distance 0 or boatWidth counts for none.
				if (distance > 0 && distance <= GameState.boatWidth / 3 && height > leftHeight) {
					leftHeight = height;
				}

				if (distance > GameState.boatWidth / 3 && distance <= GameState.boatWidth * 2 / 3 && height > middleHeight) {
					middleHeight = height;
				}

				if (distance > GameState.boatWidth * 2 / 3 && distance < GameState.boatWidth && height > rightHeight) {
					rightHeight = height;
				}
			}
		}

		// boatDrawOffset is in pixels (the middle height scaled by units), while boatBaseOffset
		// stays in units because drawPlayer scales it itself.
		GameState.boatDrawOffset = (short)(-middleHeight * scaleMultiplier / scaleDivisor);
		GameState.boatBaseOffset = (short)(-middleHeight);
		// Only boats with three frames per direction tilt. The lower outer third picks the frame,
		// swapped by playerFacing. When neither outer third is strictly lowest, boatTiltFrame
		// keeps its previous value.
		if (GameState.boatFrameCount == 3) {
			if (leftHeight < middleHeight && leftHeight < rightHeight) {
				if (GameState.playerFacing == 1) {
					GameState.boatTiltFrame = 1;
				} else {
					GameState.boatTiltFrame = 2;
				}
			}

			if (rightHeight < middleHeight && rightHeight < leftHeight) {
				if (GameState.playerFacing == 1) {
					GameState.boatTiltFrame = 2;
				} else {
					GameState.boatTiltFrame = 1;
				}
			}
		}

		// A bob from MathUtil, in half-units, is added, then half the boat's height is removed.
		// drawPlayer adds boatHeight / 2 back when placing the boat.
		GameState.boatDrawOffset += MathUtil.boatBobOffset(GameState.boatType) * scaleMultiplier / (2 * scaleDivisor);
		GameState.boatDrawOffset -= GameState.boatHeight / 2;
	}

	/**
	 * Draws a companion in background-layer coordinates, where the camera is scaled by
	 * backgroundWidth / worldWidth. Example: backgroundWidth 480, worldWidth 960 and cameraX 300
	 * give an offset of 150. companionX 100 then maps to (100 - 150 + 480) % 480 = 430, and on a
	 * 240-wide screen that becomes 430 - 480 = -50. The body and part sprites are drawn inside a
	 * clip band, then the full-screen clip is restored.
	 */
	public static void drawCompanion(Graphics g) {
		int cameraOffset = GameState.cameraX * GameState.backgroundWidth / GameState.worldWidth;
		int x = (GameState.companionX - cameraOffset + GameState.backgroundWidth) % GameState.backgroundWidth;
		int yShift = 1 * scaleMultiplier / scaleDivisor;
		// Brings x back into view. If x is further than one sprite width off the left edge, it
		// moves right by backgroundWidth; if it is past the right edge, it moves left.
		if (x < -SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 4]) {
			x += GameState.backgroundWidth;
		}

		if (x > GameState.screenWidth) {
			x -= GameState.backgroundWidth;
		}

		// The clip reaches three sprite widths left of the screen and five widths beyond its right
		// edge, but vertically it covers only the sprite's height plus 20 units above it.
		SpriteRenderer.setClip(g, -SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 4] * 3, GameState.companionBaseY - 20 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift, GameState.screenWidth + SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 4] * 5, SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + 20 * scaleMultiplier / scaleDivisor);
		// companionActive chooses between the active and idle body frames.
		if (GameState.companionActive > 0) {
			SpriteRenderer.drawSprite(g, x, GameState.companionBaseY - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift + GameState.companionBobY + GameState.companionShiftY, GameState.companionSprite, GameState.companionActiveFrame);
		} else {
			SpriteRenderer.drawSprite(g, x, GameState.companionBaseY - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift + GameState.companionBobY + GameState.companionShiftY, GameState.companionSprite, GameState.companionIdleFrame);
		}

		// The part sprite is offset by a per-pose pair from companionOffsets, scaled as
		// half-units. Side 0 uses pair companionPose; other sides use the pair six further on
		// (index + 12).
		if (GameState.companionSide == 0) {
			if (GameState.companionAnimTimer == 0) {
				SpriteRenderer.drawSprite(g, x + GameState.companionOffsets[GameState.companionPose * 2] * scaleMultiplier / (2 * scaleDivisor), GameState.companionBaseY - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift + GameState.companionBobY + GameState.companionShiftY + GameState.companionOffsets[GameState.companionPose * 2 + 1] * scaleMultiplier / (2 * scaleDivisor), GameState.companionPartSprite, GameState.companionPartFrame);
			} else {
				// While companionAnimTimer runs, a frame offset from companionAnimFrames is added.
				// The index (length * ticksPerFrame - timer) / ticksPerFrame grows as the timer
				// falls: with length 4 and ticksPerFrame 2 it is 0 at timer 8 and 3 at timer 1.
				// The timer must therefore stay within 1 to length * ticksPerFrame.
				SpriteRenderer.drawSprite(g, x + GameState.companionOffsets[GameState.companionPose * 2] * scaleMultiplier / (2 * scaleDivisor), GameState.companionBaseY - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift + GameState.companionBobY + GameState.companionShiftY + GameState.companionOffsets[GameState.companionPose * 2 + 1] * scaleMultiplier / (2 * scaleDivisor), GameState.companionPartSprite, GameState.companionPartFrame + GameState.companionAnimFrames[GameState.companionPose][(GameState.companionAnimLengths[GameState.companionPose] * GameState.ticksPerFrame - GameState.companionAnimTimer) / GameState.ticksPerFrame]);
			}
		} else if (GameState.companionAnimTimer == 0) {
			SpriteRenderer.drawSprite(g, x + GameState.companionOffsets[GameState.companionPose * 2 + 12] * scaleMultiplier / (2 * scaleDivisor), GameState.companionBaseY - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift + GameState.companionBobY + GameState.companionShiftY + GameState.companionOffsets[GameState.companionPose * 2 + 13] * scaleMultiplier / (2 * scaleDivisor), GameState.companionPartSprite, GameState.companionAltPartFrame);
		} else {
			SpriteRenderer.drawSprite(g, x + GameState.companionOffsets[GameState.companionPose * 2 + 12] * scaleMultiplier / (2 * scaleDivisor), GameState.companionBaseY - SpriteRenderer.spriteInfo[GameState.companionSprite * 12 + 5] + yShift + GameState.companionBobY + GameState.companionShiftY + GameState.companionOffsets[GameState.companionPose * 2 + 13] * scaleMultiplier / (2 * scaleDivisor), GameState.companionPartSprite, GameState.companionAltPartFrame + GameState.companionAnimFrames[GameState.companionPose][(GameState.companionAnimLengths[GameState.companionPose] * GameState.ticksPerFrame - GameState.companionAnimTimer) / GameState.ticksPerFrame]);
		}

		SpriteRenderer.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
		SpriteRenderer.applyClip(g);
	}

	/**
	 * Draws the boat and whatever the player holds, and stores the held pose's rectangle in
	 * playerRect. The order is: an extra layer for boat types 0, 4 and 8, then the rod, gun or
	 * thrown item for selectedItem, then the main boat sprite 144 + boatType over them; item 17
	 * draws the boat inside its own branch instead. The boat adds boatHeight / 2, cancelling the
	 * half height updateBoatTilt took off boatDrawOffset, and held items add (rodOffsetY +
	 * boatBaseOffset) units.
	 */
	public static void drawPlayer(Graphics g) {
		int boatX;
		// The extra layer is aligned by the left edge when facing 0 and by the right edge
		// otherwise, using the width difference between sprites 144 + boatType and 145 + boatType.
		// boatShiftX is in half-units and mirrors with facing.
		if (GameState.playerFacing == 0) {
			boatX = GameState.playerX - GameState.cameraX + GameState.boatShiftX * scaleMultiplier / (scaleDivisor * 2);
		} else {
			boatX = GameState.playerX - GameState.cameraX + SpriteRenderer.spriteInfo[(144 + GameState.boatType) * 12 + 4] - SpriteRenderer.spriteInfo[(144 + GameState.boatType + 1) * 12 + 4] - GameState.boatShiftX * scaleMultiplier / (scaleDivisor * 2);
		}

		// World x wraps round, so positions are brought into ±worldWidth / 2 of the camera.
		if (boatX > GameState.worldWidth / 2) {
			boatX -= GameState.worldWidth;
		}

		if (boatX < -GameState.worldWidth / 2) {
			boatX += GameState.worldWidth;
		}

		// The extra layer is sprite 145 + boatType. Its frame adds playerFacing * boatFrameCount,
		// so each facing owns a block of boatFrameCount frames, plus the tilt frame.
		if (GameState.boatType == 0 || GameState.boatType == 4 || GameState.boatType == 8) {
			SpriteRenderer.drawSprite(g, boatX, GameState.waterLineY + GameState.boatDrawOffset + GameState.boatHeight / 2 - GameState.boatSink + scaleMultiplier * GameState.boatShiftY / (scaleDivisor * 2), 144 + GameState.boatType + 1, 16650 + GameState.playerFacing * GameState.boatFrameCount + GameState.boatTiltFrame);
		}

		int x = GameState.playerX - GameState.cameraX;
		if (x > GameState.worldWidth / 2) {
			x -= GameState.worldWidth;
		}

		if (x < -GameState.worldWidth / 2) {
			x += GameState.worldWidth;
		}

		// This covers rods (items 1 to 9) with rodSide 1. A castTimer / ticksPerFrame of 0 means
		// no cast animation: a hold longer than 99 frames uses spriteFrames row 11, reeling
		// animates sprite 31 over two frames, and otherwise row 3 is used.
		if (GameState.rodSide == 1) {
			if (GameState.screenState != 19 && GameState.selectedItem >= 1 && GameState.selectedItem <= 9) {
				if (GameState.castTimer / GameState.ticksPerFrame == 0) {
					if (GameState.holdTimer > 99 * GameState.ticksPerFrame) {
						SpriteRenderer.drawSprite(g, x + GameState.rodOffsetX * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 1) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, GameState.spriteFrames[11][5], GameState.spriteFrames[11][6]);
					} else if (GameState.reelState != 0) {
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 31, 16429 + GameState.frameCounter % (2 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					} else {
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, GameState.spriteFrames[3][5], GameState.spriteFrames[3][6]);
					}
				} else if (GameState.selectedItem >= 7 && GameState.selectedItem <= 9) {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 31, 16429 + GameState.frameCounter % 2);
				} else {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 28, 16411 - GameState.castTimer / GameState.ticksPerFrame);
				}
			}

			// Screen state 19 draws a fixed frame of sprite 28 instead of the poses above.
			if (GameState.screenState == 19 && GameState.selectedItem >= 1 && GameState.selectedItem <= 9) {
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 28, 16407);
			}

			// playerRect follows the rod pose and is sized by sprite 28's width and height
			// entries. Both rodSide branches write it on every call.
			GameState.playerRect[0] = x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor;
			GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
			GameState.playerRect[2] = x + (GameState.rodOffsetX + 0) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[340];
			GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[341];
		} else {
			// On the other side, offset follows the pose drawn: -8 by default, 0 for a long hold
			// and 4 while reeling. This keeps the screen state 19 frame and playerRect lined up
			// with the pose. Here a long hold also needs reelState 0.
			int offset = -8;
			if (GameState.screenState != 19 && GameState.selectedItem >= 1 && GameState.selectedItem <= 9) {
				if (GameState.castTimer / GameState.ticksPerFrame == 0) {
					if (GameState.holdTimer > 99 * GameState.ticksPerFrame && GameState.reelState == 0) {
						offset = 0;
						SpriteRenderer.drawSprite(g, x + GameState.rodOffsetX * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 1) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, GameState.spriteFrames[10][5], GameState.spriteFrames[10][6]);
					} else if (GameState.reelState != 0) {
						offset = 4;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 4) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 31, 16427 + GameState.frameCounter % (2 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					} else {
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX - 8) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, GameState.spriteFrames[4][5], GameState.spriteFrames[4][6]);
					}
				} else if (GameState.selectedItem >= 7 && GameState.selectedItem <= 9) {
					offset = 4;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 4) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 31, 16427 + GameState.frameCounter % 2);
				} else {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX - 8) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 28, 16405 - GameState.castTimer / GameState.ticksPerFrame);
				}
			}

			if (GameState.screenState == 19 && GameState.selectedItem >= 1 && GameState.selectedItem <= 9) {
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 28, 16401);
			}

			GameState.playerRect[0] = x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor;
			GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
			GameState.playerRect[2] = x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[340];
			GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[341];
		}

		// Guns are items 10 to 12. A recoil of 2 nudges the gun on shot ticks 2 and 3 for items 10
		// and 11, and on odd shotTimer values for item 12.
		if (GameState.selectedItem >= 10 && GameState.selectedItem <= 12) {
			int offset = 5;
			int side = 0;
			short aimFrame = 0;
			int recoil = 0;
			short flashX = 0;
			short flashY = 0;
			if ((GameState.selectedItem == 10 || GameState.selectedItem == 11) && GameState.shotTimer > 1 && GameState.shotTimer < 4 || GameState.selectedItem == 12 && GameState.shotTimer % 2 == 1) {
				recoil = 2;
			}

			if (GameState.screenState == 19 || GameState.shotTimer > 0) {
				int aim = GameState.aimValue;
				if (aim < 0) {
					aim *= -1;
				}

				// aimFrame buckets |aimValue| into thirds of aimMax. aimMax 30 gives a divisor of
				// 11, so 0 to 10 map to 0, 11 to 21 map to 1 and 22 to 30 map to 2.
				aimFrame = (short)(aim / ((GameState.aimMax + 3) / 3));
			}

			// rodSide 1 sets side to 1 and moves the base offset from 5 to 2 units.
			if (GameState.rodSide == 1) {
				side = 1;
				offset -= 3;
			}

			if (GameState.selectedItem == 10) {
				// The term recoil + (27 - recoil * 2) * side mirrors the recoil: side 0 shifts by
				// +recoil and side 1 by 27 - recoil. The frame adds sprite 32's +1 record entry
				// once per side, then aimFrame.
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset - 16 + recoil + (27 - recoil * 2) * side) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 4 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 32, 16431 + (SpriteRenderer.spriteInfo[385] * side + aimFrame));
				GameState.playerRect[0] = x + (GameState.rodOffsetX + offset - 16 + recoil + (27 - recoil * 2) * side) * scaleMultiplier / scaleDivisor;
				GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 4 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
				GameState.playerRect[2] = x + (GameState.rodOffsetX + offset - 16 + recoil + (27 - recoil * 2) * side) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[388];
				GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 4 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[389];
			}

			if (GameState.selectedItem == 11) {
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset - 15 + recoil + (21 - recoil * 2) * side) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 1 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 33, 16437 + (SpriteRenderer.spriteInfo[397] * side + aimFrame));
				GameState.playerRect[0] = x + (GameState.rodOffsetX + offset - 15 + recoil + (21 - recoil * 2) * side) * scaleMultiplier / scaleDivisor;
				GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 1 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
				GameState.playerRect[2] = x + (GameState.rodOffsetX + offset - 15 + recoil + (21 - recoil * 2) * side) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[400];
				GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 1 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[401];
				// The target x on the water follows the aim as aimValue / aimMax of half the
				// screen from the rod. For example, -15 of 30 on a 240-wide screen gives -60
				// pixels. aimMax must be non-zero.
				int targetX = GameState.playerX - GameState.cameraX + GameState.rodOffsetX * scaleMultiplier / scaleDivisor + (short)(GameState.screenWidth / 2 * GameState.aimValue / GameState.aimMax) + SpriteRenderer.spriteInfo[364] / 2;
				if (targetX > GameState.worldWidth / 2) {
					targetX -= GameState.worldWidth;
				}

				if (targetX < -GameState.worldWidth / 2) {
					targetX += GameState.worldWidth;
				}

				int gunX = x + (GameState.rodOffsetX + offset - 6 + recoil + (31 - recoil * 2) * side) * scaleMultiplier / scaleDivisor;
				int gunY = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 1 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
				// muzzleOffsets holds an x, y pair per aim frame, three pairs per side, so side 1
				// starts at index 6.
				int muzzleX = gunX + GameState.muzzleOffsets[aimFrame * 2 + side * 6] * scaleMultiplier / scaleDivisor;
				int muzzleY = gunY + GameState.muzzleOffsets[aimFrame * 2 + side * 6 + 1] * scaleMultiplier / scaleDivisor;
				// For the first six frames of a shot, three jittered lines run from the muzzle: to
				// points 4 units left and right of the target 8 units below targetLineY, and to
				// the target's centre 4 units below it.
				if (GameState.shotTimer >= 1 && GameState.shotTimer / GameState.ticksPerFrame < 6) {
					drawSparkLine(g, muzzleX, muzzleY, targetX - 4 * scaleMultiplier / scaleDivisor, GameState.targetLineY + 8 * scaleMultiplier / scaleDivisor);
					drawSparkLine(g, muzzleX, muzzleY, targetX + 4 * scaleMultiplier / scaleDivisor, GameState.targetLineY + 8 * scaleMultiplier / scaleDivisor);
					drawSparkLine(g, muzzleX, muzzleY, targetX + 0 * scaleMultiplier / scaleDivisor, GameState.targetLineY + 4 * scaleMultiplier / scaleDivisor);
				}

				SpriteRenderer.drawSprite(g, muzzleX - SpriteRenderer.spriteInfo[436] / 2, muzzleY - SpriteRenderer.spriteInfo[437] / 2, 36, GameState.frameCounter % (2 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
			}

			// The body uses spriteFrames row 8 or 9 by side. For items 10 and 11 it is drawn over
			// the gun, while item 12 draws its gun afterwards, over the body.
			SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, GameState.spriteFrames[8 + side][5], GameState.spriteFrames[8 + side][6]);
			if (GameState.selectedItem == 12) {
				flashX = 1;
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset - 14 + recoil + (20 - recoil * 2) * side) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 3 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 34, 16443 + (SpriteRenderer.spriteInfo[409] * side + aimFrame));
				GameState.playerRect[0] = x + (GameState.rodOffsetX + offset - 14 + recoil + (20 - recoil * 2) * side) * scaleMultiplier / scaleDivisor;
				GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 3 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
				GameState.playerRect[2] = x + (GameState.rodOffsetX + offset - 14 + recoil + (20 - recoil * 2) * side) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[412];
				GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 3 + recoil) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[413];
			}

			// Muzzle flashes (sprite 35) appear only on recoil ticks and only for items 10 and 12.
			// Aim frame 1 sets flashY to 5, and frame 2 adds 9. Item 12 starts flashX at 1, so at
			// aim frame 2 it becomes 1 - 13 = -12.
			if (recoil > 0) {
				if (aimFrame == 1) {
					flashX -= 8;
					flashY = 5;
				}

				if (aimFrame == 2) {
					flashX -= 13;
					flashY += 9;
				}

				if (GameState.selectedItem == 10) {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset - 11 + flashX + (26 - flashX * 2) * side) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 14 + flashY) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 35, 0);
				}

				if (GameState.selectedItem == 12) {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset - 10 + flashX + (29 - flashX * 2) * side) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + side - 10 + flashY) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 35, 0);
				}
			}
		}

		// Thrown items (13 and up) outside screen state 19. Item 16 sits 3 units further left and
		// is moved 4 units right again on side 1.
		if (GameState.screenState != 19 && GameState.selectedItem >= 13) {
			int offset = 5;
			int side = 0;
			if (GameState.selectedItem == 16) {
				offset -= 3;
			}

			if (GameState.rodSide == 1) {
				side = 1;
				if (GameState.selectedItem == 16) {
					offset += 4;
				}
			}

			if (GameState.selectedItem == 16) {
				// Item 16 uses sprite 45 with a per-side frame block from sprite 45's +1 record
				// entry. This branch and item 17's leave playerRect as the rod block above set it.
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 45, 16469 + side * SpriteRenderer.spriteInfo[(45 + GameState.selectedItem - 16) * 12 + 1]);
			} else if (GameState.selectedItem == 17) {
				// Item 17 layers sprite 39, then the boat itself, then sprite 46 placed one
				// sprite-46 height lower. The final boat draw at the end is skipped for this item.
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 39, 0);
				SpriteRenderer.drawSprite(g, x, GameState.waterLineY + GameState.boatDrawOffset + GameState.boatHeight / 2 - GameState.boatSink, 144 + GameState.boatType, 16650 + GameState.playerFacing * GameState.boatFrameCount + GameState.boatTiltFrame);
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[557], 46, 0);
			} else {
				// throwState 0 is the ready pose from spriteFrames row 6 or 7. Any other value
				// uses a throwing frame of sprite 29, with per-side blocks one sprite-29 +1 entry
				// apart.
				if (GameState.throwState == 0) {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, GameState.spriteFrames[6 + side][5], GameState.spriteFrames[6 + side][6]);
				} else {
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 29, 16414 + side * SpriteRenderer.spriteInfo[349]);
				}

				// While ready, each item is shown in hand with its own offset. offset keeps the
				// last change and feeds playerRect below.
				if (GameState.selectedItem == 13 && GameState.throwState == 0) {
					offset += 2;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset - 5) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 42, GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
				}

				if (GameState.selectedItem == 18 && GameState.throwState == 0) {
					offset += 5;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 9) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 47, 0);
				}

				if (GameState.selectedItem == 15 && GameState.throwState == 0) {
					offset += 3;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 10) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 44, 0);
				}

				if (GameState.selectedItem == 19 && GameState.throwState == 0) {
					--offset;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 6) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 48, 0);
				}

				// Item 14's frame depends only on playerFacing; facings other than 0 and 1 draw
				// nothing.
				if (GameState.selectedItem == 14 && GameState.throwState == 0) {
					offset += 0;
					if (GameState.playerFacing == 1) {
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 10) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 43, 16465);
					}

					if (GameState.playerFacing == 0) {
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 10) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 43, 16461);
					}
				}

				if (GameState.selectedItem == 20 && GameState.throwState == 0) {
					if (GameState.playerFacing == 1) {
						offset -= 4;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 16) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 49, 16475 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					} else {
						offset -= 4;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 16) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 49, 16478 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
				}

				GameState.playerRect[0] = x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor;
				GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
				GameState.playerRect[2] = x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[340];
				GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[341];
			}
		}

		// Screen state 19 variant for thrown items. The body is the sprite-29 frame one below the
		// one used while throwing. Items 13, 14 and 20 are drawn whatever throwState is, while 15,
		// 18 and 19 still need throwState 0; items 15 and 18 use offsets 2 and 4 instead of 3 and
		// 5.
		if (GameState.screenState == 19 && GameState.selectedItem >= 13) {
			int offset = 5;
			int side = 0;
			if (GameState.selectedItem == 16) {
				offset -= 3;
			}

			if (GameState.rodSide == 1) {
				side = 1;
				if (GameState.selectedItem == 16) {
					offset += 4;
				}
			}

			if (GameState.selectedItem == 16) {
				if (GameState.selectedItem == 16) {
					// aimValue % 2 alternates between two frames as the aim value changes.
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 45, 16470 + side * SpriteRenderer.spriteInfo[541] + GameState.aimValue % 2);
				}
			} else if (GameState.selectedItem == 17) {
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 39, 0);
				SpriteRenderer.drawSprite(g, x, GameState.waterLineY + GameState.boatDrawOffset + GameState.boatHeight / 2 - GameState.boatSink, 144 + GameState.boatType, 16650 + GameState.playerFacing * GameState.boatFrameCount + GameState.boatTiltFrame);
			} else {
				SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 29, 16413 + side * SpriteRenderer.spriteInfo[349]);
				if (GameState.selectedItem == 13) {
					offset += 2;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset - 5) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 42, GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
				}

				if (GameState.selectedItem == 20) {
					if (GameState.playerFacing == 1) {
						offset -= 4;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 16) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 49, 16475 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					} else {
						offset -= 4;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 16) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 49, 16478 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
				}

				if (GameState.selectedItem == 14) {
					if (GameState.playerFacing == 1) {
						offset += 0;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 10) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 43, 16465);
					} else {
						offset += 0;
						SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 10) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 43, 16461);
					}
				}

				if (GameState.selectedItem == 15 && GameState.throwState == 0) {
					offset += 2;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 10) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 44, 0);
				}

				if (GameState.selectedItem == 19 && GameState.throwState == 0) {
					--offset;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 6) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 48, 0);
				}

				if (GameState.selectedItem == 18 && GameState.throwState == 0) {
					offset += 4;
					SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor, GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset + 9) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink, 47, 0);
				}
			}

			// playerRect is written here for every thrown item, including 16 and 17.
			GameState.playerRect[0] = x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor;
			GameState.playerRect[1] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink;
			GameState.playerRect[2] = x + (GameState.rodOffsetX + offset) * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[340];
			GameState.playerRect[3] = GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[341];
		}

		// The main boat is drawn over everything above, using the offset from updateBoatTilt.
		if (GameState.selectedItem != 17) {
			SpriteRenderer.drawSprite(g, x, GameState.waterLineY + GameState.boatDrawOffset + GameState.boatHeight / 2 - GameState.boatSink, 144 + GameState.boatType, 16650 + GameState.playerFacing * GameState.boatFrameCount + GameState.boatTiltFrame);
		}

	}

	/**
	 * Draws each live fish with its swim frame, an optional health bar and a periodic effect
	 * sprite. Column 4 holds type + 1, and 0 marks an empty slot.
	 */
	public static void drawFish(Graphics g) {
		for(int i = 0; i < GameState.fishCount; ++i) {
			if (GameState.fish[i][4] > 0) {
				short type = (short)(GameState.fish[i][4] - 1);
				// Column 7 is a timer turned into a frame 0 to 5, where 3 and 4 merge into 3 and 5
				// becomes 4. Then 6 is added when column 5's direction disagrees with the frame's
				// group: frames below 3 with a positive column 5, or frames 3 and up with a
				// negative one. Example: timer 8 and ticksPerFrame 2 give 4, which becomes 3, and
				// then 9 if column 5 is negative.
				int frame = (short)(GameState.fish[i][7] / GameState.ticksPerFrame);
				if (frame == 3 || frame == 4) {
					frame = 3;
				}

				if (frame == 5) {
					frame = 4;
				}

				if (frame < 3 && GameState.fish[i][5] > 0) {
					frame += 6;
				} else if (frame >= 3 && GameState.fish[i][5] < 0) {
					frame += 6;
				}

				int x = (short)(GameState.fish[i][0] - GameState.cameraX);
				if (x > GameState.worldWidth / 2) {
					x -= GameState.worldWidth;
				}

				if (x < -GameState.worldWidth / 2) {
					x += GameState.worldWidth;
				}

				// When column 8 equals 7, one fixed frame is drawn with no bar or effect.
				if (GameState.fish[i][8] != 7) {
					SpriteRenderer.drawSprite(g, x, GameState.fish[i][1] + GameState.fishOffsetY, 133 + type, 16518 + frame);
					if (GameState.fish[i][11] > 0) {
						// health bar above the fish
						short width = SpriteRenderer.spriteInfo[(133 + type) * 12 + 4];
						// The bar's height is a quarter of the sprite's width but at least 4:
						// width 24 gives 6, and width 12 gives 4.
						int barHeight = width / 4;
						if (barHeight < 4) {
							barHeight = 4;
						}

						// Health in column 11 is measured against MathUtil.maxFishHealth(). The
						// bar sits barHeight + 2 units above the fish and is drawn as a dark
						// background, a red fill and a white outline.
						int fillWidth = GameState.fish[i][11] * width / MathUtil.maxFishHealth();
						g.setColor(128, 0, 0);
						g.fillRect(x, GameState.fish[i][1] + GameState.fishOffsetY - (barHeight + 2 * scaleMultiplier / scaleDivisor), width, barHeight);
						g.setColor(252, 0, 0);
						g.fillRect(x, GameState.fish[i][1] + GameState.fishOffsetY - (barHeight + 2 * scaleMultiplier / scaleDivisor), fillWidth, barHeight);
						g.setColor(255, 255, 255);
						g.drawRect(x, GameState.fish[i][1] + GameState.fishOffsetY - (barHeight + 2 * scaleMultiplier / scaleDivisor), width, barHeight);
					}

					int effect = GameState.fish[i][10];
					// The effect in column 10 shows for 2 + effect ticks of every 20, since the >=
					// 0 test holds whenever frameCounter + i is non-negative. Effect 1 therefore
					// shows for 3 ticks, and adding i staggers the fish. The sprite is 49 +
					// effect, lifted by its own height.
					if (effect > 0 && (GameState.frameCounter + i) % 20 >= 0 && (GameState.frameCounter + i) % 20 < 2 + effect) {
						--effect;
						SpriteRenderer.drawSprite(g, x, GameState.fish[i][1] + GameState.fishOffsetY - SpriteRenderer.spriteInfo[(50 + effect) * 12 + 5], 50 + effect, (i + GameState.frameCounter) % 20);
					}

				} else {
					SpriteRenderer.drawSprite(g, x, GameState.fish[i][1] + GameState.fishOffsetY, 133 + type, 16523);
				}
			}
		}

	}

	/**
	 * Outside boss mode, draws floating items with their variant sprite and any attachment. In
	 * boss mode, draws the catch marker and the primary fish at the screen centre, and sets
	 * playerRect plus the left and right touch rectangles around it.
	 */
	public static void drawFloatingItems(Graphics g) {
		if (!GameState.bossMode) {
			for(int i = 0; i < GameState.floaterCount; ++i) {
				// Only entries with column 7 above 1 are drawn. Column 2's sign picks the
				// direction, column 9 the variant (0 to 3) and column 10 an attachment.
				if (GameState.floaters[i][7] > 1) {
					int direction = 0;
					int x = (short)(GameState.floaters[i][0] - GameState.cameraX);
					if (GameState.floaters[i][2] > 0) {
						direction = 1;
					}

					if (x > GameState.worldWidth / 2) {
						x -= GameState.worldWidth;
					}

					if (x < -GameState.worldWidth / 2) {
						x += GameState.worldWidth;
					}

					if (GameState.floaters[i][9] == 0) {
						// Variant 0 animates three frames on animCounter, variants 1 and 2 animate
						// two frames on frameCounter, and variant 3 is a single frame.
						SpriteRenderer.drawSprite(g, x, GameState.floaters[i][1], GameState.primaryFishSprite, 16838 + direction * 3 + GameState.animCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					} else if (GameState.floaters[i][9] == 1) {
						SpriteRenderer.drawSprite(g, x, GameState.floaters[i][1], GameState.secondFishSprite, 16874 + direction * 2 + GameState.frameCounter % (2 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					} else if (GameState.floaters[i][9] == 2) {
						SpriteRenderer.drawSprite(g, x, GameState.floaters[i][1], GameState.thirdFishSprite, 16898 + direction * 2 + GameState.frameCounter % (2 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
					
					if (GameState.floaters[i][9] == 3) {
						SpriteRenderer.drawSprite(g, x, GameState.floaters[i][1], GameState.fourthFishSprite, 0);
					}

					// Attachment 64 is sprite 40. Any other non-zero value n is sprite 132 + n
					// with frame 16523, centred on the primary fish sprite's width.
					if (GameState.floaters[i][10] != 0) {
						if (GameState.floaters[i][10] == 64) {
							SpriteRenderer.drawSprite(g, x, GameState.floaters[i][1], 40, 16455);
						} else {
							SpriteRenderer.drawSprite(g, x + (SpriteRenderer.spriteInfo[GameState.primaryFishSprite * 12 + 4] - SpriteRenderer.spriteInfo[(133 + GameState.floaters[i][10] - 1) * 12 + 4]) / 2, GameState.floaters[i][1], 133 + GameState.floaters[i][10] - 1, 16523);
						}
					}
				}
			}
		} else {
			if (GameState.catchY > 0) {
				// catchX is in background coordinates, so the camera is scaled by backgroundWidth
				// / worldWidth as in drawCompanion and the result is wrapped into ±backgroundWidth
				// / 2.
				int x = (short)(GameState.catchX - GameState.cameraX * GameState.backgroundWidth / GameState.worldWidth);
				if (x > GameState.backgroundWidth / 2) {
					x -= GameState.backgroundWidth;
				}

				if (x < -GameState.backgroundWidth / 2) {
					x += GameState.backgroundWidth;
				}

				SpriteRenderer.drawSprite(g, x - SpriteRenderer.spriteInfo[1000] / 2, GameState.catchY - SpriteRenderer.spriteInfo[1001] / 2, 83, 0);
			}

			int direction = 0;
			if (GameState.playerFacing == 1) {
				direction = 1;
			}

			SpriteRenderer.drawSprite(g, GameState.screenWidth / 2, GameState.targetLineY - 16 * scaleMultiplier / scaleDivisor, GameState.primaryFishSprite, 16838 + direction * 3 + GameState.animCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
			// playerRect pads the fish by 4 units on each side. The left and right touch
			// rectangles then cover the screen from the top down to groundY on either side of it.
			GameState.playerRect[0] = GameState.screenWidth / 2 - 4 * scaleMultiplier / scaleDivisor;
			GameState.playerRect[1] = GameState.targetLineY - 16 * scaleMultiplier / scaleDivisor - 4 * scaleMultiplier / scaleDivisor;
			GameState.playerRect[2] = GameState.screenWidth / 2 + 4 * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[GameState.primaryFishSprite * 12 + 4];
			GameState.playerRect[3] = GameState.targetLineY - 16 * scaleMultiplier / scaleDivisor + 4 * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[GameState.primaryFishSprite * 12 + 5];
			GameState.leftTouchRect[1] = 0;
			GameState.leftTouchRect[0] = 0;
			GameState.leftTouchRect[2] = GameState.playerRect[0];
			GameState.leftTouchRect[3] = GameState.groundY;
			GameState.rightTouchRect[1] = 0;
			GameState.rightTouchRect[0] = GameState.playerRect[2];
			GameState.rightTouchRect[2] = GameState.screenWidth;
			GameState.rightTouchRect[3] = GameState.groundY;
		}
	}

	/**
	 * Draws ground objects for each tile column, from one column left of the screen to two columns
	 * past it. The code is the low 4 bits of tileMap: 1 to 5 use sprites 15 to 19, 12 and 13
	 * sprites 24 and 25, 14 and 15 traps, and 6 to 11 sprites 18 to 23, drawn last. Columns step
	 * by sprite 14's width while the index uses GameState.tileWidth, so the two widths must agree.
	 */
	public static void drawTiles(Graphics g, int scrollX) {
		for(int column = -1; column <= GameState.screenWidth / GameState.tileWidth + 2; ++column) {
			// Adding tileCount lets column -1 wrap: scrollX 0, tileWidth 16 and tileCount 50 give
			// index 49. This covers only one column of negative range.
			short tile = (short)(GameState.tileMap[(scrollX / GameState.tileWidth + column + GameState.tileCount) % GameState.tileCount] & 0xf);
			if (tile >= 1 && tile <= 5) {
				SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX - (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[(15 + tile - 1) * 12 + 4]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[(15 + tile - 1) * 12 + 5], 15 + tile - 1, 0);
			}

			if (tile >= 12 && tile <= 13) {
				SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX - (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[(24 + tile - 12) * 12 + 4]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[(24 + tile - 12) * 12 + 5], 24 + tile - 12, 0);
			}
			
			// Trap tiles are skipped while trapsHidden is set. Otherwise every trap tile needs a
			// row in traps whose column 0 equals the tile index; the scan below has no bound and
			// throws ArrayIndexOutOfBoundsException if no row matches.
			if (tile >= 14 && tile <= 15 && !GameState.trapsHidden) {
				short trap;
				// find the trap placed on this tile
				for(trap = 0; GameState.traps[trap][0] != (scrollX / GameState.tileWidth + column + GameState.tileCount) % GameState.tileCount; ++trap) {
				}
				// Trap states 1, 4 and 5 draw the trap sinking inside its own box, while other
				// states draw it whole.
				if (GameState.traps[trap][2] != 1 && GameState.traps[trap][2] != 4 && GameState.traps[trap][2] != 5) {
					SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[316]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[317], 26, 16395 + tile - 14);
					// Tutorial stage 19 adds a bouncing hint, sprite 73, above the trap.
					if (GameState.tutorialStage == 19) {
						SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[880]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[317] - SpriteRenderer.spriteInfo[881] - (6 * GameState.ticksPerFrame - GameState.frameCounter % (5 * GameState.ticksPerFrame)) * scaleMultiplier * 2 / (scaleDivisor * GameState.ticksPerFrame), 73, 1);
					}
					// State 3 shows a rising reward. Once column 1's timer is 20 frames or less,
					// the reward blinks and is drawn only on even ticks.
					if (GameState.traps[trap][2] == 3 && (GameState.traps[trap][1] > 20 * GameState.ticksPerFrame || GameState.frameCounter % 2 == 0)) {
						// rise is 100 frames minus the timer, in units, capped at maxTrapRise.
						// ticksPerFrame 2 and timer 180 give (200 - 180) * 4 / 4 = 20 pixels.
						short rise = (short)((100 * GameState.ticksPerFrame - GameState.traps[trap][1]) * scaleMultiplier / (scaleDivisor * GameState.ticksPerFrame));
						if (rise > GameState.maxTrapRise) {
							rise = GameState.maxTrapRise;
						}
						SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[652]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[653] - rise, GameState.spriteFrames[17][5], GameState.spriteFrames[17][6]);
						// Column 3 encodes the reward. Below 1000 it is a number, 1000 to 1999 is
						// item (value - 1000) from sprite 52, and 2000 and up is sprite 55 +
						// (value - 2000). Each is centred on sprite 54's size.
						if (GameState.traps[trap][3] < 1000) {
							short amount = GameState.traps[trap][3];
							SpriteRenderer.drawText(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[652]) / 2 + SpriteRenderer.spriteInfo[652] / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[653] - rise - (SpriteRenderer.spriteInfo[917] - SpriteRenderer.spriteInfo[653]) / 2, amount + "", 99, 1, 76, 0, 0);	
						} else if (GameState.traps[trap][3] < 2000) {
							short item = (short)(GameState.traps[trap][3] - 1000);
							// This uses the same frame encoding as the inventory, column plus row
							// * 16: item 12 gives 1 + 2 * 16 = 33.
							short itemFrame = (short)((item - 1) % 5 + (item - 1) / 5 * 16);
							SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[652]) / 2 - (SpriteRenderer.spriteInfo[628] - SpriteRenderer.spriteInfo[652]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[653] - rise - (SpriteRenderer.spriteInfo[629] - SpriteRenderer.spriteInfo[653]) / 2, 52, itemFrame);	
						} else if (GameState.traps[trap][3] >= 2000) {
							SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[652]) / 2 - (SpriteRenderer.spriteInfo[(55 + GameState.traps[trap][3] - 2000) * 12 + 4] - SpriteRenderer.spriteInfo[652]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[653] - rise - (SpriteRenderer.spriteInfo[(55 + GameState.traps[trap][3] - 2000) * 12 + 5] - SpriteRenderer.spriteInfo[653]) / 2, 55 + GameState.traps[trap][3] - 2000, 0);
						}
					}

				} else {
					// sink grows with column 1's timer, one unit per frame. States 4 and 5 count
					// down from 16 units instead, so those traps come back up.
					short sink = (short)(GameState.traps[trap][1] * scaleMultiplier / (scaleDivisor * GameState.ticksPerFrame));
					if (GameState.traps[trap][2] == 4 || GameState.traps[trap][2] == 5) {
						sink = (short)(16 * scaleMultiplier / scaleDivisor - sink);
					}
					// clipRect intersects the current clip with the trap's box, so the sinking
					// sprite vanishes below it; applyClip then puts SpriteRenderer's clip back.
					g.clipRect(column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[316]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[317], SpriteRenderer.spriteInfo[316], SpriteRenderer.spriteInfo[317]);
					SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX + (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[316]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[317] + sink, 26, 16395 + tile - 14);	
					SpriteRenderer.applyClip(g);
				}
				
			}

			if (tile >= 6 && tile <= 11) {
				SpriteRenderer.drawSprite(g, column * SpriteRenderer.spriteInfo[172] - GameState.tileScrollX - (SpriteRenderer.spriteInfo[172] - SpriteRenderer.spriteInfo[(18 + tile - 6) * 12 + 4]) / 2, GameState.groundY + SpriteRenderer.spriteInfo[173] / 2 - SpriteRenderer.spriteInfo[(18 + tile - 6) * 12 + 5], 18 + tile - 6, 0);
			}
		}

	}

	/**
	 * Draws the fishing line from the rod tip to the hook as a 3 by 3 block of dark lines with a
	 * lighter line on top, then draws hook sprite 46. It also changes game state: the first call
	 * after hookY reaches waterLineY sets hookLanded and calls MathUtil.onHookLanded. It does not
	 * fire again while hookLanded stays true.
	 */
	public static void drawFishingLine(Graphics g) {
		int x = GameState.playerX - GameState.cameraX;
		if (x > GameState.worldWidth / 2) {
			x -= GameState.worldWidth;
		}

		if (x < -GameState.worldWidth / 2) {
			x += GameState.worldWidth;
		}

		g.setColor(63, 0, 0);

		// Nine offsets from -1 to 1 in x and y thicken the dark line to three pixels.
		for(int dx = -1; dx <= 1; ++dx) {
			for(int dy = -1; dy <= 1; ++dy) {
				g.drawLine(2 * scaleMultiplier / scaleDivisor + dx + x + SpriteRenderer.spriteInfo[556] / 2 + GameState.rodOffsetX * scaleMultiplier / scaleDivisor, 6 * scaleMultiplier / scaleDivisor + dy + GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[557], dx + x + SpriteRenderer.spriteInfo[556] / 2 + (GameState.rodOffsetX + 5) * scaleMultiplier / scaleDivisor + GameState.hookX, dy + GameState.hookY + 2 * scaleMultiplier / scaleDivisor);
			}
		}

		g.setColor(127, 63, 63);
		g.drawLine(2 * scaleMultiplier / scaleDivisor + x + SpriteRenderer.spriteInfo[556] / 2 + GameState.rodOffsetX * scaleMultiplier / scaleDivisor, 6 * scaleMultiplier / scaleDivisor + GameState.waterLineY + (GameState.rodOffsetY + GameState.boatBaseOffset) * scaleMultiplier / scaleDivisor + GameState.boatHeight / 2 - GameState.boatSink + SpriteRenderer.spriteInfo[557], x + SpriteRenderer.spriteInfo[556] / 2 + (GameState.rodOffsetX + 5) * scaleMultiplier / scaleDivisor + GameState.hookX, GameState.hookY + 2 * scaleMultiplier / scaleDivisor);
		// Above the water the hook uses frame 0; below it, frames count up from 1 with
		// hookAnimTimer.
		int hookFrame = GameState.hookAnimTimer / GameState.ticksPerFrame + 1;
		if (GameState.hookY < GameState.waterLineY) {
			hookFrame = 0;
		}

		// The x passed to onHookLanded is a world position based on playerX, not the
		// camera-relative x used for drawing.
		if (GameState.hookY >= GameState.waterLineY && !GameState.hookLanded) {
			GameState.hookLanded = true;
			MathUtil.onHookLanded(GameState.playerX + SpriteRenderer.spriteInfo[556] / 2 + (GameState.rodOffsetX + 5) * scaleMultiplier / scaleDivisor);
		}

		SpriteRenderer.drawSprite(g, x + (GameState.rodOffsetX + 5) * scaleMultiplier / scaleDivisor + GameState.hookX, GameState.hookY, 46, hookFrame);
	}

	/**
	 * Draws all 25 projectile slots. Column 4 is the item type (0 for empty), column 6 the phase
	 * (0, 1 or 2), column 5 a phase timer, and column 7's sign a direction for items 14 and 20.
	 */
	public static void drawProjectiles(Graphics g) {
		for(int i = 0; i < 25; ++i) {
			int x = GameState.projectiles[i][0] - GameState.cameraX;
			if (x > GameState.worldWidth / 2) {
				x -= GameState.worldWidth;
			}

			if (x < -GameState.worldWidth / 2) {
				x += GameState.worldWidth;
			}

			short type = GameState.projectiles[i][4];
			if (type != 0) {
				if (GameState.projectiles[i][6] == 0) {
					if (type >= 1 && type <= 9) {
						// Rods in phase 0 use spriteFrames row 5, while the other types reuse
						// their in-hand sprites from drawPlayer.
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], GameState.spriteFrames[5][5], GameState.spriteFrames[5][6]);
					}
					if (type == 18) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 47, 0);
					}
					if (type == 15) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 44, 0);
					}
					if (type == 19) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 48, GameState.frameCounter % (2 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
					if (type == 20) {
						if (GameState.projectiles[i][7] > 0) {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 49, 16475 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						} else {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 49, 16478 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						}
					}
					if (type == 14) {
						if (GameState.projectiles[i][7] > 0) {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 43, 16465 + GameState.frameCounter % (4 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						} else {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 43, 16461 + GameState.frameCounter % (4 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						}
					}
					if (type == 13) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 42, GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
				}

				if (GameState.projectiles[i][6] == 1) {
					if (type >= 1 && type <= 9) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 41, GameState.frameCounter % 2);
					}
					if (type == 18) {
						// Item 18's frame is 2 - timer / 20 frames, capped at 2. ticksPerFrame 2
						// and timer 50 give 2 - 1 = 1; a negative timer would go above 2 and is
						// capped.
						int frame = 2 - GameState.projectiles[i][5] / (20 * GameState.ticksPerFrame);
						if (frame > 2) {
							frame = 2;
						}
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 47, frame);
					}
					if (type == 15) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 44, 0);
					}
					if (type == 19) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 48, 2 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
					if (type == 20) {
						if (GameState.projectiles[i][7] > 0) {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 49, 16475 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						} else {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 49, 16478 + GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						}
					}
					if (type == 14) {
						if (GameState.projectiles[i][7] > 0) {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 43, 16465 + GameState.frameCounter % (4 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						} else {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 43, 16461 + GameState.frameCounter % (4 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
						}
					}
					if (type == 13) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 42, GameState.frameCounter % (3 * GameState.ticksPerFrame) / GameState.ticksPerFrame);
					}
				}

				if (GameState.projectiles[i][6] == 2) {
					if (type >= 1 && type <= 9) {
						// In phase 2 the timer runs negative, and -timer / ticksPerFrame counts
						// frames up. The burst is drawn while that count is below the sprite's +1
						// record entry. Types 3, 6 and 9 use sprite 68, and other rods use sprite
						// 67. Example: timer -6 and ticksPerFrame 2 give a count of 3, so the
						// frame is base + 3.
						if (type != 3 && type != 6 && type != 9) {
							if (SpriteRenderer.spriteInfo[805] > GameState.projectiles[i][5] * -1 / GameState.ticksPerFrame) {
								SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 67, 16496 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
							}
						} else if (SpriteRenderer.spriteInfo[817] > GameState.projectiles[i][5] * -1 / GameState.ticksPerFrame) {
							SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 68, 16500 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
						}
					}
					// Items 18 and 13 compare the raw timer without dividing by ticksPerFrame, and
					// centre sprite 68 on sprite 47's size. The frame offset is 4 - (4 + timer /
					// ticksPerFrame) % 20; timer -4 with ticksPerFrame 2 gives 4 - 2 = 2.
					if ((type == 18 || type == 13) && SpriteRenderer.spriteInfo[817] > GameState.projectiles[i][5] * -1) {
						SpriteRenderer.drawSprite(g, x - (short)((SpriteRenderer.spriteInfo[820] - SpriteRenderer.spriteInfo[568]) / 2), GameState.projectiles[i][1] - (SpriteRenderer.spriteInfo[821] - SpriteRenderer.spriteInfo[569]) / 2, 68, 16500 + (4 - (4 + GameState.projectiles[i][5] / GameState.ticksPerFrame) % 20));
					}
					if (type == 15) {
						// Draws five sparks of sprite 80 at random offsets of random(40) - 20 and
						// random(20) - 10 units, centred on sprite 44 and with random frames.
						for (int spark = 0; spark < 5; spark++) {
							int dx = (SpriteRenderer.random(40) - 20) * scaleMultiplier / scaleDivisor;
							int dy = (SpriteRenderer.random(20) - 10) * scaleMultiplier / scaleDivisor;
							SpriteRenderer.drawSprite(g, x + dx + SpriteRenderer.spriteInfo[532] / 2 - SpriteRenderer.spriteInfo[964] / 2, GameState.projectiles[i][1] + dy + SpriteRenderer.spriteInfo[533] / 2 - SpriteRenderer.spriteInfo[965] / 2, 80, SpriteRenderer.random(4));	
						}
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 44, 0);
					}
					if (type == 19) {
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 48, 1);
					}
					if (type == 20 && SpriteRenderer.spriteInfo[817] > GameState.projectiles[i][5] * -1 / GameState.ticksPerFrame) {
						short halfSize = (short)(SpriteRenderer.spriteInfo[820] / 2);
						// spread grows as the timer falls: timer -6 with half-size 10 and a +1
						// entry of 5 gives 60 / 5 = 12 pixels. Four copies move diagonally apart
						// around a centre copy.
						short spread = (short)(GameState.projectiles[i][5] * -1 * halfSize / SpriteRenderer.spriteInfo[817]);
						SpriteRenderer.drawSprite(g, x - spread, GameState.projectiles[i][1] - spread, 68, 16500 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
						SpriteRenderer.drawSprite(g, x - spread, GameState.projectiles[i][1] + spread, 68, 16500 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
						SpriteRenderer.drawSprite(g, x + spread, GameState.projectiles[i][1] - spread, 68, 16500 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
						SpriteRenderer.drawSprite(g, x + spread, GameState.projectiles[i][1] + spread, 68, 16500 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
						SpriteRenderer.drawSprite(g, x, GameState.projectiles[i][1], 68, 16500 - GameState.projectiles[i][5] / GameState.ticksPerFrame);
					}
				}
			}
		}

	}

	/**
	 * Draws the aim display below the target line: a crosshair for guns (items 10 to 12) and a
	 * power bar for anything else. Both are centred on x, the rod's position plus half of sprite
	 * 30's width.
	 */
	public static void drawAimIndicator(Graphics g) {
		int x = GameState.playerX - GameState.cameraX + GameState.rodOffsetX * scaleMultiplier / scaleDivisor + SpriteRenderer.spriteInfo[364] / 2;
		if (x > GameState.worldWidth / 2) {
			x -= GameState.worldWidth;
		}

		if (x < -GameState.worldWidth / 2) {
			x += GameState.worldWidth;
		}

		short y = (short)(GameState.targetLineY + SpriteRenderer.spriteInfo[GameState.primaryFishSprite * 12 + 5] / 2);
		if (GameState.selectedItem >= 10 && GameState.selectedItem <= 12) {
			// crosshair
			short aimX = (short)(GameState.screenWidth / 2 * GameState.aimValue / GameState.aimMax);
			// aimX is the signed aim as a fraction of half the screen: aimValue -15 of aimMax 30
			// on a 240-wide screen gives -60. A black cross 3 pixels wide is drawn first, with
			// white 1-pixel lines over it.
			g.setColor(0, 0, 0);
			g.fillRect(x + aimX + 0 * scaleMultiplier / scaleDivisor - 1, y - 8 * scaleMultiplier / scaleDivisor - 1, 3, 16 * scaleMultiplier / scaleDivisor + 3);
			g.fillRect(x + aimX - 8 * scaleMultiplier / scaleDivisor - 1, y + 0 * scaleMultiplier / scaleDivisor - 1, 16 * scaleMultiplier / scaleDivisor + 3, 3);
			g.setColor(255, 255, 255);
			g.drawLine(x + aimX + 0 * scaleMultiplier / scaleDivisor, y - 8 * scaleMultiplier / scaleDivisor, x + aimX + 0 * scaleMultiplier / scaleDivisor, y + 8 * scaleMultiplier / scaleDivisor);
			g.drawLine(x + aimX - 8 * scaleMultiplier / scaleDivisor, y + 0 * scaleMultiplier / scaleDivisor, x + aimX + 8 * scaleMultiplier / scaleDivisor, y + 0 * scaleMultiplier / scaleDivisor);
		} else {
			// power bar
			short fillWidth = (short)((SpriteRenderer.spriteInfo[340] - 4) * GameState.aimValue / GameState.aimMax);
			// The fill is aimValue / aimMax of sprite 28's width less 4, so a negative aim gives a
			// negative width and fillRect draws nothing. Each white shape has a black one 1 pixel
			// larger behind it as an outline.
			g.setColor(0, 0, 0);
			g.drawRect(x - SpriteRenderer.spriteInfo[340] / 2 - 1, y - 1, SpriteRenderer.spriteInfo[340] + 2, 6 * scaleMultiplier / scaleDivisor + 2);
			g.fillRect(x + 2 - SpriteRenderer.spriteInfo[340] / 2 - 1, y + 2 - 1, fillWidth + 2, 6 * scaleMultiplier / scaleDivisor - 4 + 2);
			g.setColor(255, 255, 255);
			g.drawRect(x - SpriteRenderer.spriteInfo[340] / 2, y, SpriteRenderer.spriteInfo[340], 6 * scaleMultiplier / scaleDivisor);
			g.fillRect(x + 2 - SpriteRenderer.spriteInfo[340] / 2, y + 2, fillWidth, 6 * scaleMultiplier / scaleDivisor - 4);
		}

	}

	/**
	 * Draws the item bar at the bottom-left: a single slot for selectedItem while itemBarTimer is
	 * 0, or an expanded row of owned items with a cursor and the item's name while it is positive.
	 * Screen state 21 hides both. The method also writes itemBarRect and, when expanded, the first
	 * itemSlotCount rows of slotRects, which drawInventoryBar also uses.
	 */
	public static void drawItemBar(Graphics g) {
		if (GameState.itemBarTimer == 0 && GameState.screenState != 21) {
			// The icon frame is column (item - 1) % 5 plus row (item - 1) / 5 * 16, the same
			// layout as the inventory.
			short itemFrame = (short)((GameState.selectedItem - 1) % 5 + (GameState.selectedItem - 1) / 5 * 16);
			SpriteRenderer.drawSprite(g, 0, GameState.screenHeight - SpriteRenderer.spriteInfo[329], 27, 0);
			GameState.itemBarRect[0] = 0;
			GameState.itemBarRect[1] = GameState.screenHeight - SpriteRenderer.spriteInfo[329];
			GameState.itemBarRect[2] = SpriteRenderer.spriteInfo[328];
			GameState.itemBarRect[3] = GameState.screenHeight;
			SpriteRenderer.drawSprite(g, 1 * scaleMultiplier / scaleDivisor, GameState.screenHeight - SpriteRenderer.spriteInfo[329] + 4 * scaleMultiplier / scaleDivisor, 52, itemFrame);
			SpriteRenderer.drawText(g, SpriteRenderer.spriteInfo[328] - 2 * scaleMultiplier / scaleDivisor, GameState.screenHeight - 2 * scaleMultiplier / scaleDivisor, GameState.itemAmounts[GameState.selectedItem] + "", 99, 34, 75, 0, 0);
		}

		if (GameState.itemBarTimer > 0 && GameState.screenState != 21) {
			// While the timer is within 10 ticks of 30 frames, the name label is held at x 2.
			// Otherwise it moves 4 pixels left on every call.
			if (GameState.itemBarTimer > 30 * GameState.ticksPerFrame - 10) {
				GameState.itemBarTextX = 2;
			} else {
				GameState.itemBarTextX -= 4;
			}

			short ownedCount = 0;

			// Owned items are those with a positive amount among indexes 0 to 20. This count only
			// limits how many slots are shown.
			for(int i = 0; i < 21; ++i) {
				if (GameState.itemAmounts[i] > 0) {
					++ownedCount;
				}
			}

			// Each slot is sprite 27's width less 4 units, so neighbours overlap. The count is
			// what fits in screenWidth - 30 units, and at most ownedCount.
			GameState.itemSlotWidth = (short)(SpriteRenderer.spriteInfo[328] - 4 * scaleMultiplier / scaleDivisor);
			GameState.itemSlotCount = (short)((GameState.screenWidth - 30 * scaleMultiplier / scaleDivisor) / GameState.itemSlotWidth);
			if (GameState.itemSlotCount > ownedCount) {
				GameState.itemSlotCount = ownedCount;
			}

			// the bar slides in during the first and out during the last frames
			if (GameState.itemBarTimer <= 5) {
				// With timer 3, slots are 3 / 5 of their width and the cursor is lowered 10 units.
				GameState.itemSlotWidth = (short)(GameState.itemSlotWidth * GameState.itemBarTimer / 5);
				GameState.itemCursorOffsetY = (byte)(10 * scaleMultiplier / scaleDivisor);
			} else if (GameState.itemBarTimer >= 30 * GameState.ticksPerFrame - 5) {
				// At 2 ticks below 30 frames, the width is 2 / 5 and the cursor is lowered (5 - 2)
				// * 2 units, which is 12 pixels by default.
				GameState.itemSlotWidth = (short)(GameState.itemSlotWidth * (30 * GameState.ticksPerFrame - GameState.itemBarTimer) / 5);
				GameState.itemCursorOffsetY = (byte)((5 - (30 * GameState.ticksPerFrame - GameState.itemBarTimer)) * scaleMultiplier / scaleDivisor * 2);
			} else {
				GameState.itemCursorOffsetY = 0;
			}

			GameState.itemBarRect[0] = 0;
			GameState.itemBarRect[1] = GameState.screenHeight - SpriteRenderer.spriteInfo[329];
			GameState.itemBarRect[2] = SpriteRenderer.spriteInfo[328];
			GameState.itemBarRect[3] = GameState.screenHeight;

			// Slots are drawn from last to first, so each one is painted over its right neighbour
			// where they overlap. Alternating frames come from slot % 2.
			for(int slot = (short)(GameState.itemSlotCount - 1); slot >= 0; --slot) {
				byte item = MathUtil.itemInSlot((byte)GameState.itemSetIndex, (byte)slot);
				short itemFrame = (short)((item - 1) % 5 + (item - 1) / 5 * 16);
				SpriteRenderer.drawSprite(g, slot * GameState.itemSlotWidth, GameState.screenHeight - SpriteRenderer.spriteInfo[329], 27, slot % 2);
				SpriteRenderer.drawSprite(g, 1 * scaleMultiplier / scaleDivisor + slot * GameState.itemSlotWidth, GameState.screenHeight - SpriteRenderer.spriteInfo[329] + 4 * scaleMultiplier / scaleDivisor, 52, itemFrame);
				SpriteRenderer.drawText(g, SpriteRenderer.spriteInfo[328] - 2 * scaleMultiplier / scaleDivisor + slot * GameState.itemSlotWidth, GameState.screenHeight - 2 * scaleMultiplier / scaleDivisor, GameState.itemAmounts[item] + "", 99, 34, 75, 0, 0);
				GameState.slotRects[slot][0] = slot * GameState.itemSlotWidth;
				GameState.slotRects[slot][1] = GameState.screenHeight - SpriteRenderer.spriteInfo[329];
				GameState.slotRects[slot][2] = slot * GameState.itemSlotWidth + GameState.itemSlotWidth;
				GameState.slotRects[slot][3] = GameState.screenHeight;
			}

			// If fewer slots are shown than before, the cursor is pulled back to the last one.
			// With no owned items it becomes -1.
			if (GameState.itemCursor > GameState.itemSlotCount - 1) {
				GameState.itemCursor = (byte)(GameState.itemSlotCount - 1);
			}

			// If the stored cursor shows a different item, the cursor moves to the selected item's
			// slot, searching slots 0 to itemSlotCount - 1.
			if (MathUtil.itemInSlot((byte)GameState.itemSetIndex, GameState.itemCursor) != GameState.selectedItem) {
				// The whole row is scanned without stopping, so if the item appears twice the last
				// slot wins. If the item is absent, the cursor stays where it was.
				for(int slot = 0; slot < GameState.itemSlotCount; ++slot) {
					if (MathUtil.itemInSlot((byte)GameState.itemSetIndex, (byte)slot) == GameState.selectedItem) {
						GameState.itemCursor = (byte)slot;
					}
				}
			}

			SpriteRenderer.drawSprite(g, GameState.itemCursor * GameState.itemSlotWidth + 2 * scaleMultiplier / scaleDivisor, GameState.screenHeight - SpriteRenderer.spriteInfo[641] + GameState.itemCursorOffsetY, 53, 0);
			// In timed mode with an active warning, the label shows string 15 in a colour that
			// alternates every tick. Otherwise it shows the selected item's name, string 142 +
			// selectedItem.
			if (GameState.warningTimer > 0 && GameState.timedMode && GameState.warningFlag > 0) {
				SpriteRenderer.drawText(g, 0, GameState.screenHeight - SpriteRenderer.spriteInfo[329], SpriteRenderer.getString(15), 1, 32, 0, 16711680 + GameState.frameCounter % 2 * 65535, 16777215);
			} else {
				SpriteRenderer.drawText(g, GameState.itemBarTextX, GameState.screenHeight - SpriteRenderer.spriteInfo[329], SpriteRenderer.getString(142 + GameState.selectedItem), 1, 32, 0, 16777215, 16777215);
			}
		}

	}

	/**
	 * Creates a text buffer. Element 0 is an int[14] state, element 1 a Vector of lines and
	 * element 2 a Vector of per-line int arrays. The state holds: 0 flags, 1 arrow sprite (0 for
	 * none), 2 and 3 viewport width and height, 4 scroll mode (0 speed-driven, 1 eased), 5 and 6
	 * offsets, 8 eased target, 9 and 10 speeds, 11 and 12 content size, and 13 start delay in
	 * ticks. Nothing is measured here.
	 */
	public static Object[] createTextBuffer(int width, int height, int flags, int arrowSprite, int startDelay) {
		Object[] buffer = new Object[3];
		int[] state = new int[14];
		state[0] = flags;
		state[2] = width;
		// The delay is given in frames and stored in ticks.
		state[13] = startDelay * GameState.ticksPerFrame;
		// Reserving 6 units for arrows turns a width of 100 into 100 - 12 = 88 at the default
		// scale.
		if (arrowSprite != 0) {
			// leave room for the scroll arrows
			state[2] -= 6 * scaleMultiplier / scaleDivisor;
		}

		state[3] = height;
		state[1] = arrowSprite;
		state[8] = 0;

		Vector lines = new Vector();
		Vector lineInfos = new Vector();
		buffer[0] = state;
		buffer[1] = lines;
		buffer[2] = lineInfos;
		return buffer;
	}

	/**
	 * Adds one item to a buffer and grows its content size. A String is text, a Byte a vertical
	 * gap, an Integer a sprite id, and a TextItem a sprite followed by text. lineInfo is stored by
	 * reference and its entries 1 and 2 are overwritten with the item's width and height, so each
	 * call needs its own array. Entry 3 must already hold a font index. The buffer is the lock
	 * shared with drawTextBuffer.
	 */
	public static void appendText(Object[] buffer, Object item, int[] lineInfo) {
		synchronized(buffer) {
			int[] state = (int[])buffer[0];
			Vector linesVector = (Vector)buffer[1];
			Vector lineInfos = (Vector)buffer[2];
			if (item instanceof String) {
				int lineHeight = SpriteRenderer.fontHeight(lineInfo[3]);
				// Flag bit 1 keeps the string as one line measured with its font. If bit 4 is also
				// set, the buffer is horizontal: widths add up and the height is the tallest line.
				// Otherwise widths take the maximum and heights add up.
				if ((state[0] & 1) == 1) {
					linesVector.addElement(item);
					lineInfos.addElement(lineInfo);
					int w = GameState.fonts[lineInfo[3]].stringWidth((String)item);
					lineInfo[1] = w;
					lineInfo[2] = lineHeight;
					if ((state[0] & 5) == 5) {
						state[11] += w;
						state[12] = Math.max(state[12], lineHeight);
					} else {
						state[11] = Math.max(state[11], w);
						state[12] += lineHeight;
					}
				} else { 
					// Without bit 1, the string is wrapped to the viewport width. Every wrapped
					// line shares this one lineInfo array and is recorded as the full viewport
					// width rather than measured.
					String[] wrapped = SpriteRenderer.wrapText((String)item, GameState.fonts[lineInfo[3]], state[2], 0);
					int lineWidth;
					lineInfo[1] = lineWidth = state[2];
					lineInfo[2] = lineHeight;

					for(int i = 0; i < wrapped.length; ++i) {
						linesVector.addElement(wrapped[i]);
						lineInfos.addElement(lineInfo);
						state[12] += lineHeight;
					}

					state[11] = Math.max(state[11], lineWidth);
				}
			} 

			if (item instanceof Byte) {
				// a Byte is a vertical gap of that many pixels
				byte gap = (Byte) item;
				// A gap has no width, so in a horizontal buffer it takes no space; it adds its
				// value to the content height.
				lineInfo[1] = 0;
				lineInfo[2] = gap;
				state[12] += gap;
				linesVector.addElement(item);
				lineInfos.addElement(lineInfo);
			}

			if (item instanceof Integer) {
				short sprite = ((Integer)item).shortValue();
				// Sprites and TextItems add height only. The content width stays as strings set
				// it, and drawTextBuffer draws nothing while that width is 0.
				short spriteHeight = SpriteRenderer.spriteInfo[sprite * 12 + 5];
				lineInfo[1] = SpriteRenderer.spriteInfo[sprite * 12 + 4];
				lineInfo[2] = spriteHeight;
				state[12] += spriteHeight;
				linesVector.addElement(item);
				lineInfos.addElement(lineInfo);
			}

			if (item instanceof TextItem) {
				TextItem textItem = (TextItem)item;
				short spriteId = textItem.spriteId;
				String text = textItem.text;
				short spriteHeight = SpriteRenderer.spriteInfo[spriteId * 12 + 5];
				int lineHeight = SpriteRenderer.fontHeight(lineInfo[3]);
				int rowHeight;
				// A TextItem row is as tall as the taller of its font and its sprite, and as wide
				// as the sprite plus the text.
				if (lineHeight > spriteHeight) {
					rowHeight = lineHeight;
				} else {
					rowHeight = spriteHeight;
				}

				lineInfo[1] = SpriteRenderer.spriteInfo[spriteId * 12 + 4] + GameState.fonts[lineInfo[3]].stringWidth(text);
				lineInfo[2] = rowHeight;
				state[12] += rowHeight;
				linesVector.addElement(item);
				lineInfos.addElement(lineInfo);
			}

		}
	}

	/**
	 * Draws a buffer made by createTextBuffer at x, y and also advances its scroll state, so
	 * calling it twice in one frame scrolls twice. The anchor uses the MIDP Graphics bits: HCENTER
	 * centres and RIGHT right-aligns horizontally, VCENTER centres and BOTTOM bottom-aligns
	 * vertically. Graphics.TOP | Graphics.LEFT, passed by the callers here, sets none of these
	 * bits, so it means top-left.
	 */
	public static void drawTextBuffer(Graphics g, Object[] buffer, int x, int y, int anchor) {
		// The buffer itself is the lock shared with appendText, setScrollSpeed and
		// isScrolledToEnd.
		synchronized(buffer) {
			int[] state = (int[])buffer[0];
			// Returns before touching the clip when no string has been added or the content height
			// is 0.
			if (state[11] == 0 || state[12] == 0) {
				return;
			}
			// 5 - horz offset
			// 6 - vert offset
			// 11 - content width
			// 12 - content height
			// 9 - scroll speed x
			// 10 - scroll speed y
			// 8 - target vert offset

			if (state[3] >= state[12] && state[1] != 0) { // vertical non-scrollable text
				// When the content fits and space for arrows was reserved, the text moves right by
				// half of that space: 3 units, or 6 pixels by default.
				x += 6 * scaleMultiplier / (scaleDivisor * 2);
			}

			Vector lines = (Vector)buffer[1];
			Vector lineInfos = (Vector)buffer[2];
			if (anchor != 0) {
				// HCENTER and RIGHT move x by half or all of the viewport width; VCENTER and
				// BOTTOM do the same for y with the viewport height.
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
				// Mode 0 adds the speeds on every call, but only while the game is not paused.
				if (state[4] == 0) { // continuous scroll
					state[5] += state[9];
					state[6] += state[10];
				}

				if (state[4] == 1) { // manual scroll
					if (state[8] < state[6]) {
						// Mode 1 eases the vertical offset toward the target by a fraction from
						// scrollEasing, chosen by ticksPerFrame, with at least 1 pixel per call.
						// With a fraction of 1 / 2 and a distance of 10, the steps are 5, 2, 1, 1,
						// 1.
						int step = (state[6] - state[8]) * GameState.scrollEasing[GameState.ticksPerFrame * 2] / GameState.scrollEasing[GameState.ticksPerFrame * 2 + 1];
						if (step == 0) {
							step = 1;
						}

						state[6] -= step;
					}

					if (state[8] > state[6]) {
						int step = (state[8] - state[6]) * GameState.scrollEasing[GameState.ticksPerFrame * 2] / GameState.scrollEasing[GameState.ticksPerFrame * 2 + 1];
						if (step == 0) {
							step = 1;
						}

						state[6] += step;
					}
				}
			}

			// Flag 2 loops both offsets within the content size. Java's % keeps the left side's
			// sign, so negative results are moved up by the content size.
			if ((state[0] & 2) == 2) { // wrap-around scrolling
				state[5] %= state[11]; 
				state[6] %= state[12];
				if (state[5] < 0) {
					state[5] += state[11];
				}

				if (state[6] < 0) {
					state[6] += state[12];
				}
			} else if ((state[0] & 5) == 5) { // horizontal
				// A horizontal buffer wider than its viewport keeps the offset at 0 for state 13
				// calls, then wraps at the content width. A buffer that fits stops scrolling.
				if (state[11] > state[2]) { // if text is wider
					if (state[13] > 0) { 
						--state[13];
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
				// Flag 8 bounces: a speed is reversed once its offset leaves the range 0 to
				// content minus viewport.
				if (state[5] > state[11] - state[2] || state[5] < 0) {
					state[9] *= -1;
				}

				if (state[6] > state[12] - state[3] || state[6] < 0) {
					state[10] *= -1;
				}
			} else {
				// Otherwise the offsets are clamped, and content shorter than the viewport pins
				// the vertical offset and speed to 0. The eased target is clamped the same way.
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

			// clip to the buffer area
			SpriteRenderer.applyClip(g);
			// SpriteRenderer's current clip is saved so the buffer can be intersected with it and
			// restored at the end.
			int clipY = SpriteRenderer.clipY;
			int clipX = SpriteRenderer.clipX;
			int clipHeight = SpriteRenderer.clipHeight;
			int clipWidth = SpriteRenderer.clipWidth;
			int left = Math.max(clipX, x);
			int top = Math.max(clipY, y);
			// The visible size is the viewport limited by the clip's right and bottom edges. When
			// nothing is visible, the method returns before the clip is changed.
			int visibleWidth = Math.min(clipX - x + clipWidth, state[2]);
			int visibleHeight = Math.min(clipY - y + clipHeight, state[3]);
			if (visibleWidth <= 0 || visibleHeight <= 0) {
				return;
			}

			SpriteRenderer.setClip(g, left - 0, top, visibleWidth + 0, visibleHeight);
			SpriteRenderer.applyClip(g);
			
			// max(clipY, y) is never below y, so these reset top and left to y and x. Content is
			// laid out from the buffer's own origin, and the clip set above hides anything outside
			// it.
			if (top >= y) {
				top = y;
			}

			if (left >= x) {
				left = x;
			}

			// A horizontal speed of 0 means vertical layout; any other value switches to the
			// one-row horizontal layout below.
			if (state[9] == 0) {
				int scroll = state[6];
				int bottom = scroll + state[3];
				int lineY = -scroll;

				for(int i = 0; i < lines.size(); ++i) {
					Object line = lines.elementAt(i);
					int[] info = (int[])lineInfos.elementAt(i);

					// Lines lying wholly above the scroll position are skipped by adding their
					// height.
					if (lineY + info[2] < 0) {
						lineY += info[2];
					} else {
						int drawY = lineY + top;
						if (line instanceof String) {
							int drawX;
							int textAnchor;
							// Alignment uses Graphics bits in lineInfo[0]. Mask 0xd covers HCENTER
							// (1), LEFT (4) and RIGHT (8). Only 1 alone centres and only 8 alone
							// right-aligns, so any other combination, LEFT included, draws at the
							// left.
							switch(info[0] & 0xd) {
							case 1:
								drawX = left + visibleWidth / 2;
								textAnchor = 1;
								break;
							case 8:
								drawX = left + visibleWidth;
								textAnchor = 2;
								break;
							default:
								drawX = left;
								textAnchor = 0;
								break;
							}

							// Mask 0x32 covers VCENTER, TOP and BOTTOM. Only VCENTER alone moves
							// the line to the viewport's middle, adding 16 to the anchor passed to
							// drawText.
							switch(info[0] & 0x32) {
							case 2:
								drawY = top + visibleHeight / 2;
								textAnchor += 16;
								break;
							default:
								break;
							}
							SpriteRenderer.applyClip(g);
							SpriteRenderer.drawText(g, drawX, drawY, (String)line, info[3], textAnchor, info[4], info[5], info[6]);
						}

						if (line instanceof Integer) {
							short sprite = ((Integer)line).shortValue();
							int drawX;
							switch(info[0] & 0xd) {
							case 1:
								drawX = left + (visibleWidth - info[1]) / 2;
								break;
							case 8:
								drawX = left + visibleWidth - info[1];
								break;
							default:
								drawX = left;
								break;
							}

							// For a sprite line, lineInfo[5] serves as the frame.
							SpriteRenderer.drawSprite(g, drawX, drawY, sprite, info[5]);
						}

						if (line instanceof TextItem) {
							TextItem textItem = (TextItem)line;
							short spriteId = textItem.spriteId;
							String text = textItem.text;
							// The sprite and the text are each centred vertically within the row
							// height set by appendText.
							short spriteShift = (short)((info[2] - SpriteRenderer.spriteInfo[spriteId * 12 + 5]) / 2);
							short textShift = (short)((info[2] - GameState.fonts[info[3]].getHeight()) / 2);
							int drawX;
							switch(info[0] & 0xd) {
							case 1:
								drawX = left + (visibleWidth - info[1]) / 2;
								break;
							case 8:
								drawX = left + visibleWidth - info[1];
								break;
							default:
								drawX = left;
								break;
							}

							SpriteRenderer.drawSprite(g, drawX, drawY + spriteShift, spriteId, 0);
							int textX = drawX + SpriteRenderer.spriteInfo[spriteId * 12 + 4];
							SpriteRenderer.applyClip(g);
							SpriteRenderer.drawText(g, textX, drawY + textShift, text, info[3], 0, info[4], info[5], info[6]);
						}

						lineY += info[2];
						// Stops once a line ends below bottom, so later lines are never visited.
						if (lineY > bottom) {
							break;
						}
					}
				}
			} else {
				// Horizontal layout: lines are placed side by side by their widths, starting at
				// minus the horizontal offset.
				int scroll = state[5];
				int right = scroll + state[2];
				int lineX = -scroll;

				for(int i = 0; i < lines.size(); ++i) {
					Object line = lines.elementAt(i);
					int[] info = (int[])lineInfos.elementAt(i);

					if (lineX + info[1] < 0) {
						lineX += info[1];
					} else {
						int drawX = lineX + left;
						if (line instanceof String) {
							int drawY;
							int textAnchor;
							// The vertical position comes from the mask: VCENTER centres, TOP uses
							// the top edge, and anything else uses the bottom edge.
							switch(info[0] & 0x32) {
							case 2:
								drawY = top + visibleHeight / 2;
								textAnchor = 16;
								break;
							case 16:
								drawY = top;
								textAnchor = 0;
								break;
							default:
								drawY = top + visibleHeight;
								textAnchor = 32;
								break;
							}

							String text = (String)line;
							if (state[9] == 0) {
								text = text + text;
							}

							SpriteRenderer.applyClip(g);
							// The string is drawn as text + text, so a second copy follows the
							// first end to end.
							SpriteRenderer.drawText(g, drawX, drawY, text + text, info[3], textAnchor, info[4], info[5], info[6]);
						}

						lineX += info[1];
						if (lineX > right) {
							break;
						}
					}
				}
			}

			// Arrows are drawn with a full-screen clip so they can sit at the viewport's edge.
			SpriteRenderer.setClip(g, 0, 0, GameState.screenWidth, GameState.screenHeight);
			SpriteRenderer.applyClip(g);
			if (state[1] != 0) {
				// scroll arrows
				short arrowHeight = SpriteRenderer.spriteInfo[state[1] * 12 + 5];
				// The up arrow shows once the buffer has scrolled down, and the down arrow while
				// more content remains. Content 200, viewport 80 and offset 100 show it (80 <
				// 100); offset 120 does not.
				if (state[6] > 0) {
					SpriteRenderer.drawSprite(g, left + visibleWidth - 1, top, state[1], 0);
				}

				if (state[3] < state[12] - state[6]) {
					SpriteRenderer.drawSprite(g, left + visibleWidth - 1, top + visibleHeight - arrowHeight, state[1], 1);
				}
			}

			// Restores the clip saved before drawing.
			SpriteRenderer.setClip(g, clipX, clipY, clipWidth, clipHeight);
			SpriteRenderer.applyClip(g);
			return;
		}
	}

	/**
	 * The lower bound is tested first: when max is below min, values under min return min and all
	 * others return max.
	 */
	private static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Sets the speeds used in mode 0. A non-zero speedX also switches drawTextBuffer to its
	 * horizontal layout, which it chooses by testing state 9.
	 */
	public static void setScrollSpeed(Object[] buffer, int speedX, int speedY) {
		synchronized(buffer) {
			int[] state = (int[])buffer[0];
			state[9] = speedX;
			state[10] = speedY;
		}
	}

	/**
	 * Moves the eased target by delta and switches the buffer to mode 1; nothing in this class
	 * sets it back to 0. The target is clamped at the next draw. This method does not lock the
	 * buffer.
	 */
	public static void scrollBy(Object[] buffer, int delta) {
		int[] state = (int[])buffer[0];
		state[4] = 1;
		state[8] += delta;
	}

	/**
	 * True when the content below the current offset fits in the viewport: content 200, viewport
	 * 80 and offset 120 give 80 >= 80. An empty buffer counts as scrolled to its end.
	 */
	public static boolean isScrolledToEnd(Object[] buffer) {
		boolean atEnd = false;
		synchronized(buffer) {
			int[] state = (int[])buffer[0];
			if (state[3] >= state[12] - state[6]) {
				atEnd = true;
			}
		}
		return atEnd;
	}

	/**
	 * Draws a sprite-123 box 2 units larger than the dialog area on each side, so its size is
	 * dialogWidth and dialogHeight plus 4 units, then draws the dialog text. dialogBuffer must be
	 * non-null here.
	 */
	public static void drawHighlightedItem(Graphics g, short item) {
		drawTiledBox(g, 123, GameState.dialogX - 2 * scaleMultiplier / scaleDivisor, GameState.dialogY - 2 * scaleMultiplier / scaleDivisor, GameState.dialogX + GameState.dialogWidth + 2 * scaleMultiplier / scaleDivisor - (GameState.dialogX - 2 * scaleMultiplier / scaleDivisor), GameState.dialogY + GameState.dialogHeight + 2 * scaleMultiplier / scaleDivisor - (GameState.dialogY - 2 * scaleMultiplier / scaleDivisor));
		drawTextBuffer(g, GameState.dialogBuffer, GameState.dialogX, GameState.dialogY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws pulsing frames over the touch targets flagged in GameState, then optional gauge text
	 * and arrows. The targets form a 3 by 3 grid of cells, each tied to a rectangle stored by
	 * another draw method this frame. The bottom-centre cell has a flag but never draws a frame,
	 * and screen state 21 suppresses all frames.
	 */
	public static void drawTouchButtons(Graphics g, short screen, short selectedColumn, short selectedRow) {
		short rowOffset = 0;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		for(short row = 0; row < 3; ++row) {
			int rowEmpty = 1;

			for(short column = 0; column < 3; ++column) {
				if (GameState.highlightTopLeft && column == 0 && row == 0 || GameState.highlightTopCenter && column == 1 && row == 0 || GameState.highlightTopRight && column == 2 && row == 0
						|| GameState.highlightMiddleLeft && column == 0 && row == 1 || GameState.highlightMiddleCenter && column == 1 && row == 1 || GameState.highlightMiddleRight && column == 2 && row == 1
						|| GameState.highlightBottomCenter && column == 1 && row == 2) {
					if ((!GameState.highlightBottomCenter || column != 1 || row != 2) && GameState.screenState != 21) {
						if (column == 0 && row == 0) {
							left = GameState.topLeftRect[0];
							top = GameState.topLeftRect[1];
							right = GameState.topLeftRect[2];
							bottom = GameState.topLeftRect[3];
						}

						// When the item bar is expanded, the target widens by itemSlotCount - 1
						// slot widths.
						if (column == 1 && row == 0) {
							if (GameState.itemBarTimer == 0) {
								left = GameState.itemBarRect[0];
								top = GameState.itemBarRect[1];
								right = GameState.itemBarRect[2];
								bottom = GameState.itemBarRect[3];
							} else {
								left = GameState.itemBarRect[0];
								top = GameState.itemBarRect[1];
								right = GameState.itemBarRect[2] + (GameState.itemSlotCount - 1) * GameState.itemSlotWidth;
								bottom = GameState.itemBarRect[3];
							}
						}

						if (column == 2 && row == 0) {
							left = GameState.topRightRect[0];
							top = GameState.topRightRect[1];
							right = GameState.topRightRect[2];
							bottom = GameState.topRightRect[3];
						}

						if (column == 0 && row == 1) {
							left = GameState.leftTouchRect[0];
							top = GameState.leftTouchRect[1];
							right = GameState.leftTouchRect[2];
							bottom = GameState.leftTouchRect[3];
						}

						if (column == 1 && row == 1) {
							left = GameState.playerRect[0];
							top = GameState.playerRect[1];
							right = GameState.playerRect[2];
							bottom = GameState.playerRect[3];
						}

						if (column == 2 && row == 1) {
							left = GameState.rightTouchRect[0];
							top = GameState.rightTouchRect[1];
							right = GameState.rightTouchRect[2];
							bottom = GameState.rightTouchRect[3];
						}

						// pulsing inset
						int pulse = GameState.animCounter % (10 * GameState.ticksPerFrame) - 5 * GameState.ticksPerFrame;
						// pulse runs from minus 5 frames to just under 5 frames, in ticks, and is
						// doubled when ticksPerFrame is 1 so the range stays alike. Each side
						// moves in by pulse half-units. With ticksPerFrame 2 and the default
						// scale, that is -10 to 9 pixels.
						if (GameState.ticksPerFrame == 1) {
							pulse *= 2;
						}

						left += pulse * scaleMultiplier / (scaleDivisor * 2);
						top += pulse * scaleMultiplier / (scaleDivisor * 2);
						right -= pulse * scaleMultiplier / (scaleDivisor * 2);
						bottom -= pulse * scaleMultiplier / (scaleDivisor * 2);
						// Marker sprite 200 is centred on the rectangle before the rectangle is
						// clamped to stay 1 unit inside the screen.
						SpriteRenderer.drawSprite(g, (right + left) / 2 - SpriteRenderer.spriteInfo[2404] / 2, (bottom + top) / 2 - SpriteRenderer.spriteInfo[2405] / 2, 200, 0);
						if (left < 1 * scaleMultiplier / scaleDivisor) {
							left = 1 * scaleMultiplier / scaleDivisor;
						}

						if (right > GameState.screenWidth - 1 * scaleMultiplier / scaleDivisor) {
							right = GameState.screenWidth - 1 * scaleMultiplier / scaleDivisor;
						}

						if (top < 1 * scaleMultiplier / scaleDivisor) {
							top = 1 * scaleMultiplier / scaleDivisor;
						}

						if (bottom > GameState.screenHeight - 1 * scaleMultiplier / scaleDivisor) {
							bottom = GameState.screenHeight - 1 * scaleMultiplier / scaleDivisor;
						}

						int height = bottom - top;
						int width = right - left;
						g.setColor(255, 255, 255);
						// Three nested outlines, white, grey and black, each one pixel further in.
						g.drawRect(left, top, width, height);
						g.setColor(127, 127, 127);
						g.drawRect(left + 1, top + 1, width - 2, height - 2);
						g.setColor(0, 0, 0);
						g.drawRect(left + 2, top + 2, width - 4, height - 4);
					}

					rowEmpty = 0;
				}
			}

			if (rowEmpty != 0) {
				rowOffset += SpriteRenderer.spriteInfo[893];
			}
		}

		// On screens 7, 11 and 12, the right gauge value is shown as a number at the top centre
		// while it is positive and gaugeMode is 0.
		if ((screen == 7 || screen == 11 || screen == 12) && GameState.rightGaugeValue > 0 && GameState.gaugeMode == 0) {
			SpriteRenderer.drawText(g, GameState.screenWidth / 2, GameState.fishOffsetY + 2 * scaleMultiplier / scaleDivisor, GameState.rightGaugeValue + "", 99, 1, 76, 0, 0);
		}

		if (GameState.showLeftArrow) {
			// The gauge arrows sit 40 units either side of the centre, offset from targetLineY by
			// the gauge value minus 47 units.
			SpriteRenderer.drawSprite(g, GameState.screenWidth / 2 - 40 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[868] / 2, GameState.targetLineY + (GameState.leftGaugeValue - 47) * scaleMultiplier / scaleDivisor, 72, 0);
		}

		if (GameState.showRightArrow) {
			SpriteRenderer.drawSprite(g, GameState.screenWidth / 2 + 40 * scaleMultiplier / scaleDivisor - SpriteRenderer.spriteInfo[868] / 2, GameState.targetLineY + (GameState.rightGaugeValue - 47) * scaleMultiplier / scaleDivisor, 72, 0);
		}

	}
}

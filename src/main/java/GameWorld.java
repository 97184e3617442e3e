/*
 * Runs the per-tick simulation and support routines of a side-scrolling game in which enemies are
 * caught when they rise to the surface under the player. Ships roam above, enemies move below, and
 * the player fires rockets and special weapons. Drops rest on a tile row and sky scenery animates
 * above. Every method reads and writes shared static fields of GameState, mostly fixed-width short
 * tables used as pools. A slot is free when its type, state or size column is 0, and spawners scan
 * for the first free slot. Positions advance through hundredth accumulators that carry whole units
 * into integer coordinates, and x wraps at worldWidth. The file also keeps its own text-slot
 * tables for aligned, clipped, scrolling text drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    // Speed scale factors (sizeMul / sizeDiv) and text slot tables
    public static short sizeDiv = 2;
    public static short sizeMul = 2;
    /**
     * Ten shorts per text slot, so 100 entries hold 10 slots. Columns 0 to 3 are x, y, width and
     * height, 4 is the flag word, and 5 is the visible flag tested by drawText. Columns 6 to 9
     * hold the values from setTextPos.
     */
    public static short[] textSlots = new short[100];
    /**
     * Five shorts per slot: horizontal step, vertical step, current scroll offset, and two
     * counters. drawTextLines decrements column 4 while column 3 is positive and only advances the
     * offset once column 4 is at or below 0.
     */
    public static short[] textScroll = new short[50];
    /**
     * Per-slot result of clamped scrolling: 0 in range, 1 when the offset was pulled up to the
     * lowest allowed value, 2 when it was pulled back to 0.
     */
    public static short[] scrollFlags = new short[10];
    /**
     * Reused by drawText for every unwrapped string, so its single element is overwritten on each
     * call.
     */
    public static String[] singleText = new String[1];

    // Allocate ship pool (11 values per ship: x, y, vx, vy, x/y fractions, charge, state, timer, mode, cargo)
    public static final void allocShips() {
        // State column 7 uses 0 free, 1 waiting to respawn, 2 falling, 3 cruising, 5 grab run and
        // 6 steal run. Mode column 9 uses 0 cruising, 1 diving, 2 climbing and 3 falling. Cargo
        // column 10 is an enemy type below 64, or 64 for stolen ammo. Ten rows bound shipSlots,
        // which advanceWave never raises past 10.
        GameState.ships = new short[10][11];
    }

    // Set ship speeds and give every ship a respawn delay
    public static final void resetShips() {
        // Mission 0 uses a fixed speed of 150 for both bounds, and any other mission uses
        // shipSpeedBase. Minimum and maximum are equal either way, so randomRange between them
        // returns one value until other code changes them.
        if (GameState.mission != 0) {
            GameState.shipSpeedMin = (short)GameState.shipSpeedBase;
            GameState.shipSpeedMax = (short)GameState.shipSpeedBase;
        } else {
            GameState.shipSpeedMin = 150;
            GameState.shipSpeedMax = 150;
        }

        // Only the first shipSlots rows are touched. Each enters state 1 with a random countdown,
        // and when it expires updateShips clears the state and calls spawnShip, so ships appear
        // staggered rather than all at once.
        for (short slot = 0; slot < GameState.shipSlots; slot++) {
            GameState.ships[slot][7] = 1;
            GameState.ships[slot][8] = (short)HG.randomRange(GameState.shipRespawnMin, GameState.shipRespawnMax);
        }
    }

    // Select the ship sprite set at the given offset and make it visible
    public static final void selectShipSprites(int offset) {
        // The four bases are six apart, so an offset of 6 or more reaches into the next group's
        // indices. The sprite table stores 12 values per sprite, so sprite n's visibility flag
        // sits at n * 12 + 11.
        GameState.shipSprite = 242 + offset;
        GameState.secondShipSprite = 248 + offset;
        GameState.thirdShipSprite = 254 + offset;
        GameState.fallingShipSprite = 260 + offset;
        HG.spriteData[GameState.shipSprite * 12 + 11] = 1;
        HG.spriteData[GameState.secondShipSprite * 12 + 11] = 1;
        HG.spriteData[GameState.thirdShipSprite * 12 + 11] = 1;
        HG.spriteData[GameState.fallingShipSprite * 12 + 11] = 1;
    }

    // Knock every flying ship within radius of x into a falling state
    public static final void destroyNearShips(int centerX, short radius) {
        // Only horizontal distance counts; altitude is ignored. The distance is wrapped to the
        // nearer way round the map: with worldWidth 1000, centre 10 and a ship at 990, distX is
        // -980, which becomes 20.
        for (int slot = 0; slot < GameState.shipSlots; slot++) {
            int distX = centerX - GameState.ships[slot][0];
            if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
            if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;
            // States 0, 1 and 2 are skipped, so free, waiting and already falling ships are not
            // hit again. Cruising, grab and steal ships are.
            if (distX < radius && distX > -radius && GameState.ships[slot][7] != 2 && GameState.ships[slot][7] != 1 && GameState.ships[slot][7] != 0) {
                GameState.ships[slot][7] = 2;
                // The falling ship gets a 200 * speedFactor timer, a 200 upward kick to its
                // vertical speed, a reversed sideways speed and mode 3. updateShips then applies
                // the falling physics and, on expiry, moves state 2 to 1 to wait for a respawn.
                GameState.ships[slot][8] = (short)(200 * GameState.speedFactor);
                GameState.ships[slot][3] = (short)(GameState.ships[slot][3] - 200);
                GameState.ships[slot][2] = (short)(GameState.ships[slot][2] * -1);
                GameState.ships[slot][9] = 3;
            }
        }
    }

    // Spawn a ship at a random x; skips if no free slot exists
    public static final void spawnShip() {
        short freeSlot = 0;
        // Linear scan for a slot whose state is 0. The scan stops at shipSlots-1, so that slot is
        // read even when it is busy; the state check below decides whether anything spawns. With
        // no free slot the call does nothing.
        while (GameState.ships[freeSlot][7] != 0 && freeSlot < GameState.shipSlots - 1) {
            freeSlot++;
        }
        if (GameState.ships[freeSlot][7] == 0) {
            // A new ship starts at the top (y 0) at a random x, heading right at shipSpeedMin and
            // sinking at 100 hundredths per tick. It cruises in mode 0 with empty cargo. The
            // cruise-altitude clamp in updateShips stops the descent.
            GameState.ships[freeSlot][0] = (short)HG.random(GameState.worldWidth);
            GameState.ships[freeSlot][1] = 0;
            GameState.ships[freeSlot][2] = GameState.shipSpeedMin;
            GameState.ships[freeSlot][3] = 100;
            GameState.ships[freeSlot][6] = GameState.newShipCharge;
            GameState.ships[freeSlot][9] = 0;
            GameState.ships[freeSlot][7] = 3;
            GameState.ships[freeSlot][10] = 0;
            // The cruise timer scales with the cruise altitude. The mul/div pair is the inverse of
            // the one used on movement. Example: cruiseY 40, div 2, speedFactor 1, mul 2 gives 40
            // ticks.
            GameState.ships[freeSlot][8] = (short)(GameState.shipCruiseY * sizeDiv * GameState.speedFactor / sizeMul);
        }
    }

    // Update all active ships: movement, grab and steal runs, falling, respawn and next manoeuvre
    public static final void updateShips() {
        // Each active ship gets a timer tick, a charge step, movement, an altitude clamp, and the
        // mode transitions for falling, diving and climbing. After that an expired timer picks
        // what the ship does next. A slot in state 0 skips the movement block, and the expiry test
        // also excludes it.
        for (short slot = 0; slot < GameState.shipSlots; slot++) {
            if (GameState.ships[slot][7] != 0) {
                // step ship timer and build up charge
                GameState.ships[slot][8]--;
                // Charge builds every tick by shipChargeStep up to shipChargeCap. Charge picks
                // grab or steal runs, adds charge / 100 to cruise speeds, shortens cruise timers
                // and biases steals toward ammo.
                GameState.ships[slot][6] = (short)(GameState.ships[slot][6] + GameState.shipChargeStep);
                if (GameState.ships[slot][6] > GameState.shipChargeCap) {
                    GameState.ships[slot][6] = GameState.shipChargeCap;
                }

                // scale velocity by speed tempo; flush fractional accumulator into integer world coords
                GameState.ships[slot][4] = (short)(GameState.ships[slot][4] + GameState.ships[slot][2] * sizeMul / (sizeDiv * GameState.speedFactor));
                GameState.ships[slot][5] = (short)(GameState.ships[slot][5] + GameState.ships[slot][3] * sizeMul / (sizeDiv * GameState.speedFactor));
                // The loops, not single ifs, let a speed above 100 per tick carry several whole
                // units in one tick, and negative fractions move the ship left or up.
                while (GameState.ships[slot][4] >= 100) {
                    GameState.ships[slot][4] = (short)(GameState.ships[slot][4] - 100);
                    GameState.ships[slot][0]++;
                }
                while (GameState.ships[slot][4] <= -100) {
                    GameState.ships[slot][4] = (short)(GameState.ships[slot][4] + 100);
                    GameState.ships[slot][0]--;
                }
                while (GameState.ships[slot][5] >= 100) {
                    GameState.ships[slot][5] = (short)(GameState.ships[slot][5] - 100);
                    GameState.ships[slot][1]++;
                }
                while (GameState.ships[slot][5] <= -100) {
                    GameState.ships[slot][5] = (short)(GameState.ships[slot][5] + 100);
                    GameState.ships[slot][1]--;
                }

                // wrap x to map width; cruising ships are held at the cruise altitude
                GameState.ships[slot][0] = (short)((GameState.ships[slot][0] + GameState.worldWidth) % GameState.worldWidth);
                // The two clamps only act in mode 0. A sinking ship stops at shipCruiseY from
                // above and a climbing one stops at it from below. Vertical speed is not cleared,
                // so the clamp holds the ship there every tick.
                if (GameState.ships[slot][9] == 0 && GameState.ships[slot][3] > 0 && GameState.ships[slot][1] > GameState.shipCruiseY) {
                    GameState.ships[slot][1] = GameState.shipCruiseY;
                }
                if (GameState.ships[slot][9] == 0 && GameState.ships[slot][3] < 0 && GameState.ships[slot][1] < GameState.shipCruiseY) {
                    GameState.ships[slot][1] = GameState.shipCruiseY;
                }

                // falling ship: slows sideways, sinks, and drops its cargo when it hits the surface
                if (GameState.ships[slot][9] == 3 && GameState.ships[slot][7] > 1) {
                    GameState.ships[slot][2] = (short)(GameState.ships[slot][2] * 87 / 100);
                    GameState.ships[slot][3] = (short)(GameState.ships[slot][3] + 35);
                    if (GameState.ships[slot][1] > GameState.roadY) {
                        // Setting the timer to 0 makes the expiry block at the end of this same
                        // tick move the ship from state 2 to state 1 and start its respawn delay.
                        GameState.ships[slot][8] = 0;
                        addSplash(GameState.ships[slot][0]);
                        // Cargo 1 to 63 is a grabbed enemy type and comes back as a rising enemy
                        // where the ship hit. Cargo 64 (stolen ammo) and 0 release nothing.
                        if (GameState.ships[slot][10] > 0 && GameState.ships[slot][10] < 64) {
                            spawnEnemy(GameState.ships[slot][10], GameState.ships[slot][0]);
                        }
                    }
                }

                // grab run: start diving when a floating enemy is at grabbing distance
                if (GameState.ships[slot][9] == 0 && GameState.ships[slot][7] == 5) {
                    // Targets are enemies in state 7 at or above the surface (y at or below 0)
                    // with a type set, the same floating enemies the player can catch.
                    for (short enemySlot = 0; enemySlot < GameState.enemySlots; enemySlot++) {
                        if (GameState.enemies[enemySlot][8] == 7 && GameState.enemies[enemySlot][4] != 0 && GameState.enemies[enemySlot][1] <= 0) {
                            int distX = GameState.enemies[enemySlot][0] - GameState.ships[slot][0];
                            if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                            if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;

                            // The dive starts when the target is 5 units either side of the grab
                            // distance, on either side of the ship. Setting enemySlot to the limit
                            // ends the search at the first match.
                            if (distX > GameState.grabDistance - 5 && distX < GameState.grabDistance + 5) {
                                // Both speeds are set to shipSpeedMax, so the dive is a 45°
                                // diagonal. The ship moves sideways as far as it drops, which aims
                                // the bottom of the dive at a target that was grabDistance away.
                                GameState.ships[slot][9] = 1;
                                GameState.ships[slot][2] = GameState.shipSpeedMax;
                                GameState.ships[slot][3] = GameState.shipSpeedMax;
                                enemySlot = GameState.enemySlots;
                            }
                            if (distX > -(GameState.grabDistance + 5) && distX < -(GameState.grabDistance - 5)) {
                                GameState.ships[slot][9] = 1;
                                GameState.ships[slot][2] = (short)(-GameState.shipSpeedMax);
                                GameState.ships[slot][3] = GameState.shipSpeedMax;
                                enemySlot = GameState.enemySlots;
                            }
                        }
                    }
                }

                // steal run: start diving when the player is at attack distance
                if (GameState.ships[slot][9] == 0 && GameState.ships[slot][7] == 6) {
                    // The steal target is the player's muzzle point plus 5, scaled, and the
                    // distance is wrapped like the others. The window is stealDistance ± 5, with
                    // the sign choosing the dive direction.
                    int distX = GameState.heroX + (GameState.muzzleX + 5) * sizeMul / sizeDiv - GameState.ships[slot][0];
                    if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                    if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;

                    if (distX > GameState.stealDistance - 5 && distX < GameState.stealDistance + 5) {
                        GameState.ships[slot][9] = 1;
                        // Steal dives run at twice shipSpeedMax with equal horizontal and vertical
                        // parts, again a 45° diagonal.
                        GameState.ships[slot][2] = (short)(GameState.shipSpeedMax * 2);
                        GameState.ships[slot][3] = (short)(GameState.shipSpeedMax * 2);
                    }
                    if (distX > -(GameState.stealDistance + 5) && distX < -(GameState.stealDistance - 5)) {
                        GameState.ships[slot][9] = 1;
                        GameState.ships[slot][2] = (short)(-GameState.shipSpeedMax * 2);
                        GameState.ships[slot][3] = (short)(GameState.shipSpeedMax * 2);
                    }
                }

                // grab run reached the bottom: pick up a floating enemy below and climb back
                if (GameState.ships[slot][9] == 1 && GameState.ships[slot][7] == 5 && GameState.ships[slot][1] >= GameState.groundY - HG.spriteData[GameState.shipSprite * 12 + 5]) {
                    for (short enemySlot = 0; enemySlot < GameState.enemySlots; enemySlot++) {
                        if (GameState.enemies[enemySlot][8] == 7 && GameState.enemies[enemySlot][1] <= 0 && GameState.enemies[enemySlot][4] != 0) {
                            int distX = GameState.enemies[enemySlot][0] - GameState.ships[slot][0];
                            if (distX < 10 && distX > -10) {
                                // pendingEnemies makes updateEnemies spawn a replacement, the
                                // enemy's type moves into the ship's cargo, and type 0 frees the
                                // enemy slot. Clearing the loop index ends the search after the
                                // first grab.
                                GameState.pendingEnemies++;
                                GameState.ships[slot][10] = GameState.enemies[enemySlot][4];
                                GameState.enemies[enemySlot][4] = 0;
                                showReaction((short)5);
                                enemySlot = GameState.enemySlots;
                            }
                        }
                    }
                    // The ship turns to climb whether or not it grabbed anything. Inverting the
                    // vertical speed sends it back up along the same diagonal, and a splash marks
                    // the surface touch.
                    GameState.ships[slot][9] = 2;
                    GameState.ships[slot][3] = (short)(GameState.ships[slot][3] * -1);
                    addSplash(GameState.ships[slot][0]);
                }

                // steal run reached the player: take a caught enemy or some ammo, then climb back
                if (GameState.ships[slot][9] == 1 && GameState.ships[slot][7] == 6 && GameState.ships[slot][1] >= GameState.stealDistance + GameState.shipCruiseY) {
                    // The hit test uses the player's sprite centre: the ship must be within half
                    // the player's width of heroX + heroWidth / 2. Otherwise it climbs back
                    // empty-handed.
                    int heroDistX = GameState.heroX + GameState.heroWidth / 2 - GameState.ships[slot][0];
                    if (heroDistX < GameState.heroWidth / 2 && heroDistX > -GameState.heroWidth / 2) {
                        // The roll is 7500 to 10999. A catch is stolen when charge is below the
                        // roll and ammo otherwise, so higher charge makes ammo theft likelier.
                        // With charge 9000 the ammo branch runs when the roll is at most 8999,
                        // 1500 of 3500 values.
                        short chargeRoll = (short)(HG.random(3500) + 7500);
                        if (GameState.ships[slot][6] < chargeRoll) {
                            // take back one caught enemy, searching from a random type
                            short startIdx = (short)HG.random(12);
                            short offset;
                            // Types are visited in order from a random start, wrapping from 12
                            // back to 1. With startIdx 5 the order is 6, 7, ..., 12, 1, ..., 5.
                            // The loop stops at the first type with a positive caught count, or
                            // after 12 offsets, where the index is back at the start type.
                            for (offset = 0; GameState.enemyTypes[(startIdx + offset) % 12 + 1][12] == 0 && offset < 12; offset++) {
                            }
                            if (GameState.enemyTypes[(startIdx + offset) % 12 + 1][12] > 0) {
                                GameState.enemyTypes[(startIdx + offset) % 12 + 1][12]--;
                                // Stealing reverses the catch: the type's count, the score (by the
                                // type's rolled value in column 10) and catchCount all drop. The
                                // type rides as cargo, so shooting the ship down releases it
                                // again.
                                GameState.score -= GameState.enemyTypes[(startIdx + offset) % 12 + 1][10];
                                GameState.catchCount--;
                                GameState.ships[slot][10] = (short)((startIdx + offset) % 12 + 1);
                                showReaction((short)5);
                            }
                        } else {
                            // take one unit of ammo, searching from a random weapon
                            short startIdx = (short)HG.random(9);
                            short offset;
                            // Same cyclic search over weapons 1 to 9, starting at a random one. At
                            // most one round is taken and the ship is marked with cargo 64.
                            for (offset = 0; GameState.ammo[(startIdx + offset) % 9 + 1] == 0 && offset < 9; offset++) {
                            }
                            if (GameState.ammo[(startIdx + offset) % 9 + 1] > 0) {
                                GameState.ammo[(startIdx + offset) % 9 + 1]--;
                                GameState.ships[slot][10] = 64;
                                showReaction((short)5);
                            }
                        }
                    }
                    GameState.ships[slot][9] = 2;
                    // The climb uses half the dive speed in both axes. Dividing the positive
                    // vertical speed by -2 turns it upward, for example 400 becomes -200.
                    GameState.ships[slot][3] = (short)(GameState.ships[slot][3] / -2);
                    GameState.ships[slot][2] = (short)(GameState.ships[slot][2] / 2);
                }

                // back at cruise altitude after a run: return to cruising
                if (GameState.ships[slot][9] == 2 && GameState.ships[slot][1] <= GameState.shipCruiseY) {
                    // Mode 0, zero vertical speed and a zero timer let the expiry block choose the
                    // next manoeuvre in this same tick. Cargo still carried at this point is
                    // dropped from the ship.
                    GameState.ships[slot][9] = 0;
                    GameState.ships[slot][3] = 0;
                    GameState.ships[slot][8] = 0;
                    GameState.ships[slot][10] = 0;
                }
            }

            // timer expired on active ship: act based on current state
            if (GameState.ships[slot][8] <= 0 && GameState.ships[slot][7] != 0) {
                // spawnShip fills the lowest free slot, which is this one unless an earlier slot
                // is also free. In that case this slot stays in state 0 until a later spawn
                // reaches it.
                if (GameState.ships[slot][7] == 1) {
                    GameState.ships[slot][7] = 0;
                    spawnShip();
                } else if (GameState.ships[slot][7] == 2) {
                    GameState.ships[slot][7] = 1;
                    GameState.ships[slot][8] = (short)HG.randomRange(GameState.shipRespawnMin, GameState.shipRespawnMax);
                } else if (GameState.ships[slot][9] == 0) {
                    // pick the next manoeuvre from the charge level and chance
                    if (GameState.ships[slot][6] < 2500) {
                        GameState.ships[slot][7] = 3;
                    }
                    if (GameState.ships[slot][6] >= 2500 && GameState.ships[slot][6] < 7500) {
                        if (GameState.ships[slot][6] > (short)(HG.random(5000) + 2500)) {
                            GameState.ships[slot][7] = 5;
                        } else {
                            GameState.ships[slot][7] = 3;
                        }
                    }
                    if (GameState.ships[slot][6] >= 7500) {
                        if (GameState.ships[slot][6] > (short)(HG.random(2500) + 7500)) {
                            GameState.ships[slot][7] = 6;
                        } else {
                            GameState.ships[slot][7] = 5;
                        }
                    }

                    // grab run: fly away from the closest floating enemy, or cruise toward the player if none
                    if (GameState.ships[slot][7] == 5) {
                        // 99999 is a sentinel meaning no floating enemy was found, since any real
                        // wrapped distance is at most half the world width.
                        int nearestDist = 99999;
                        int nearestSign = 0;
                        for (short enemySlot = 0; enemySlot < GameState.enemySlots; enemySlot++) {
                            if (GameState.enemies[enemySlot][8] == 7 && GameState.enemies[enemySlot][1] <= 0) {
                                int distX = GameState.enemies[enemySlot][0] - GameState.ships[slot][0];
                                if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                                if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;

                                // Each side is tested with its own sign, so nearestDist ends as
                                // the smallest absolute distance. The sign records which side the
                                // target is on.
                                if (distX >= 0 && distX < nearestDist) {
                                    nearestDist = distX;
                                    nearestSign = 1;
                                }
                                if (distX < 0 && -distX < nearestDist) {
                                    nearestDist = -distX;
                                    nearestSign = -1;
                                }
                            }
                        }
                        // With nothing to grab, the ship stays a cruiser (state 3) heading toward
                        // the player for 20 to 39 ticks, scaled by speedFactor, and then chooses
                        // again.
                        if (nearestDist == 99999) {
                            int distX = GameState.heroX - GameState.ships[slot][0];
                            if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                            if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;

                            // Cruise speed is a random value between the speed bounds plus one
                            // unit per 100 charge. For example, 150 plus 5000 / 100 gives 200,
                            // with the sign set by which side the player is on.
                            GameState.ships[slot][2] = (short)(HG.randomRange(GameState.shipSpeedMin, GameState.shipSpeedMax) + GameState.ships[slot][6] / 100);
                            if (distX < 0) {
                                GameState.ships[slot][2] = (short)(GameState.ships[slot][2] * -1);
                            }
                            GameState.ships[slot][3] = 0;
                            GameState.ships[slot][9] = 0;
                            GameState.ships[slot][8] = (short)((20 + HG.random(20)) * GameState.speedFactor);
                            GameState.ships[slot][7] = 3;
                        } else {
                            GameState.ships[slot][2] = (short)(HG.randomRange(GameState.shipSpeedMin, GameState.shipSpeedMax) + GameState.ships[slot][6] / 100);
                            // The ship flies away from the nearest target, opposite nearestSign,
                            // for up to 200 * speedFactor ticks. The grab trigger fires when the
                            // gap passes grabDistance and turns the ship back into a diagonal dive
                            // toward it.
                            GameState.ships[slot][2] = (short)(GameState.ships[slot][2] * -nearestSign);
                            GameState.ships[slot][3] = 0;
                            GameState.ships[slot][9] = 0;
                            GameState.ships[slot][8] = (short)(200 * GameState.speedFactor);
                        }
                    } else if (GameState.ships[slot][7] == 3) {
                        // cruise in a random direction
                        GameState.ships[slot][2] = (short)(HG.randomRange(GameState.shipSpeedMin, GameState.shipSpeedMax) + GameState.ships[slot][6] / 100);
                        if (HG.random(2) == 0) {
                            GameState.ships[slot][2] = (short)(GameState.ships[slot][2] * -1);
                        }
                        GameState.ships[slot][3] = 0;
                        GameState.ships[slot][9] = 0;
                        // More charge means shorter cruises: charge 5000 gives 100 - 25 = 75
                        // ticks, times speedFactor, before the next choice.
                        GameState.ships[slot][8] = (short)((100 - GameState.ships[slot][6] / 200) * GameState.speedFactor);
                    } else if (GameState.ships[slot][7] == 6) {
                        // steal run: fly away from the player
                        int distX = GameState.heroX + GameState.muzzleX * sizeMul / sizeDiv - GameState.ships[slot][0];
                        if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                        if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;

                        GameState.ships[slot][2] = (short)(HG.randomRange(GameState.shipSpeedMin, GameState.shipSpeedMax) + GameState.ships[slot][6] / 100);
                        if (distX < 0) {
                            GameState.ships[slot][2] = (short)(GameState.ships[slot][2] * -1);
                        }
                        GameState.ships[slot][3] = 0;
                        GameState.ships[slot][9] = 0;
                        GameState.ships[slot][8] = (short)(200 * GameState.speedFactor);
                    }
                }
            }
        }
    }

    // Allocate particle pool (5 values per particle)
    public static final void allocDecorations() {
        // Columns are x, x fraction in hundredths, y, horizontal speed, and a sprite offset added
        // to decorationSprite. initDecorations always sets the offset to 0.
        GameState.decorations = new short[100][5];
    }

    // Move decorations by their velocity; wrap around the background width
    public static final void moveDecorations() {
        // Only the first decorationCount rows move. Decorations have no vertical speed, so y stays
        // where initDecorations put it.
        for (short particleSlot = 0; particleSlot < GameState.decorationCount; particleSlot++) {
            // Particles move without the speedFactor division that ships use. At higher speedFactor
            // they therefore move faster per second.
            GameState.decorations[particleSlot][1] = (short)(GameState.decorations[particleSlot][1] + GameState.decorations[particleSlot][3] * sizeMul / sizeDiv);
            while (GameState.decorations[particleSlot][1] >= 100) {
                GameState.decorations[particleSlot][1] = (short)(GameState.decorations[particleSlot][1] - 100);
                GameState.decorations[particleSlot][0]++;
            }
            while (GameState.decorations[particleSlot][1] <= -100) {
                GameState.decorations[particleSlot][1] = (short)(GameState.decorations[particleSlot][1] + 100);
                GameState.decorations[particleSlot][0]--;
            }
            // The wrap relies on x staying above -skylineSpan; one step per tick ensures this.
            GameState.decorations[particleSlot][0] = (short)((GameState.decorations[particleSlot][0] + GameState.skylineSpan) % GameState.skylineSpan);
        }
    }

    // Scatter decorations randomly with random y and a wind-based speed
    public static final void initDecorations() {
        for (short particleSlot = 0; particleSlot < GameState.decorationCount; particleSlot++) {
            // Positions span the background width skylineSpan, not the world width, so decorations
            // wrap with the background layer.
            GameState.decorations[particleSlot][0] = (short)HG.random(GameState.skylineSpan);
            GameState.decorations[particleSlot][4] = 0;
            // Particles start within the band below skyTop, raised by the cloud sprite's
            // height.
            GameState.decorations[particleSlot][2] = (short)(HG.random(GameState.skyHeight) + GameState.skyTop - HG.spriteData[(GameState.decorationSprite + GameState.decorations[particleSlot][4]) * 12 + 5]);
            // Speed is wind plus a random quarter of wind, scaled by how high the particle sits in
            // the band. A particle at skyTop moves at full speed and one skyHeight lower barely
            // moves. With wind 100, an extra roll of 10, skyHeight 50 and a particle 20 below
            // skyTop, the result is 110 * 30 / 50 = 66.
            int speed = (HG.random(GameState.wind / 4) + GameState.wind) * (GameState.skyHeight - (GameState.decorations[particleSlot][2] - GameState.skyTop)) / GameState.skyHeight;
            GameState.decorations[particleSlot][3] = (short)speed;
        }
    }

    // Reset particle speed based on layer depth and wind
    public static final void resetDecorationSpeed() {
        for (short particleSlot = 0; particleSlot < GameState.decorationCount; particleSlot++) {
            // Same formula as initDecorations, applied to each particle's stored y. Positions are
            // kept and only the speed column is recomputed.
            int speed = (HG.random(GameState.wind / 4) + GameState.wind) * (GameState.skyHeight - (GameState.decorations[particleSlot][2] - GameState.skyTop)) / GameState.skyHeight;
            GameState.decorations[particleSlot][3] = (short)speed;
        }
    }

    // Pick the cloud sprite by level type (+3 for types 1 and 5, +6 for types 3 and 4) and show it
    public static final void selectDecorationSprite(int levelType) {
        // The result is 178 by default, 181 for level types 1 and 5, and 184 for types 3 and 4.
        GameState.decorationSprite = 178;
        if (levelType == 1 || levelType == 5) {
            GameState.decorationSprite += 3;
        }
        if (levelType == 3 || levelType == 4) {
            GameState.decorationSprite += 6;
        }
        // The + 0 matches the decoration offset column, which initDecorations sets to 0, so only
        // this one sprite is marked visible.
        HG.spriteData[(GameState.decorationSprite + 0) * 12 + 11] = 1;
    }

    // Allocate enemy pool and star array
    public static final void allocEnemies() {
        // Enemy columns: 0/1 x and y, 2/3 their hundredth fractions, 4 type (0 is free), 5/6
        // speed, 7 animation counter, 8 state, 9 timer, 10 a flag set to 2 by the pull weapon, 11
        // health. States used here: 0 new, 3 drifting, 4 following, 5 heading to a waypoint, 6
        // knocked back, 7 rising. Waypoint rows hold x, y, a constant 1 and a depth from 25 to 100
        // that divides travel speeds.
        GameState.enemies = new short[100][12];
        GameState.waypoints = new short[20][4];
    }

    // Allocate enemy type table (15 values per type)
    public static final void allocEnemyTypes() {
        // Row 0 is never set by initEnemyTypes and stays all zero. Enemy type 0 means "free
        // slot" elsewhere.
        GameState.enemyTypes = new short[13][15];
        // Table columns used: 1 to 3 weights for following, waypoint travel and drift; 4/5 top and
        // bottom limits as a percentage of depth; 6/7 speed range; 8/9 score range; 10 rolled
        // score; 11 spawn rank; 12 caught count; 13/14 computed limits.
        initEnemyTypes();
    }

    // Set base values for enemy types 1 to 3
    public static final void initEnemyTypes() {
        // Type 1 ranges over 0% to 90% of the depth at speeds 50 to 100, with a score of 8 to 12.
        // Type 2 stays from 30% down at speeds 100 to 200 (score 6 to 9), and type 3 from 60% down
        // at 50 to 100 (score 12 to 16). Only types 1 to 3 are written here.
        GameState.enemyTypes[1][0] = 25;
        GameState.enemyTypes[1][2] = 25;
        GameState.enemyTypes[1][1] = 50;
        GameState.enemyTypes[1][3] = 25;
        GameState.enemyTypes[1][4] = 0;
        GameState.enemyTypes[1][5] = 90;
        GameState.enemyTypes[1][6] = 50;
        GameState.enemyTypes[1][7] = 100;
        GameState.enemyTypes[1][8] = 8;
        GameState.enemyTypes[1][9] = 12;
        GameState.enemyTypes[2][0] = 10;
        GameState.enemyTypes[2][2] = 50;
        GameState.enemyTypes[2][1] = 75;
        GameState.enemyTypes[2][3] = 50;
        GameState.enemyTypes[2][4] = 30;
        GameState.enemyTypes[2][5] = 90;
        GameState.enemyTypes[2][6] = 100;
        GameState.enemyTypes[2][7] = 200;
        GameState.enemyTypes[2][8] = 6;
        GameState.enemyTypes[2][9] = 9;
        GameState.enemyTypes[3][0] = 10;
        GameState.enemyTypes[3][2] = 75;
        GameState.enemyTypes[3][1] = 50;
        GameState.enemyTypes[3][3] = 75;
        GameState.enemyTypes[3][4] = 60;
        GameState.enemyTypes[3][5] = 90;
        GameState.enemyTypes[3][6] = 50;
        GameState.enemyTypes[3][7] = 100;
        GameState.enemyTypes[3][8] = 12;
        GameState.enemyTypes[3][9] = 16;
    }

    // Hide all enemy sprites, then show those of spawnable types and the mission type
    public static final void markEnemySprites() {
        // hide sprites of kind 7
        int slot = HG.sprites.length;
        // Counting down from the sprite count, column 8 holds each sprite's kind, and every kind-7
        // sprite is hidden before the needed ones are shown again.
        while (--slot >= 0) {
            if (HG.spriteData[slot * 12 + 8] == 7) {
                HG.spriteData[slot * 12 + 11] = 0;
            }
        }

        // show the sprites of enemy types that can spawn
        for (int enemyType = 1; enemyType < 12; enemyType++) {
            // Enemy type t uses sprite 133 + t - 1, and a positive spawn rank in column 11 marks a
            // type that spawnRandomEnemy can pick. The loop covers types 1 to 11.
            if (GameState.enemyTypes[enemyType][11] > 0) {
                HG.spriteData[(133 + enemyType - 1) * 12 + 11] = 1;
            }
        }

        // show the mission's enemy type
        if ((GameState.missionFlags & 0x70) == 16) {
            short dropType = (short)(GameState.missionFlags & 0xf);
            HG.spriteData[(133 + dropType - 1) * 12 + 11] = 1;
        }
    }

    // Spread stars evenly across the map with random height and depth
    public static final void initStars(byte count) {
        for (byte starIdx = 0; starIdx < count; starIdx++) {
            // Each star gets its own band of width worldWidth / count. With width 1000 and 5
            // stars, star 2 lies in 400 to 599, so stars cover the map evenly. y is a random depth
            // shifted up by 8 scaled units.
            short startY = (short)(HG.random(GameState.groundHeight) - 8 * sizeMul / sizeDiv);
            short startX = (short)(HG.random(GameState.worldWidth / count) + GameState.worldWidth / count * starIdx);
            GameState.waypoints[starIdx][0] = startX;
            GameState.waypoints[starIdx][1] = startY;
            GameState.waypoints[starIdx][2] = 1;
            GameState.waypoints[starIdx][3] = (short)HG.randomRange(25, 100);
        }
    }

    // Roll the score value of each enemy type
    public static final void rollEnemyTypeScores() {
        // Rows 0 to 11 get a score rolled between their columns 8 and 9 once per call. A row whose
        // range was never filled gets randomRange(0, 0).
        for (int enemyType = 0; enemyType < 12; enemyType++) {
            GameState.enemyTypes[enemyType][10] = (short)HG.randomRange(GameState.enemyTypes[enemyType][8], GameState.enemyTypes[enemyType][9]);
        }
    }

    // Reset caught counters and compute each type's height limits
    public static final void resetEnemyTypeCounts() {
        for (int enemyType = 0; enemyType < 12; enemyType++) {
            GameState.enemyTypes[enemyType][12] = 0;
            // depth is the usable water depth below the 8-unit band at the top. With groundHeight
            // 108 at scale 1 it is 100, so type 2's 30% and 90% give limits 30 and 90.
            short depth = (short)(GameState.groundHeight - 8 * sizeMul / sizeDiv);
            GameState.enemyTypes[enemyType][14] = (short)(depth * GameState.enemyTypes[enemyType][5] / 100);
            GameState.enemyTypes[enemyType][13] = (short)(depth * GameState.enemyTypes[enemyType][4] / 100);
        }
    }

    // Configure new stage: reset counters, place stars, spawn the first enemies
    public static final void startStage() {
        resetEnemyTypeCounts();

        // star count proportional to map width
        GameState.waypointCount = (byte)(GameState.worldWidth * sizeDiv / sizeMul / 250 + 1);
        if (GameState.waypointCount >= 20) {
            GameState.waypointCount = 19;
        }
        initStars(GameState.waypointCount);

        // Starting enemies pass offScreen false, so they may appear in view. Both timers start
        // full so the first periodic spawn and refill wait a whole interval.
        for (short enemyIdx = 0; enemyIdx < GameState.enemySlotsBase; enemyIdx++) {
            spawnRandomEnemy(false);
        }

        GameState.enemyRespawnTimer = GameState.enemyRespawnDelay;
        GameState.spawnTimer = GameState.spawnInterval;
    }

    // Put an enemy into the rising state
    public static final void setEnemyRising(int enemyIdx) {
        // Rising enemies (state 7) skip the AI and move straight up at 35 scaled hundredths per
        // tick until updateEnemies catches them at the surface.
        GameState.enemies[enemyIdx][8] = 7;
        GameState.enemies[enemyIdx][5] = 0;
        GameState.enemies[enemyIdx][6] = (short)(-35 * sizeMul / sizeDiv);
    }

    // AI for one enemy: follow another enemy, head for a star, or drift randomly
    public static final void updateEnemyAI(short enemyIdx) {
        int chase = 0;
        // A rising enemy (state 7) gets no AI. The other states choose a behaviour when their
        // timer has run out, or keep re-choosing while following.
        if (GameState.enemies[enemyIdx][8] != 7) {
            // a following enemy keeps following while its timer runs
            if (GameState.enemies[enemyIdx][8] == 4 && GameState.enemies[enemyIdx][9] > 0) {
                chase = 1;
            }

            // knocked-back enemy slows down
            if (GameState.enemies[enemyIdx][8] == 6) {
                GameState.enemies[enemyIdx][5] = (short)((GameState.enemies[enemyIdx][5] * 95) / 100);
                GameState.enemies[enemyIdx][6] = (short)((GameState.enemies[enemyIdx][6] * 95) / 100);
            }

            // Column 10 is cleared at each decision, which removes the pull weapon's mark.
            if (GameState.enemies[enemyIdx][9] <= 0 || chase != 0) {
                GameState.enemies[enemyIdx][10] = 0;
                // Three rolls weighted by the type's columns 1 to 3. The highest wins, ties favour
                // following then waypoint travel, and the drift roll also sets the new timer. Type
                // 1 (50, 25, 25) follows more often than types 2 and 3.
                short chaseChance = (short)HG.random(GameState.enemyTypes[GameState.enemies[enemyIdx][4]][1]);
                short patrolChance = (short)HG.random(GameState.enemyTypes[GameState.enemies[enemyIdx][4]][2]);
                short centerChance = (short)HG.random(GameState.enemyTypes[GameState.enemies[enemyIdx][4]][3]);

                if ((chaseChance >= patrolChance && chaseChance >= centerChance) || chase != 0) {
                    // copy the velocity of the closest wandering enemy
                    short nearestDist = 9999;
                    short chaseIdx = 0;
                    for (short tgt = 0; tgt < GameState.enemySlots; tgt++) {
                        if (GameState.enemies[tgt][8] == 3 || GameState.enemies[tgt][8] == 5) {
                            short distX;
                            if (GameState.enemies[enemyIdx][0] > GameState.enemies[tgt][0]) {
                                distX = (short)(GameState.enemies[enemyIdx][0] - GameState.enemies[tgt][0]);
                            } else {
                                distX = (short)(GameState.enemies[tgt][0] - GameState.enemies[enemyIdx][0]);
                            }
                            short dist;
                            if (GameState.enemies[enemyIdx][1] > GameState.enemies[tgt][1]) {
                                dist = (short)(distX + (short)(GameState.enemies[enemyIdx][1] - GameState.enemies[tgt][1]));
                            } else {
                                dist = (short)(distX + (short)(GameState.enemies[tgt][1] - GameState.enemies[enemyIdx][1]));
                            }
                            if (dist < nearestDist && dist > 10) {
                                nearestDist = dist;
                                chaseIdx = tgt;
                            }
                        }
                    }
                    short vx = GameState.enemies[chaseIdx][5];
                    short vy = GameState.enemies[chaseIdx][6];
                    GameState.enemies[enemyIdx][5] = vx;
                    GameState.enemies[enemyIdx][6] = vy;
                    // A new follower gets a timer and returns. While the timer still runs, later
                    // AI calls come back with chase set, copy the nearest wanderer's speed again
                    // and leave the timer alone.
                    GameState.enemies[enemyIdx][8] = 4;
                    if (chase == 0) {
                        // The timer is 100 minus the drift roll: a roll of 20 gives 80 ticks,
                        // times speedFactor.
                        GameState.enemies[enemyIdx][9] = (short)((100 - centerChance) * 1 * GameState.speedFactor);
                        return;
                    }
                } else {
                    if (patrolChance >= chaseChance && patrolChance >= centerChance) {
                        // head for a random star at least 100 away
                        short starDist = 0;
                        short starIdx = 0;
                        // Stars are re-rolled until one is at least 100 units away horizontally,
                        // measured without wrapping.
                        while (starDist < 100) {
                            starIdx = (short)HG.random(GameState.waypointCount);
                            if (GameState.enemies[enemyIdx][0] > GameState.waypoints[starIdx][0]) {
                                starDist = (short)(GameState.enemies[enemyIdx][0] - GameState.waypoints[starIdx][0]);
                                continue;
                            }
                            starDist = (short)(GameState.waypoints[starIdx][0] - GameState.enemies[enemyIdx][0]);
                        }
                        short dx = (short)(GameState.waypoints[starIdx][0] - GameState.enemies[enemyIdx][0]);
                        // Both gaps are multiplied by 25 / depth, so a star at depth 25 pulls at
                        // full strength and one at 100 at a quarter. A gap of 400 at depth 50
                        // gives speed 200.
                        short dy = (short)((GameState.waypoints[starIdx][1] - GameState.enemies[enemyIdx][1]) * 25 / GameState.waypoints[starIdx][3]);
                        if (dx > GameState.worldWidth / 2) {
                            dx -= GameState.worldWidth;
                        }
                        if (dx < -GameState.worldWidth / 2) {
                            dx += GameState.worldWidth;
                        }
                        short vx = (short)(dx * 25 / GameState.waypoints[starIdx][3]);

                        // split the trip into steps no faster than the type's top speed
                        short steps = 1;
                        // The speed is split into steps no faster than the type's maximum. Speed
                        // 200 with maximum 100 needs 200 / 100 + 1 = 3 steps, giving 66 per step.
                        // For -250 the negative branch gives (-2 - 1) * -1 = 3.
                        if (vx > GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7]) {
                            steps = (short)(vx / GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7] + 1);
                        }
                        if (vx < -GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7]) {
                            steps = (short)((vx / GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7] - 1) * -1);
                        }
                        short stepVx = (short)(vx / steps);
                        short stepVy = (short)(dy / steps);
                        // The same step count divides the vertical speed and the drift roll, and a
                        // second division keeps the vertical part under the maximum too. All three
                        // values shrink together.
                        short stepTime = (short)(centerChance / steps);
                        short stepsY = 1;
                        if (stepVy > GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7]) {
                            stepsY = (short)(stepVy / GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7] + 1);
                        }
                        if (stepVy < -GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7]) {
                            stepsY = (short)((stepVy / GameState.enemyTypes[GameState.enemies[enemyIdx][4]][7] - 1) * -1);
                        }
                        short finalVx = (short)(stepVx / stepsY);
                        short finalVy = (short)(stepVy / stepsY);
                        short finalTime = (short)(stepTime / stepsY);
                        GameState.enemies[enemyIdx][5] = finalVx;
                        GameState.enemies[enemyIdx][6] = finalVy;
                        GameState.enemies[enemyIdx][9] = (short)((100 - finalTime) * 1 * GameState.speedFactor);
                        GameState.enemies[enemyIdx][8] = 5;
                        return;
                    }

                    // drift with a random heading
                    short driftVx = (short)(HG.random(100) + 50);
                    if (HG.random(2) == 0) {
                        driftVx *= -1;
                    }
                    short driftVy = (short)HG.random(75);
                    if (HG.random(2) == 0) {
                        driftVy *= -1;
                    }
                    GameState.enemies[enemyIdx][5] = driftVx;
                    GameState.enemies[enemyIdx][6] = driftVy;
                    GameState.enemies[enemyIdx][9] = (short)((100 - centerChance) * 1 * GameState.speedFactor);
                    GameState.enemies[enemyIdx][8] = 3;
                }
            }
        }
    }

    // Drive all enemies: movement, rising and being caught, AI, star twinkle and respawning
    public static final void updateEnemies() {
        // Catching is tested against the player's muzzle point, computed once per call.
        short playerCenterX = (short)(GameState.heroX + GameState.muzzleX * sizeMul / sizeDiv);
        for (short enemyIdx = 0; enemyIdx < GameState.enemySlots; enemyIdx++) {
            if (GameState.enemies[enemyIdx][4] != 0) {
                GameState.enemies[enemyIdx][9]--;

                // move during the first three animation frames; hold during the fourth
                if (GameState.enemies[enemyIdx][7] / GameState.speedFactor < 3) {
                    GameState.enemies[enemyIdx][7] = (short)((GameState.enemies[enemyIdx][7] + 1) % (4 * GameState.speedFactor));
                    GameState.enemies[enemyIdx][2] = (short)(GameState.enemies[enemyIdx][2] + GameState.enemies[enemyIdx][5] * sizeMul / (sizeDiv * GameState.speedFactor));
                    GameState.enemies[enemyIdx][3] = (short)(GameState.enemies[enemyIdx][3] + GameState.enemies[enemyIdx][6] * sizeMul / (sizeDiv * GameState.speedFactor));
                } else {
                    GameState.enemies[enemyIdx][7] = (short)((GameState.enemies[enemyIdx][7] + 1) % (4 * GameState.speedFactor));
                }

                // flush fractional world position accumulators
                while (GameState.enemies[enemyIdx][2] >= 100) {
                    GameState.enemies[enemyIdx][2] = (short)(GameState.enemies[enemyIdx][2] - 100);
                    GameState.enemies[enemyIdx][0]++;
                }
                while (GameState.enemies[enemyIdx][2] <= -100) {
                    GameState.enemies[enemyIdx][2] = (short)(GameState.enemies[enemyIdx][2] + 100);
                    GameState.enemies[enemyIdx][0]--;
                }
                while (GameState.enemies[enemyIdx][3] >= 100) {
                    GameState.enemies[enemyIdx][3] = (short)(GameState.enemies[enemyIdx][3] - 100);
                    GameState.enemies[enemyIdx][1]++;
                }
                while (GameState.enemies[enemyIdx][3] <= -100) {
                    GameState.enemies[enemyIdx][3] = (short)(GameState.enemies[enemyIdx][3] + 100);
                    GameState.enemies[enemyIdx][1]--;
                }

                // wrap world x; bounce at the upper limit, or handle a rising enemy at the top
                GameState.enemies[enemyIdx][0] = (short)((GameState.enemies[enemyIdx][0] + GameState.worldWidth) % GameState.worldWidth);
                if (GameState.enemies[enemyIdx][1] < GameState.enemyTypes[GameState.enemies[enemyIdx][4]][13] && GameState.enemies[enemyIdx][6] < 0) {
                    if (GameState.enemies[enemyIdx][8] != 7) {
                        GameState.enemies[enemyIdx][6] = (short)(GameState.enemies[enemyIdx][6] * -1);
                    } else if (GameState.enemies[enemyIdx][1] <= -HG.spriteData[(133 + (GameState.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2) {
                        if (GameState.enemies[enemyIdx][1] + 2 * sizeMul / sizeDiv >= -HG.spriteData[(133 + (GameState.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2) {
                            // floating at the surface: pulled up when the player is above it
                            GameState.enemies[enemyIdx][1] = (short)(-HG.spriteData[(133 + (GameState.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2);
                            // The three tests check the enemy against a ±12 window around the
                            // player directly and shifted by one world width either way, so the
                            // catch works across the seam.
                            if (((GameState.enemies[enemyIdx][0] < playerCenterX + 12 * sizeMul / sizeDiv) && (GameState.enemies[enemyIdx][0] > playerCenterX - 12 * sizeMul / sizeDiv))
                                || ((GameState.enemies[enemyIdx][0] - GameState.worldWidth < playerCenterX + 12 * sizeMul / sizeDiv) && (GameState.enemies[enemyIdx][0] - GameState.worldWidth > playerCenterX - 12 * sizeMul / sizeDiv))
                                || ((GameState.enemies[enemyIdx][0] + GameState.worldWidth < playerCenterX + 12 * sizeMul / sizeDiv) && (GameState.enemies[enemyIdx][0] + GameState.worldWidth > playerCenterX - 12 * sizeMul / sizeDiv))
                            ) {
                                if (GameState.catchCount < GameState.catchGoal) {
                                    // The lift speed is 100 times a fifth of the two layer
                                    // heights, negative. With heights 20 and 30 it gives -1000.
                                    // The 3-unit nudge moves the enemy out of the floating band,
                                    // so next tick it counts as lifted rather than snapped back.
                                    GameState.enemies[enemyIdx][6] = (short)(100 * ((-GameState.roadHeight - GameState.midLayerHeight) / 5));
                                    GameState.enemies[enemyIdx][1] = (short)(GameState.enemies[enemyIdx][1] - 3 * sizeMul / sizeDiv);
                                }
                            }
                        } else if (GameState.enemies[enemyIdx][1] < -(GameState.roadHeight + GameState.midLayerHeight)) {
                            // caught: award score and check mission progress
                            GameState.enemyTypes[GameState.enemies[enemyIdx][4]][12]++;
                            GameState.score += GameState.enemyTypes[GameState.enemies[enemyIdx][4]][10];
                            if (GameState.tutorialStep >= 10 && GameState.tutorialStep <= 12) {
                                GameState.tutorialProgress++;
                            }
                            showReaction((short)4);
                            // In modes 32 and 80 each catch of the mission type counts. The bonus
                            // is paid once, when the count equals the goal exactly.
                            if ((GameState.missionFlags & 0x70) == 32 || (GameState.missionFlags & 0x70) == 80) {
                                if (GameState.enemies[enemyIdx][4] == (GameState.missionFlags & 0xf)) {
                                    GameState.missionCounter++;
                                    if (GameState.missionCounter == GameState.missionGoal) {
                                        GameState.score += GameState.missionBonus;
                                        GameState.hitFlash = 30;
                                        showReaction((short)7);
                                    }
                                }
                            }
                            // In mode 16 the bonus goes for each catch of the mission type, the
                            // target spawned by spawnRandomEnemy.
                            if ((GameState.missionFlags & 0x70) == 16) {
                                if (GameState.enemies[enemyIdx][4] == (GameState.missionFlags & 0xf)) {
                                    GameState.score += GameState.missionBonus;
                                    GameState.hitFlash = 30;
                                    showReaction((short)7);
                                }
                            }
                            // Each catch bumps the progress count and queues a replacement enemy.
                            GameState.catchCount++;
                            GameState.pendingEnemies++;
                            // While achievement 8 is not set, catching achievementFailType writes
                            // 99999 into its column 1, the same marker hitEnemiesInArea writes for
                            // achievement 9.
                            if (GameState.achievements[8][0] == 0) {
                                if (GameState.enemies[enemyIdx][4] == GameState.achievementFailType) {
                                    GameState.achievements[8][1] = 99999;
                                }
                            }
                            // Type 0 frees the slot, so spawn scans can reuse it.
                            GameState.enemies[enemyIdx][4] = 0;
                            // Reaching the catch goal starts the goal sequence once, halts every
                            // subsystem and places the banner 250 scaled units right of the
                            // centre. The sequence is skipped when mission is 0.
                            if (GameState.catchCount >= GameState.catchGoal) {
                                if (GameState.mission != 0) {
                                    if (!GameState.markerVisible) {
                                        GameState.markerVisible = true;
                                        GameState.markerMode = 1;
                                        GameState.markerX = GameState.width / 2 + 250 * sizeMul / sizeDiv;
                                        GameState.freezeShips = true;
                                        GameState.freezeEnemies = true;
                                        GameState.lockFire = true;
                                        GameState.freezePickups = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (GameState.enemies[enemyIdx][1] > GameState.enemyTypes[GameState.enemies[enemyIdx][4]][14] && GameState.enemies[enemyIdx][6] > 0) {
                    GameState.enemies[enemyIdx][6] = (short)(GameState.enemies[enemyIdx][6] * -1);
                }

                // stagger AI decisions across ticks
                if (enemyIdx % 5 == GameState.timeLeft % 5) {
                    updateEnemyAI(enemyIdx);
                }
            }
        }

        // twinkle stars: restart their depth when it runs low
        for (short starIdx = 0; starIdx < GameState.waypointCount; starIdx++) {
            // Star depth counts down and restarts between 25 and 100 when it drops below 25, so
            // travel toward a star speeds up as its depth falls.
            GameState.waypoints[starIdx][3]--;
            if (GameState.waypoints[starIdx][3] < 25) {
                GameState.waypoints[starIdx][3] = (short)HG.randomRange(25, 100);
            }
        }

        // regular spawning
        GameState.spawnTimer--;
        // The periodic spawn is independent of catches and uses offScreen true so new enemies do
        // not pop into view.
        if (GameState.spawnTimer <= 0) {
            GameState.spawnTimer = GameState.spawnInterval;
            spawnRandomEnemy(true);
        }

        // replace removed enemies
        if (GameState.pendingEnemies > 0) {
            // One queued replacement is spawned per enemyRespawnDelay ticks. With a delay of 0 the
            // timer is below zero after each decrement, so one spawns every tick.
            GameState.enemyRespawnTimer--;
            if (GameState.enemyRespawnTimer <= 0) {
                GameState.enemyRespawnTimer = GameState.enemyRespawnDelay;
                spawnRandomEnemy(true);
                GameState.pendingEnemies--;
            }
        }
    }

    // Spawn one rising enemy at given world x position from free slot
    public static final void spawnEnemy(short enemyType, short worldX) {
        short freeSlot = 0;
        // The scan stops on the last slot even when it is busy, and the type check below then
        // skips the spawn, so a full pool drops the enemy.
        while (GameState.enemies[freeSlot][4] != 0 && freeSlot < GameState.enemySlots - 1) {
            freeSlot++;
        }
        if (GameState.enemies[freeSlot][4] == 0) {
            GameState.enemies[freeSlot][4] = enemyType;
            GameState.enemies[freeSlot][8] = 7;
            GameState.enemies[freeSlot][9] = 0;
            GameState.enemies[freeSlot][0] = worldX;
            // The enemy starts at the surface rest position (minus half its sprite height), rising
            // at 20 scaled hundredths per tick with animation phase 0. updateEnemies then treats
            // it as floating, ready to be lifted by the player or grabbed by a ship.
            GameState.enemies[freeSlot][1] = (short)(-HG.spriteData[(133 + (GameState.enemies[freeSlot][4] - 1)) * 12 + 5] / 2);
            GameState.enemies[freeSlot][10] = 0;
            GameState.enemies[freeSlot][5] = 0;
            GameState.enemies[freeSlot][6] = (short)(-20 * sizeMul / sizeDiv);
            GameState.enemies[freeSlot][7] = 0;
        }
    }

    // Health given to a mission target enemy
    public static final int getTargetHealth() {
        // Passed into column 11 only for the mission target. Random enemies get health 0, so any
        // hit knocks them to rising.
        return GameState.missionEnemyHp;
    }

    // Spawn an enemy of a weighted random type; optionally keep it off screen
    public static final void spawnRandomEnemy(boolean offScreen) {
        short freeSlot = 0;
        while (GameState.enemies[freeSlot][4] != 0 && freeSlot < GameState.enemySlots - 1) {
            freeSlot++;
        }
        if (GameState.enemies[freeSlot][4] == 0) {
            int health = 0;
            // Column 11 holds rising spawn ranks, and the first type whose rank is at least the
            // roll is picked. With ranks 0, 40, 80 and 100 for types 0 to 3, a roll of 55 skips
            // types 0 and 1 and picks type 2.
            short rankRoll = (short)HG.random(100);
            short enemyType;
            for (enemyType = 0; GameState.enemyTypes[enemyType][11] < rankRoll; enemyType++) {
            }

            // the mission enemy appears once the counter reaches the target
            if ((GameState.missionFlags & 0x70) == 16) {
                // In mode 16 every random spawn counts toward the goal, and the spawn that reaches
                // it exactly becomes the mission type with target health.
                GameState.missionCounter++;
                if (GameState.missionCounter == GameState.missionGoal) {
                    enemyType = (short)(GameState.missionFlags & 0xf);
                    health = getTargetHealth();
                }
            }
            GameState.enemies[freeSlot][2] = 0;
            GameState.enemies[freeSlot][3] = 0;
            GameState.enemies[freeSlot][4] = enemyType;
            GameState.enemies[freeSlot][11] = (short)health;
            // A random start phase of 0 to 2 (times speedFactor) keeps enemies from paddling in
            // step.
            GameState.enemies[freeSlot][7] = (short)(HG.random(3) * GameState.speedFactor);

            // Only with freshSpawnChance percent chance does the enemy get a new position, speed,
            // state 0 and timer 0. Otherwise those columns keep the values the slot had before.
            if (HG.random(100) < GameState.freshSpawnChance) {
                short spawnY = (short)HG.random(GameState.groundHeight);
                short spawnX = (short)HG.random(GameState.worldWidth);
                // x is shifted by a world width when it lies more than half a world from the
                // camera, so the on-screen test compares like with like. With camera 900, width
                // 240 and world 1000, x 50 becomes 1050, which is in view and is rolled again.
                short cameraDist = (short)(spawnX - GameState.cameraX);
                if (cameraDist > GameState.worldWidth / 2) {
                    spawnX -= GameState.worldWidth;
                }
                if (cameraDist < -GameState.worldWidth / 2) {
                    spawnX += GameState.worldWidth;
                }
                // reroll while the position is on screen
                while (spawnX > GameState.cameraX && spawnX < GameState.cameraX + GameState.width && offScreen) {
                    spawnX = (short)HG.random(GameState.worldWidth);
                    cameraDist = (short)(spawnX - GameState.cameraX);
                    if (cameraDist > GameState.worldWidth / 2) {
                        spawnX -= GameState.worldWidth;
                    }
                    if (cameraDist < -GameState.worldWidth / 2) {
                        spawnX += GameState.worldWidth;
                    }
                }

                GameState.enemies[freeSlot][0] = spawnX;
                GameState.enemies[freeSlot][1] = spawnY;
                // Horizontal speed is within the type's range with a random sign. Vertical speed
                // is up to half the maximum, either way.
                GameState.enemies[freeSlot][5] = (short)HG.randomRange(GameState.enemyTypes[enemyType][6], GameState.enemyTypes[enemyType][7]);
                if (HG.random(2) == 0) {
                    GameState.enemies[freeSlot][5] = (short)(GameState.enemies[freeSlot][5] * -1);
                }
                GameState.enemies[freeSlot][6] = (short)HG.random(GameState.enemyTypes[enemyType][7] / 2);
                if (HG.random(2) == 0) {
                    GameState.enemies[freeSlot][6] = (short)(GameState.enemies[freeSlot][6] * -1);
                }
                // State 0 with timer 0 lets the AI choose a behaviour on this enemy's next AI
                // turn.
                GameState.enemies[freeSlot][8] = 0;
                GameState.enemies[freeSlot][9] = 0;
            }
        }
    }

    // Allocate effect pool
    public static final void allocEffects() {
        // Columns: x, x fraction, horizontal speed, size (0 is free), target size, and frame
        // timer.
        GameState.effects = new short[100][6];
    }

    // Step each active effect's grow/shrink animation and movement
    public static final void updateEffects() {
        for (short effectIdx = 0; effectIdx < 100; effectIdx++) {
            if (GameState.effects[effectIdx][3] > 0) {
                GameState.effects[effectIdx][5]--;
                if (GameState.effects[effectIdx][5] <= 0) {
                    // Size grows by 1 per tick until it reaches the target. The target is then
                    // cleared, and size shrinks by 1 every 8 ticks until 0 frees the slot. Target
                    // 3 gives 1, 2, 3 over two ticks, then 2, 1, 0 at 8-tick steps.
                    if (GameState.effects[effectIdx][3] < GameState.effects[effectIdx][4]) {
                        GameState.effects[effectIdx][3]++;
                        if (GameState.effects[effectIdx][3] >= GameState.effects[effectIdx][4]) {
                            GameState.effects[effectIdx][4] = 0;
                            GameState.effects[effectIdx][5] = 8;
                        } else {
                            GameState.effects[effectIdx][5] = 1;
                        }
                    } else {
                        GameState.effects[effectIdx][3]--;
                        GameState.effects[effectIdx][5] = 8;
                    }
                }
                // Effects move only sideways and without the speedFactor division, unlike ships
                // and enemies.
                GameState.effects[effectIdx][1] = (short)(GameState.effects[effectIdx][1] + GameState.effects[effectIdx][2] * sizeMul / sizeDiv);
                while (GameState.effects[effectIdx][1] >= 100) {
                    GameState.effects[effectIdx][1] = (short)(GameState.effects[effectIdx][1] - 100);
                    GameState.effects[effectIdx][0]++;
                }
                while (GameState.effects[effectIdx][1] <= -100) {
                    GameState.effects[effectIdx][1] = (short)(GameState.effects[effectIdx][1] + 100);
                    GameState.effects[effectIdx][0]--;
                }
            }
        }
    }

    // Spawn an effect at x with a horizontal speed and a target size
    public static final void spawnEffect(short worldX, short speedX, short targetSize) {
        short freeSlot = 0;
        // The last slot is read without a size test, and the check below skips the spawn when it
        // is busy too.
        while (freeSlot < 99 && GameState.effects[freeSlot][3] > 0) {
            freeSlot++;
        }
        if (GameState.effects[freeSlot][3] == 0) {
            GameState.effects[freeSlot][0] = worldX;
            // The callers pass a horizontal speed of ±250..350.
            GameState.effects[freeSlot][2] = speedX;
            GameState.effects[freeSlot][3] = 1;
            GameState.effects[freeSlot][4] = targetSize;
            GameState.effects[freeSlot][5] = 1;
        }
    }

    // Allocate rocket pool (9 values per rocket)
    public static final void allocRockets() {
        // Columns: x, y, their hundredth fractions, type (0 is free), fuse, phase (0 air, 1 water,
        // 2 exploding or pulsing), and horizontal and vertical speed.
        GameState.rockets = new short[25][9];
    }

    // Allocate combo tier and kill history tables
    public static final void initScoreTables() {
        // comboTable rows hold a count, a kill threshold and a score reward. comboHistory has 20
        // kill buckets indexed by time.
        GameState.comboTable = new short[8][3];
        GameState.comboHistory = new short[20];
        resetScoreTables();
    }

    // Zero the combo counters and kill history and set tier thresholds and rewards
    public static final void resetScoreTables() {
        for (short comboIdx = 0; comboIdx < 8; comboIdx++) {
            GameState.comboTable[comboIdx][0] = 0;
        }
        for (short comboIdx = 0; comboIdx < 20; comboIdx++) {
            GameState.comboHistory[comboIdx] = 0;
        }

        // each tier: kill count threshold, reward
        GameState.comboTable[0][1] = 2;
        GameState.comboTable[0][2] = (short)(1 * GameState.comboScoreUnit);
        GameState.comboTable[1][1] = 4;
        GameState.comboTable[1][2] = (short)(3 * GameState.comboScoreUnit);
        GameState.comboTable[2][1] = 7;
        GameState.comboTable[2][2] = (short)(5 * GameState.comboScoreUnit);
        GameState.comboTable[3][1] = 10;
        GameState.comboTable[3][2] = (short)(8 * GameState.comboScoreUnit);
        GameState.comboTable[4][1] = 2;
        GameState.comboTable[4][2] = (short)(5 * GameState.comboScoreUnit);
        GameState.comboTable[5][1] = 3;
        GameState.comboTable[5][2] = (short)(7 * GameState.comboScoreUnit);
        GameState.comboTable[6][1] = 4;
        GameState.comboTable[6][2] = (short)(10 * GameState.comboScoreUnit);
        GameState.comboTable[7][1] = 5;
        GameState.comboTable[7][2] = (short)(15 * GameState.comboScoreUnit);
    }

    // Change phase when it has at least the current priority, and set its timer
    public static final void showReaction(short newPhase) {
        // A new frame is taken when it ranks at least as high as the current one, or when it is
        // one of the low frames 0 to 2.
        if (newPhase >= GameState.reactionFrame || newPhase < 3) {
            // A low frame arriving during a combo frame (6 or more) steps the combo down one frame
            // instead. From 8 it becomes 7 and from 6 it drops to 3, each with a short 5-tick
            // timer.
            if (GameState.reactionFrame >= 6 && newPhase <= 2) {
                if (GameState.reactionFrame > 6) {
                    GameState.reactionFrame--;
                } else {
                    GameState.reactionFrame = 3;
                }
                GameState.reactionTimer = 5;
            } else {
                GameState.reactionFrame = (byte)newPhase;
                // Timers are 10 ticks for frames 0 to 2 and 4, 20 for 3 and 5, and comboInterval
                // for combo frames.
                if (GameState.reactionFrame <= 2) {
                    GameState.reactionTimer = 10;
                }
                if (GameState.reactionFrame == 3) {
                    GameState.reactionTimer = 20;
                }
                if (GameState.reactionFrame == 4) {
                    GameState.reactionTimer = 10;
                }
                if (GameState.reactionFrame == 5) {
                    GameState.reactionTimer = 20;
                }
                if (GameState.reactionFrame >= 6) {
                    GameState.reactionTimer = (byte)GameState.comboInterval;
                }
            }
            // The timer is halved during the tutorial, then multiplied by speedFactor so it lasts
            // the same real time.
            if (GameState.tutorialStep > 0) {
                GameState.reactionTimer /= 2;
            }
            GameState.reactionTimer = (byte)(GameState.reactionTimer * GameState.speedFactor);
        }
    }

    // Allocate splash pool
    public static final void allocSplashes() {
        // Each splash is an x position and an animation frame, where 0 means free.
        GameState.splashes = new short[10][2];
    }

    // Advance splash animations and free finished ones
    public static final void updateSplashes() {
        for (short slot = 0; slot < 10; slot++) {
            if (GameState.splashes[slot][1] != 0) {
                GameState.splashes[slot][1]++;
                // Frames run 1 to 4, and the step to 5 frees the slot, so each splash lasts four
                // updates.
                if (GameState.splashes[slot][1] > 4) {
                    GameState.splashes[slot][1] = 0;
                }
            }
        }
    }

    // Start a splash animation at x in a free slot
    public static final void addSplash(int worldX) {
        short newSlot = 0;
        // As with the other pools, the final slot is read without a test and a busy one makes the
        // call do nothing.
        while (GameState.splashes[newSlot][1] != 0 && newSlot < 9) {
            newSlot++;
        }
        if (GameState.splashes[newSlot][1] == 0) {
            GameState.splashes[newSlot][1] = 1;
            GameState.splashes[newSlot][0] = (short)worldX;
        }
    }

    // Copy the weapon flags of a level row, marking flagged weapons as available
    public static final void loadWeaponFlags(int levelRow) {
        for (int weaponIdx = 0; weaponIdx < 20; weaponIdx++) {
            // Level bytes 44 to 63 hold the flags for weapons 1 to 20. Any count in the low five
            // bits adds the 0x20 bit, so 0x03 becomes 0x23. spawnDrop reads the 0x40 bit to pick
            // ammo drops.
            GameState.weaponFlags[weaponIdx] = GameState.levels[levelRow][44 + weaponIdx];
            if ((GameState.weaponFlags[weaponIdx] & 0x1f) > 0 || ((GameState.weaponFlags[weaponIdx] & 0x20) != 0)) {
                GameState.weaponFlags[weaponIdx] = (byte)(GameState.weaponFlags[weaponIdx] | 0x20);
            }
        }
    }

    // Allocate the ammo table and clear the weapon selection
    public static final void resetWeapons() {
        // Index 0 means no weapon. 1 to 9 are the standard rockets, 10 to 12 a separate group, and
        // 13 to 20 the special weapons.
        GameState.ammo = new short[21];
        GameState.lastWeapon = 0;
        GameState.weapon = 0;
    }

    // Select the first weapon with ammo, and remember the first standard one (up to 9)
    public static final void selectFirstWeapon() {
        short weaponIdx = 0;
        // This scan has no upper bound, so at least one ammo entry must be non-zero.
        while (GameState.ammo[weaponIdx] == 0) {
            weaponIdx++;
        }
        GameState.weapon = (byte)weaponIdx;
        weaponIdx = 0;
        // lastWeapon becomes the first loaded entry from 0 to 9 and keeps its old value when none
        // of them has ammo.
        while (GameState.ammo[weaponIdx] == 0 && weaponIdx <= 9) {
            weaponIdx++;
        }
        if (weaponIdx <= 9) {
            GameState.lastWeapon = weaponIdx;
        }
    }

    // Return the next weapon with ammo, cycling 1-9, 13-20, then 10-12
    public static final byte nextWeapon(byte currentWeapon) {
        byte weapon = currentWeapon;
        short weaponsWithAmmo = 0;
        for (short weaponIdx = 1; weaponIdx < 21; weaponIdx++) {
            if (GameState.ammo[weaponIdx] > 0) {
                weaponsWithAmmo++;
            }
        }
        // With one or no loaded weapon, the current one comes back unchanged.
        if (weaponsWithAmmo > 1) {
            // Starting at the current weapon forces at least one step. Leaving 9 jumps to 13,
            // leaving 20 reaches 21, which is 0 modulo 21 and goes to 10, and leaving 12 jumps to
            // 1. This gives the cycle 1..9, 13..20, 10..12.
            while (GameState.ammo[weapon % 21] <= 0 || weapon == currentWeapon) {
                if (++weapon % 21 == 10) {
                    weapon = 13;
                    continue;
                }
                if (weapon % 21 == 13) {
                    weapon = 1;
                    continue;
                }
                if (weapon % 21 == 0) {
                    weapon = 10;
                }
            }
            return (byte)(weapon % 21);
        }
        return weapon;
    }

    // Return the previous weapon with ammo, cycling in the opposite order to nextWeapon
    public static final byte prevWeapon(byte currentWeapon) {
        // Adding 21 keeps every value positive while stepping down, since Java's % keeps the sign
        // of a negative left side. Weapons 1 to 20 map to 22 to 41.
        byte shiftedWeapon = (byte)(currentWeapon + 21);
        short weaponsWithAmmo = 0;
        for (short weaponIdx = 1; weaponIdx < 21; weaponIdx++) {
            if (GameState.ammo[weaponIdx] > 0) {
                weaponsWithAmmo++;
            }
        }
        if (weaponsWithAmmo > 1) {
            while (GameState.ammo[shiftedWeapon % 21] <= 0 || shiftedWeapon == currentWeapon + 21) {
                // Stepping down from 1 passes index 0 at 21 and reaches 20, which jumps to 33
                // (weapon 12). Leaving 13 lands on 12, which jumps to 30 (weapon 9), and leaving
                // 10 lands on 9, which jumps to 41 (weapon 20). This reverses nextWeapon's cycle.
                if (--shiftedWeapon % 21 == 20) {
                    shiftedWeapon = 33;
                    continue;
                }
                if (shiftedWeapon % 21 == 9) {
                    shiftedWeapon = 41;
                    continue;
                }
                if (shiftedWeapon % 21 == 12) {
                    shiftedWeapon = 30;
                }
            }
        }
        return (byte)(shiftedWeapon % 21);
    }

    // Return the first standard weapon with ammo, falling back to weapons 10-12
    public static final byte firstLoadedWeapon() {
        byte weaponIdx = 1;
        while (GameState.ammo[weaponIdx] <= 0 && weaponIdx < 10) {
            weaponIdx++;
        }
        // With no standard weapon loaded, weapons 10 to 12 are tried and the result is also stored
        // in lastWeapon. If none of them has ammo either, 13 is returned.
        if (weaponIdx > 9) {
            weaponIdx = 10;
            while (GameState.ammo[weaponIdx] <= 0 && weaponIdx <= 12) {
                weaponIdx++;
            }
            GameState.lastWeapon = weaponIdx;
        }
        return weaponIdx;
    }

    // Return true if only weapons 10-12 have ammo
    public static final boolean hasOnlyCoverAmmo() {
        boolean allBonus = true;
        short weaponIdx = 1;
        while (weaponIdx < 21) {
            // Also true when nothing at all has ammo.
            if (GameState.ammo[weaponIdx] > 0 && (weaponIdx < 10 || weaponIdx > 12)) {
                allBonus = false;
            }
            weaponIdx++;
        }
        return allBonus;
    }

    // Advance count weapons forward and return the result
    public static final byte stepWeapon(byte startWeapon, byte count) {
        byte weapon = startWeapon;
        for (byte stepIdx = 0; stepIdx < count; stepIdx++) {
            weapon = nextWeapon(weapon);
        }
        return weapon;
    }

    // Fire a rocket of the given type at the given power from a start position
    public static final void spawnProjectile(byte rocketType, byte throwPower, short startX, short startY) {
        byte slot = 0;
        // Slots 0 to 23 are scanned, and slot 24 is taken only when it is free.
        while (slot < 24 && GameState.rockets[slot][4] != 0) {
            slot++;
        }
        if (GameState.rockets[slot][4] == 0) {
            GameState.rockets[slot][0] = startX;
            GameState.rockets[slot][1] = startY;
            GameState.rockets[slot][2] = 0;
            GameState.rockets[slot][3] = 0;
            GameState.rockets[slot][4] = rocketType;
            GameState.rockets[slot][6] = 0;

            // lifetime: short fuse for types 1-3, shortened by power
            if (rocketType >= 1 && rocketType <= 3) {
                // Both branches subtract half the power's magnitude, because a negative power is
                // added. Power 20 or -20 gives 30 - 10 = 20 ticks at speedFactor 1.
                GameState.rockets[slot][5] = (short)(30 * GameState.speedFactor);
                if (throwPower > 0) {
                    GameState.rockets[slot][5] -= throwPower / 2;
                } else {
                    GameState.rockets[slot][5] += throwPower / 2;
                }
            }
            if (rocketType >= 4 && rocketType <= 9) {
                GameState.rockets[slot][5] = (short)(80 * GameState.speedFactor);
            }

            // standard rockets: thrown forward with power and player speed
            if (rocketType >= 1 && rocketType <= 9) {
                // Any standard launch writes 1 into achievement 5's column 1.
                GameState.achievements[5][1] = 1;
                if (throwPower > 0) {
                    // The horizontal launch speed is 300 plus 10 per unit of power plus 1.2× the
                    // player speed. The vertical speed goes from 100 at power 0 down to -300 at
                    // full aim.
                    GameState.rockets[slot][7] = (short)(300 + throwPower * 10 + (short)(GameState.speed * 12 / 10));
                    GameState.rockets[slot][8] = (short)(-throwPower * 400 / GameState.throwPowerMax + 100);
                    GameState.rockets[slot][0] += 7 * sizeMul / sizeDiv;
                } else {
                    // Left throws mirror right throws. Power -20 with maximum 40 gives horizontal
                    // -300 - 200 less 1.2 times the speed, and vertical 100 - 200 = -100. The
                    // start point moves 3 left instead of 7 right.
                    GameState.rockets[slot][7] = (short)(-300 + throwPower * 10 + (short)(-GameState.speed * 12 / 10));
                    GameState.rockets[slot][8] = (short)(throwPower * 400 / GameState.throwPowerMax + 100);
                    GameState.rockets[slot][0] -= 3 * sizeMul / sizeDiv;
                }
            }

            // special weapons: per-type lifetime
            if (rocketType == 15 || rocketType == 14 || rocketType == 13 || rocketType == 18 || rocketType == 20 || rocketType == 17 || rocketType == 19) {
                // Special rockets start 5 lower. Each listed type gets its own fuse, and type 18
                // may be replaced by fragment values below.
                GameState.rockets[slot][1] += 5 * sizeMul / sizeDiv;
                if (rocketType == 13) {
                    GameState.rockets[slot][5] = (short)(GameState.speedFactor * 100);
                }
                if (rocketType == 17) {
                    GameState.rockets[slot][5] = (short)(GameState.speedFactor * 100);
                }
                if (rocketType == 15) {
                    GameState.rockets[slot][5] = (short)(GameState.speedFactor * 79);
                }
                if (rocketType == 19) {
                    GameState.rockets[slot][5] = (short)(GameState.speedFactor * 119);
                }
                if (rocketType == 14) {
                    GameState.rockets[slot][5] = (short)(GameState.speedFactor * 200);
                }
                if (rocketType == 20) {
                    GameState.rockets[slot][5] = (short)(GameState.speedFactor * 80);
                }
                if (rocketType == 18) {
                    GameState.rockets[slot][5] = (short)(59 * GameState.speedFactor);

                    // fragments of a type 18 rocket
                    if (throwPower == -99) {
                        // Power -99 and -98 are markers, not real aims. They make first-generation
                        // fragments with a fuse of 35 to 37 and second-generation ones with 15 to
                        // 17. Both start in phase 1 with a random sideways spread, the first
                        // moving down at 80 and the second up at 120.
                        GameState.rockets[slot][5] = (short)((37 - HG.random(3)) * GameState.speedFactor);
                        GameState.rockets[slot][6] = 1;
                        GameState.rockets[slot][7] = (short)(HG.random(700) - 350);
                        GameState.rockets[slot][8] = 80;
                    }
                    if (throwPower == -98) {
                        GameState.rockets[slot][5] = (short)((17 - HG.random(3)) * GameState.speedFactor);
                        GameState.rockets[slot][6] = 1;
                        GameState.rockets[slot][7] = (short)(HG.random(800) - 400);
                        GameState.rockets[slot][8] = -120;
                    }
                }

                // set velocity and direction of projectile
                if (throwPower > 0 && throwPower <= GameState.throwPowerMax) {
                    // The sideways speed is 1.2 times the player speed and the vertical speed
                    // scales with aim: power 20 of 40 gives -125, upward. The fragment markers -99
                    // and -98 fall outside both ranges when throwPowerMax is below 98, so they
                    // keep the speeds set above.
                    GameState.rockets[slot][7] = (short)(GameState.speed * 12 / 10);
                    GameState.rockets[slot][8] = (short)(throwPower * -250 / GameState.throwPowerMax);
                    return;
                }
                if (throwPower <= 0 && throwPower >= -GameState.throwPowerMax) {
                    GameState.rockets[slot][7] = (short)(-GameState.speed * 12 / 10);
                    GameState.rockets[slot][8] = (short)(throwPower * 250 / GameState.throwPowerMax);
                }
            }
        }
    }

    // Tick each active rocket
    public static final void updateRockets() {
        for (byte rocketIdx = 0; rocketIdx < 25; rocketIdx++) {
            if (GameState.rockets[rocketIdx][4] != 0) {
                // Slots whose type column is 0 are free and skipped.
                updateRocket(rocketIdx);
            }
        }
    }

    // Move one rocket, detect proximity, explode, and handle sinking and landing
    public static final void updateRocket(byte rocketIdx) {
        byte rocketType = (byte)GameState.rockets[rocketIdx][4];

        // advance by velocity; wind pushes rockets that are still in the air
        GameState.rockets[rocketIdx][2] = (short)(GameState.rockets[rocketIdx][2] + GameState.rockets[rocketIdx][7] * sizeMul / (sizeDiv * GameState.speedFactor));
        GameState.rockets[rocketIdx][3] = (short)(GameState.rockets[rocketIdx][3] + GameState.rockets[rocketIdx][8] * sizeMul / (sizeDiv * GameState.speedFactor));
        if (GameState.rockets[rocketIdx][6] == 0 && GameState.wind > 150) {
            GameState.rockets[rocketIdx][2] = (short)(GameState.rockets[rocketIdx][2] + (GameState.wind - 150) * 3 / GameState.speedFactor);
        }
        if (GameState.rockets[rocketIdx][6] == 0 && GameState.wind < -150) {
            GameState.rockets[rocketIdx][2] = (short)(GameState.rockets[rocketIdx][2] + (GameState.wind + 150) * 3 / GameState.speedFactor);
        }

        // flush fractional accumulators to integer world coordinates
        while (GameState.rockets[rocketIdx][2] >= 100) {
            GameState.rockets[rocketIdx][2] = (short)(GameState.rockets[rocketIdx][2] - 100);
            GameState.rockets[rocketIdx][0]++;
        }
        while (GameState.rockets[rocketIdx][2] <= -100) {
            GameState.rockets[rocketIdx][2] = (short)(GameState.rockets[rocketIdx][2] + 100);
            GameState.rockets[rocketIdx][0]--;
        }
        while (GameState.rockets[rocketIdx][3] >= 100) {
            GameState.rockets[rocketIdx][3] = (short)(GameState.rockets[rocketIdx][3] - 100);
            GameState.rockets[rocketIdx][1]++;
        }
        while (GameState.rockets[rocketIdx][3] <= -100) {
            GameState.rockets[rocketIdx][3] = (short)(GameState.rockets[rocketIdx][3] + 100);
            GameState.rockets[rocketIdx][1]--;
        }
        // The fuse runs every tick into negative values. At 0 the explosion triggers and at -4 the
        // slot is freed.
        GameState.rockets[rocketIdx][5]--;

        // proximity rockets (types 4-6) detonate when an enemy comes close
        if (GameState.rockets[rocketIdx][4] >= 4 && GameState.rockets[rocketIdx][4] <= 6) {
            // maxDistTest is compared with a squared distance, so the trigger radius is the square
            // root of eight times collisionSize. collisionSize 4 gives 32, about 5.7 units. Enemy
            // y is measured relative to groundY.
            short collisionSize = (short)(HG.spriteData[484] / 2);
            short maxDistTest = (short)(collisionSize * 8);
            for (short slot = 0; slot < GameState.enemySlots; slot++) {
                if (GameState.enemies[slot][4] != 0 && GameState.enemies[slot][8] != 7) {
                    int distX = (short)(GameState.rockets[rocketIdx][0] + collisionSize - (GameState.enemies[slot][0] + HG.spriteData[(133 + (GameState.enemies[slot][4] - 1)) * 12 + 4] / 2));
                    if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                    if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;
                    int distX2 = distX * distX;
                    if (distX2 < maxDistTest) {
                        short distY = (short)(GameState.rockets[rocketIdx][1] - GameState.groundY + collisionSize - (GameState.enemies[slot][1] + HG.spriteData[(133 + (GameState.enemies[slot][4] - 1)) * 12 + 5] / 2));
                        int dist = distX2 + distY * distY;
                        if (GameState.enemies[slot][8] != 1 && dist < maxDistTest) {
                            // Zeroing a positive fuse makes the explosion test below fire in this
                            // same tick. Setting slot to the limit ends the scan after the first
                            // enemy in range.
                            if (GameState.rockets[rocketIdx][5] > 0) {
                                GameState.rockets[rocketIdx][5] = 0;
                            }
                            slot = GameState.enemySlots;
                        }
                    }
                }
            }
        }

        // explosion: at fuse end, or periodically for some special types
        if (GameState.rockets[rocketIdx][5] == 0
            || GameState.rockets[rocketIdx][5] % (10 * GameState.speedFactor) == 0 && rocketType == 15 && GameState.rockets[rocketIdx][6] == 1
            || GameState.rockets[rocketIdx][5] % (15 * GameState.speedFactor) == 0 && rocketType == 19 && GameState.rockets[rocketIdx][6] == 1 && GameState.rockets[rocketIdx][5] < 100 * GameState.speedFactor
            || GameState.rockets[rocketIdx][5] % (4 * GameState.speedFactor) == 0 && rocketType == 20 && GameState.rockets[rocketIdx][6] == 1
            || GameState.rockets[rocketIdx][5] % (20 * GameState.speedFactor) == 0 && rocketType == 18) {
            // Phase 2 marks the pulse. The type 15, 19 and 20 pulses need phase 1, so a pulse only
            // repeats after code below puts the rocket back into phase 1.
            GameState.rockets[rocketIdx][6] = 2;
            short blastHalf = 0;
            short blastReach = 0;
            int damage = 0;

            // explosion size and damage by rocket type
            if (rocketType >= 1 && rocketType <= 9) {
                if (rocketType == 1 || rocketType == 2 || rocketType == 4 || rocketType == 5 || rocketType == 7 || rocketType == 8) {
                    // The blast sprite is larger than the rocket sprite, so the rocket moves up
                    // and left by half the size difference to centre the blast where the rocket
                    // was. Horizontal speed stops and vertical speed halves.
                    GameState.rockets[rocketIdx][0] -= (short)((HG.spriteData[808] - HG.spriteData[484]) / 2);
                    GameState.rockets[rocketIdx][1] -= (short)((HG.spriteData[809] - HG.spriteData[485]) / 2);
                    blastReach = HG.spriteData[808];
                    damage = 1;
                    GameState.rockets[rocketIdx][7] = 0;
                    GameState.rockets[rocketIdx][8] /= 2;
                }
                if (rocketType == 3 || rocketType == 6 || rocketType == 9) {
                    GameState.rockets[rocketIdx][0] -= (short)((HG.spriteData[820] - HG.spriteData[484]) / 2);
                    GameState.rockets[rocketIdx][1] -= (short)((HG.spriteData[821] - HG.spriteData[485]) / 2);
                    blastReach = HG.spriteData[820];
                    damage = 3;
                    GameState.rockets[rocketIdx][7] = 0;
                    GameState.rockets[rocketIdx][8] /= 2;
                }
                // blastHalf is taken before the enlargement for types 2, 5 and 8, so the centre
                // stays put while the reach grows by a quarter and damage rises by 1. For example
                // reach 40 becomes 50 and damage 2.
                blastHalf = (short)(blastReach / 2);
                if (rocketType == 2 || rocketType == 5 || rocketType == 8) {
                    blastReach += blastReach / 4;
                    damage++;
                }
                if (rocketType >= 7 && rocketType <= 9) {
                    // Types 7 to 9 are the held kind, and exploding clears the held marker so
                    // releaseHeldRocket no longer points at this slot.
                    GameState.heldRocket = 0;
                }
            }
            if (rocketType == 18) {
                blastReach = HG.spriteData[820];
                blastHalf = (short)(blastReach / 2);
                damage = 1;
            }
            if (rocketType == 20) {
                blastReach = HG.spriteData[820];
                blastHalf = (short)(blastReach / 2);
                // A type 20 pulse while the fuse still runs puts the rocket back in phase 1 so it
                // keeps moving. The final blast stops it.
                if (GameState.rockets[rocketIdx][5] > 0) {
                    GameState.rockets[rocketIdx][6] = 1;
                } else {
                    GameState.rockets[rocketIdx][7] = 0;
                    GameState.rockets[rocketIdx][8] /= 2;
                }
                damage = 1;
            }
            if (rocketType == 13) {
                blastReach = HG.spriteData[820];
                blastHalf = (short)(blastReach / 2);
                damage = 1;
            }
            if (rocketType == 19) {
                // Type 19 uses a fixed 30-unit scaled reach and its own sound.
                blastReach = (short)(30 * sizeMul / sizeDiv);
                blastHalf = (short)(blastReach / 2);
                damage = 1;
                HG.playSound(27);
            } else {
                HG.playSound(22);
            }

            // damage enemies in the blast
            int kills = hitEnemiesInArea(GameState.rockets[rocketIdx][0], GameState.rockets[rocketIdx][1], blastReach, blastHalf, rocketType, damage, true);

            // set off drops that are in the blast
            short maxDist = (short)(blastReach * blastReach);
            for (short slot = 0; slot < GameState.dropCount; slot++) {
                if (GameState.dropSlots[slot][2] == 2) {
                    // The drop's centre is its cell times tileWidth plus half a sprite width, and
                    // y is compared relative to groundY like enemies. Only resting drops (state 2)
                    // can be set off.
                    int distX = (short)(GameState.rockets[rocketIdx][0] + blastHalf - (GameState.dropSlots[slot][0] * GameState.tileWidth + HG.spriteData[316] / 2));
                    if (distX > GameState.worldWidth / 2) distX -= GameState.worldWidth;
                    if (distX < -GameState.worldWidth / 2) distX += GameState.worldWidth;
                    int distX2 = distX * distX;
                    // The first test only rejects drops more than twice the reach away sideways.
                    // The hit needs a squared distance below 2·reach², a radius about 1.41 times
                    // the reach.
                    if (distX2 < maxDist * 4) {
                        short distY = (short)(GameState.rockets[rocketIdx][1] - GameState.groundY + blastHalf - (GameState.groundHeight - HG.spriteData[317] / 2));
                        int distEnemy = distX2 + distY * distY;
                        if (distEnemy < maxDist * 2) {
                            if (GameState.tutorialStep == 19) {
                                GameState.tutorialProgress = 1;
                            }
                            // A resting drop (2) that is hit starts rising (3) for 100·speedFactor
                            // ticks, and its cell counter goes up.
                            GameState.dropSlots[slot][2] = 3;
                            GameState.dropSlots[slot][1] = (short)(100 * GameState.speedFactor);
                            GameState.dropsRemaining--;
                            // spawnDrop sets the cell's low value to 14, so this raises it to 15
                            // while the drop rises.
                            GameState.groundTiles[GameState.dropSlots[slot][0]]++;
                        }
                    }
                }
            }

            // award the combo tier reached by this blast
            if (kills > 0) {
                // Kills are binned by time: with comboInterval 10 and timeLeft 235 they go into
                // bucket 23 % 20 = 3.
                GameState.comboHistory[GameState.timeLeft / GameState.comboInterval % 20] += kills;
                // Tier ranges overlap at exactly 2 kills. Both phase 3 and tier 0 apply, and
                // showReaction keeps the higher.
                if (kills > 0 && kills <= GameState.comboTable[0][1]) {
                    showReaction((short)3);
                }
                if (kills >= GameState.comboTable[0][1] && kills < GameState.comboTable[1][1]) {
                    // A blast of 2 or 3 kills reaches tier 0. Each tier bumps its counter, adds
                    // its reward, raises a combo reaction, and shows its text for 20 ticks. Five
                    // kills take tier 1: 3 times comboScoreUnit, reaction 7 and text 18.
                    GameState.comboTable[0][0]++;
                    GameState.score += GameState.comboTable[0][2];
                    showReaction((short)6);
                    GameState.comboText = HG.getText(19);
                    GameState.comboTimer = 20;
                }
                if (kills >= GameState.comboTable[1][1] && kills < GameState.comboTable[2][1]) {
                    GameState.comboTable[1][0]++;
                    GameState.score += GameState.comboTable[1][2];
                    showReaction((short)7);
                    GameState.comboText = HG.getText(18);
                    GameState.comboTimer = 20;
                }
                if (kills >= GameState.comboTable[2][1] && kills < GameState.comboTable[3][1]) {
                    GameState.comboTable[2][0]++;
                    GameState.score += GameState.comboTable[2][2];
                    showReaction((short)8);
                    GameState.comboText = HG.getText(24);
                    GameState.comboTimer = 20;
                }
                if (kills >= GameState.comboTable[3][1]) {
                    GameState.comboTable[3][0]++;
                    GameState.score += GameState.comboTable[3][2];
                    showReaction((short)9);
                    GameState.comboText = HG.getText(17);
                    GameState.comboTimer = 20;
                    HG.playSound(24);
                }
            }

            // splash at the explosion
            addSplash((short)(GameState.rockets[rocketIdx][0] + (blastHalf - HG.spriteData[832] / 2)));

            // spray effects: size grows with rocket strength
            if (rocketType == 1 || rocketType == 4 || rocketType == 7) {
                // Six droplets are launched, three each way. The offset is 2 * sizeMul * sizeDiv,
                // a product rather than a ratio, so it is 8 units at scale 2/2. Target size grows
                // with rocket strength: 2/3, 3/4, then 4/5.
                spawnEffect((short)(GameState.rockets[rocketIdx][0] - 2 * sizeMul * sizeDiv), (short)-250, (short)2);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] + 2 * sizeMul * sizeDiv), (short)-250, (short)2);
                spawnEffect(GameState.rockets[rocketIdx][0], (short)-250, (short)3);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] - 2 * sizeMul * sizeDiv), (short)250, (short)2);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] + 2 * sizeMul * sizeDiv), (short)250, (short)2);
                spawnEffect(GameState.rockets[rocketIdx][0], (short)250, (short)3);
            }
            if (rocketType == 2 || rocketType == 5 || rocketType == 8 || rocketType == 18) {
                spawnEffect((short)(GameState.rockets[rocketIdx][0] - 2 * sizeMul * sizeDiv), (short)-300, (short)3);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] + 2 * sizeMul * sizeDiv), (short)-300, (short)3);
                spawnEffect(GameState.rockets[rocketIdx][0], (short)-300, (short)4);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] - 2 * sizeMul * sizeDiv), (short)300, (short)3);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] + 2 * sizeMul * sizeDiv), (short)300, (short)3);
                spawnEffect(GameState.rockets[rocketIdx][0], (short)300, (short)4);
            }
            if (rocketType == 3 || rocketType == 6 || rocketType == 9) {
                spawnEffect((short)(GameState.rockets[rocketIdx][0] - 2 * sizeMul * sizeDiv), (short)-350, (short)4);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] + 2 * sizeMul * sizeDiv), (short)-350, (short)4);
                spawnEffect(GameState.rockets[rocketIdx][0], (short)-350, (short)5);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] - 2 * sizeMul * sizeDiv), (short)350, (short)4);
                spawnEffect((short)(GameState.rockets[rocketIdx][0] + 2 * sizeMul * sizeDiv), (short)350, (short)4);
                spawnEffect(GameState.rockets[rocketIdx][0], (short)350, (short)5);
            }
        }

        // free the slot a few ticks after the fuse ran out
        if (GameState.rockets[rocketIdx][5] == -4) {
            deactivateRocket(rocketIdx);
        }

        // standard rockets: fly, enter the water, sink and settle on the seabed
        if (rocketType >= 1 && rocketType <= 9) {
            // A standard rocket dropping below roadY switches to phase 1 once. Its vertical speed
            // becomes 5 * groundHeight with the inverse scale: groundHeight 100 gives 500
            // hundredths per tick, a plunge.
            if (GameState.rockets[rocketIdx][1] > GameState.roadY && GameState.rockets[rocketIdx][6] == 0) {
                GameState.rockets[rocketIdx][6] = 1;
                GameState.rockets[rocketIdx][8] = (short)(5 * GameState.groundHeight * sizeDiv / sizeMul);
                addSplash(GameState.rockets[rocketIdx][0]);
            }
            if (GameState.rockets[rocketIdx][6] == 0) {
                // gravity, drag and wind while in the air
                GameState.rockets[rocketIdx][8] += 60 / GameState.speedFactor;
                if (GameState.noDrag == 0) {
                    GameState.rockets[rocketIdx][7] = (short)((GameState.rockets[rocketIdx][7] * 98) / 100);
                }
                if (GameState.wind > 150) {
                    GameState.rockets[rocketIdx][7] += (GameState.wind - 150) / (5 * GameState.speedFactor);
                }
                if (GameState.wind < -150) {
                    GameState.rockets[rocketIdx][7] += (GameState.wind + 150) / (5 * GameState.speedFactor);
                }
            }
            if (GameState.rockets[rocketIdx][6] == 1) {
                // water drag
                if (GameState.noDrag == 0) {
                    // In water, vertical speed loses 3% per tick and sideways speed halves, so
                    // rockets sink almost straight.
                    GameState.rockets[rocketIdx][8] = (short)((GameState.rockets[rocketIdx][8] * 97) / 100);
                }
                if (GameState.noDrag == 0) {
                    GameState.rockets[rocketIdx][7] /= 2;
                }
            }
            // The seabed line is footerY plus half a tile, less the rocket sprite height. A rocket
            // that reaches it stops there and waits for its fuse.
            if (GameState.rockets[rocketIdx][1] > GameState.footerY + GameState.tileHeight / 2 - HG.spriteData[485]) {
                // rest on the seabed
                GameState.rockets[rocketIdx][1] = (short)(GameState.footerY + GameState.tileHeight / 2 - HG.spriteData[485]);
                GameState.rockets[rocketIdx][7] = 0;
                GameState.rockets[rocketIdx][8] = 0;
            }
        }

        // special weapons
        if (rocketType >= 13) {
            int climbExtra = 0;
            if (rocketType == 13) {
                // Type 13 switches to water mode 16 scaled units above the road line.
                climbExtra = 16 * sizeMul / sizeDiv;
            }
            if (GameState.rockets[rocketIdx][1] > GameState.roadY - climbExtra && GameState.rockets[rocketIdx][6] == 0) {
                GameState.rockets[rocketIdx][6] = 1;
                // Special weapons enter water at 4 * groundHeight, slower than the standard
                // rockets' 5.
                GameState.rockets[rocketIdx][8] = (short)(4 * GameState.groundHeight * sizeDiv / sizeMul);
                addSplash(GameState.rockets[rocketIdx][0]);
                if (rocketType == 20) {
                    HG.playSound(27);
                }
            }
            if (GameState.rockets[rocketIdx][6] == 0) {
                GameState.rockets[rocketIdx][8] += 60 / GameState.speedFactor;
                if (GameState.noDrag == 0) {
                    GameState.rockets[rocketIdx][7] = (short)((GameState.rockets[rocketIdx][7] * 98) / 100);
                }
            }
            if (GameState.rockets[rocketIdx][6] == 1) {
                if (GameState.noDrag == 0) {
                    // Water slows every special by 3% per tick. Types 13 and 18 lose another 1%,
                    // 0.97 × 0.99 ≈ 0.96.
                    GameState.rockets[rocketIdx][8] = (short)((GameState.rockets[rocketIdx][8] * 97) / 100);
                    if (rocketType == 13) {
                        GameState.rockets[rocketIdx][8] = (short)((GameState.rockets[rocketIdx][8] * 99) / 100);
                    }
                    if (rocketType == 18) {
                        GameState.rockets[rocketIdx][8] = (short)((GameState.rockets[rocketIdx][8] * 99) / 100);
                    }
                }
                if (rocketType == 18 || rocketType == 19) {
                    if (GameState.noDrag == 0) {
                        GameState.rockets[rocketIdx][7] = (short)((GameState.rockets[rocketIdx][7] * 97) / 100);
                    }
                    if (rocketType == 19 && (GameState.rockets[rocketIdx][5] % (2 * GameState.speedFactor)) == 0) {
                        // Type 19 damages a small area every 2·speedFactor ticks in water, without
                        // knock-back.
                        hitEnemiesInArea(GameState.rockets[rocketIdx][0], GameState.rockets[rocketIdx][1], 20 * sizeMul / sizeDiv, 0 * sizeMul / sizeDiv, rocketType, 1, false);
                    }
                } else if (rocketType == 20) {
                    // accelerate sideways up to a limit
                    if (GameState.noDrag == 0) {
                        if (GameState.rockets[rocketIdx][7] >= 0) {
                            // The sideways speed first moves one unit further from 0 so a zero
                            // speed can grow, then gains 12% per tick. 100 becomes 101 × 1.12 =
                            // 113, up to ±800.
                            GameState.rockets[rocketIdx][7]++;
                        } else {
                            GameState.rockets[rocketIdx][7]--;
                        }
                        GameState.rockets[rocketIdx][7] = (short)(GameState.rockets[rocketIdx][7] * 112 / 100);
                        if (GameState.rockets[rocketIdx][7] > 800) {
                            GameState.rockets[rocketIdx][7] = 800;
                        }
                        if (GameState.rockets[rocketIdx][7] < -800) {
                            GameState.rockets[rocketIdx][7] = -800;
                        }
                    }
                } else {
                    if (GameState.noDrag == 0) {
                        // Other specials in water keep only 70% of their sideways speed each tick.
                        GameState.rockets[rocketIdx][7] = (short)((GameState.rockets[rocketIdx][7] * 7) / 10);
                    }
                }
            }
            if (GameState.rockets[rocketIdx][6] == 2) {
                // type 18 splits into fragments at two points of its fuse
                if (rocketType == 18 && (GameState.rockets[rocketIdx][5] == 38 * GameState.speedFactor || GameState.rockets[rocketIdx][5] == 18 * GameState.speedFactor)) {
                    GameState.rockets[rocketIdx][6] = 1;
                    GameState.rockets[rocketIdx][7] = (short)(HG.random(400) - 200);
                    GameState.rockets[rocketIdx][8] = 100;
                    if (GameState.rockets[rocketIdx][5] == 38 * GameState.speedFactor) {
                        spawnProjectile(rocketType, (byte)-99, (short)(GameState.rockets[rocketIdx][0] + 5), GameState.rockets[rocketIdx][1]);
                        spawnProjectile(rocketType, (byte)-99, (short)(GameState.rockets[rocketIdx][0] - 5), GameState.rockets[rocketIdx][1]);
                    }
                    if (GameState.rockets[rocketIdx][5] == 18 * GameState.speedFactor) {
                        GameState.rockets[rocketIdx][8] = (short)(GameState.rockets[rocketIdx][8] * -1);
                        spawnProjectile(rocketType, (byte)-98, (short)(GameState.rockets[rocketIdx][0] + 5), GameState.rockets[rocketIdx][1]);
                        spawnProjectile(rocketType, (byte)-98, (short)(GameState.rockets[rocketIdx][0] - 5), GameState.rockets[rocketIdx][1]);
                    }
                }

                // resume moving after an explosion pulse
                if (rocketType == 15 && GameState.rockets[rocketIdx][5] < 70 * GameState.speedFactor && GameState.rockets[rocketIdx][5] % (10 * GameState.speedFactor) == 9 * GameState.speedFactor) {
                    GameState.rockets[rocketIdx][6] = 1;
                }
                if (rocketType == 19 && GameState.rockets[rocketIdx][5] % (15 * GameState.speedFactor) == 13 * GameState.speedFactor) {
                    // Type 19 pulses every 15 fuse ticks below 100 (90, 75, ...) and resumes two
                    // ticks later, on a remainder of 13. Each resume reverses its vertical
                    // direction.
                    GameState.rockets[rocketIdx][6] = 1;
                    GameState.rockets[rocketIdx][8] = (short)(GameState.rockets[rocketIdx][8] * -1);

                    // reverse sideways with a speed that grows as the fuse runs down
                    if (GameState.rockets[rocketIdx][7] < 0) {
                        // Type 19 turns around at each pulse with a sideways speed that grows as
                        // the fuse runs down. Example: fuse 60 at speedFactor 1 gives 2000-960 =
                        // 1040.
                        GameState.rockets[rocketIdx][7] = (short)(2000 - GameState.rockets[rocketIdx][5] * 16 / GameState.speedFactor);
                    } else {
                        GameState.rockets[rocketIdx][7] = (short)-(2000 - GameState.rockets[rocketIdx][5] * 16 / GameState.speedFactor);
                    }
                }
            }
            // Special sprites are 42 + type - 13, so the seabed line uses each type's own sprite
            // height.
            if (GameState.rockets[rocketIdx][1] > GameState.footerY + GameState.tileHeight / 2 - HG.spriteData[(42 + rocketType - 13) * 12 + 5]) {
                // rest on the seabed; type 14 keeps rolling
                GameState.rockets[rocketIdx][1] = (short)(GameState.footerY + GameState.tileHeight / 2 - HG.spriteData[(42 + rocketType - 13) * 12 + 5]);
                if (rocketType != 14) {
                    GameState.rockets[rocketIdx][7] = 0;
                } else {
                    if (GameState.rockets[rocketIdx][7] > 0) {
                        GameState.rockets[rocketIdx][7] = 250;
                    }
                    if (GameState.rockets[rocketIdx][7] < 0) {
                        GameState.rockets[rocketIdx][7] = -250;
                    }
                    // Type 14 rolls on at ±250. Putting y one below the line keeps this clamp
                    // matching on later ticks, so the roll speed is set again each tick.
                    GameState.rockets[rocketIdx][1] = (short)(GameState.rockets[rocketIdx][1] + 1);
                }
                GameState.rockets[rocketIdx][8] = 0;
            }
        }
    }

    // Mark one rocket slot free
    public static final void deactivateRocket(byte rocketIdx) {
        GameState.rockets[rocketIdx][4] = 0;
    }

    // Detonate the held rocket on the next tick and start the release cooldown
    public static final void releaseHeldRocket() {
        if (GameState.heldRocket != 0) {
            // heldRocket stores the slot plus one, so 0 means none. Fuse 1 becomes 0 on the next
            // updateRocket, which fires the explosion.
            GameState.rockets[GameState.heldRocket - 1][5] = 1;
            GameState.heldRocket = 0;
            GameState.reloadTimer = (short)(5 * GameState.speedFactor);
        }
    }

    // Grant ammo after a wave, plus hero-specific ammo on certain waves
    public static final void addWaveAmmo(short wave) {
        short weapon = 0;
        short amount = 0;
        // Refills stop at one below ammoLimit.
        int ammoCap = GameState.ammoLimit - 1;

        // a few refills of weapon 3 or 6, fewer on later waves
        short count = (short)(4 - wave / 5);
        if (count < 2) {
            count = 2;
        }
        for (short passIdx = 0; passIdx < count; passIdx++) {
            weapon = (short)(HG.random(2) * 3 + 3);
            // The share drops from 10% by one point every five waves, down to 6%.
            short refillShare = (short)(10 - wave / 5);
            if (refillShare < 6) {
                refillShare = 6;
            }
            // The amount is 6%..10% of (50 + half the cap). Example: cap 41 and wave 0 give
            // 10·70/100 = 7.
            amount = (short)(refillShare * (50 + ammoCap / 2) / 100);
            GameState.ammo[weapon] += amount;
            if (GameState.ammo[weapon] > ammoCap) {
                GameState.ammo[weapon] = (short)ammoCap;
            }
        }

        // hero-specific weapon on selected waves
        if (wave == 1 || wave == 4 || wave == 9 || wave == 14 || wave == 19 || wave == 24 || wave == 29 || wave == 39 || wave == 49) {
            amount = 0;
            if (GameState.hero == 0) {
                weapon = 3;
                amount = 20;
            }
            if (GameState.hero == 2) {
                weapon = 17;
                amount = 3;
            }
            if (GameState.hero == 3) {
                weapon = 19;
                amount = 3;
            }
            if (GameState.hero == 4) {
                weapon = 20;
                amount = 3;
            }
            if (GameState.hero == 6) {
                weapon = 16;
                amount = 3;
            }
            if (GameState.hero == 7) {
                weapon = 18;
                amount = 3;
            }
            // Hero 8 adds nothing, and other heroes fall back to the last refill weapon with
            // amount 0. Only the listed heroes gain a special weapon.
            if (GameState.hero == 8) {
                weapon = 1;
                amount = 0;
            }
            GameState.ammo[weapon] += amount;
            if (GameState.ammo[weapon] > ammoCap) {
                GameState.ammo[weapon] = (short)ammoCap;
            }
        }
    }

    // Deal area damage to enemies within explosion radius and push others away; returns kill count
    public static final int hitEnemiesInArea(int areaX, int areaY, int reach, int halfSize, int rocketType, int damage, boolean knockBack) {
        int killCount = 0;
        // Callers pass the blast reach and its half as halfSize, so the distance is measured from
        // the blast centre.
        int maxDistance = reach * reach;

        for (int enemyIdx = 0; enemyIdx < GameState.enemySlots; enemyIdx++) {
            if (GameState.enemies[enemyIdx][4] != 0 && GameState.enemies[enemyIdx][8] != 7) {
                // distance squared from explosion center
                int distX;
                // The for loops subtract or add whole world widths until the gap is within half a
                // world, so any multiple of the width is folded in. The gap runs from the blast's
                // centre to the centre of the enemy sprite.
                for (distX = (short)(areaX + halfSize - (GameState.enemies[enemyIdx][0] + HG.spriteData[(133 + (GameState.enemies[enemyIdx][4] - 1)) * 12 + 4] / 2)); distX > GameState.worldWidth / 2; distX -= GameState.worldWidth) {
                }
                for (; distX < -GameState.worldWidth / 2; distX += GameState.worldWidth) {
                }
                int distX2 = distX * distX;
                // This first test only rejects enemies more than 2·reach away sideways. The real
                // hit test below needs a squared distance below reach².
                if (distX2 < maxDistance * 4) {
                    short distY = (short)(areaY - GameState.groundY + halfSize - (GameState.enemies[enemyIdx][1] + HG.spriteData[(133 + (GameState.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2));
                    int distEnemy = distX2 + distY * distY;

                    // damage enemies allowed by the target filter
                    if (GameState.enemies[enemyIdx][8] != 1 && distEnemy < maxDistance
                        && ((GameState.hitFilter & 0xf) != 15 && (GameState.hitFilter & 0xf) != GameState.enemies[enemyIdx][4] || (rocketType - 13) * 16 == (GameState.hitFilter & 0xf0))) {
                        // Health counts down by the damage. Enemies start at 0 health unless
                        // they are mission targets, so any hit kills them.
                        GameState.enemies[enemyIdx][11] -= damage;
                        if (GameState.enemies[enemyIdx][11] <= 0) {
                            GameState.enemies[enemyIdx][11] = 0;
                            setEnemyRising(enemyIdx);
                            killCount++;
                        }
                    }

                    // knock nearby enemies away from the blast
                    if (knockBack && GameState.enemies[enemyIdx][8] != 1 && distEnemy < maxDistance * 3 && GameState.enemies[enemyIdx][8] != 7) {
                        int pushDir = (short)(areaX - GameState.enemies[enemyIdx][0]);
                        if (pushDir > GameState.worldWidth / 2) pushDir -= GameState.worldWidth;
                        if (pushDir < -GameState.worldWidth / 2) pushDir += GameState.worldWidth;
                        // The enemy's horizontal speed is made to point away from the blast. Then
                        // both speeds double, and the state becomes 6 (decaying) for
                        // 20·speedFactor.
                        if (pushDir > 0 && GameState.enemies[enemyIdx][5] > 0 || pushDir < 0 && GameState.enemies[enemyIdx][5] < 0) {
                            GameState.enemies[enemyIdx][5] = (short)(GameState.enemies[enemyIdx][5] * -1);
                        }
                        GameState.enemies[enemyIdx][5] = (short)(GameState.enemies[enemyIdx][5] * 2);
                        GameState.enemies[enemyIdx][6] = (short)(GameState.enemies[enemyIdx][6] * 2);
                        GameState.enemies[enemyIdx][8] = 6;
                        GameState.enemies[enemyIdx][9] = (short)(20 * GameState.speedFactor);
                    }
                }
            }
        }

        // a standard rocket that hit nothing breaks achievement 9
        if (GameState.achievements[9][0] == 0 && killCount == 0 && rocketType >= 1 && rocketType <= 9) {
            GameState.achievements[9][1] = 99999;
        }
        return killCount;
    }

    // Allocate cell and drop tables
    public static final void allocDrops() {
        // Each cell byte keeps a base variant in bits 4 to 5 (16, 32 or 48) and content in the low
        // four bits. 0 is plain, 1 to 3 are mines, 6 to 11 bonus, 12 and 13 bombs, 14 a drop and
        // 15 a hit drop. Drop rows hold cell, timer, state and content.
        GameState.groundTiles = new byte[GameState.worldLength];
        GameState.dropSlots = new short[20][4];
        GameState.dropsRemaining = GameState.dropBudget;
    }

    // Generate cells with varied bases, mines, bonus and bomb cells, then place drops
    public static final void scatterDrops() {
        int posIdx = 0;

        for (short cellSlot = 0; cellSlot < GameState.worldLength; cellSlot++) {
            // Bases are 16, 32 or 48.
            GameState.groundTiles[cellSlot] = (byte)((HG.random(3) + 1) * 16);
            // avoid neighbouring cells with the same base
            if (cellSlot > 0 && cellSlot < GameState.worldLength - 1) {
                // A repeat is moved to the next base with % 48 + 16: 16 becomes 32, 32 becomes 48
                // and 48 becomes 16. Then no two neighbours match.
                if ((GameState.groundTiles[cellSlot] & 48) == (GameState.groundTiles[cellSlot - 1] & 48)) {
                    GameState.groundTiles[cellSlot] = (byte)(GameState.groundTiles[cellSlot] % 48 + 16);
                }
            }
            if (cellSlot == GameState.worldLength - 1) {
                // The last cell also borders cell 0 around the ring, so it is shifted away from
                // the first cell's base. If that makes it equal the previous cell, it is shifted
                // again.
                if ((GameState.groundTiles[cellSlot] & 48) == (GameState.groundTiles[0] & 48)) {
                    GameState.groundTiles[cellSlot] = (byte)(GameState.groundTiles[cellSlot] % 48 + 16);
                    if ((GameState.groundTiles[cellSlot] & 48) == (GameState.groundTiles[cellSlot - 1] & 48)) {
                        GameState.groundTiles[cellSlot] = (byte)(GameState.groundTiles[cellSlot] % 48 + 16);
                    }
                }
            }
            // chance of 1-3 mines
            short mineRoll = (short)HG.random(100);
            if (mineRoll < GameState.seabedPropChance) {
                // Mines keep the base bits and add 1 to 3 to the low nibble.
                GameState.groundTiles[cellSlot] = (byte)(GameState.groundTiles[cellSlot] + HG.random(3) + 1);
            }
        }

        // bonus cells 6-11, cycling through the kinds
        GameState.bonusCellCount = (short)HG.randomRange(GameState.bonusCellsMin, GameState.bonusCellsMax);
        short bonusKind = (short)HG.random(6);
        for (short idx = 0; idx < GameState.bonusCellCount; idx++) {
            // Low values above 5 are already special, so the probe moves right past them, wrapping
            // through the modulo. Masking with 48 removes any mines before the bonus value is
            // added.
            posIdx = HG.random(GameState.worldLength);
            // linear probe to the next plain cell
            while ((GameState.groundTiles[posIdx % GameState.worldLength] & 15) > 5) {
                posIdx++;
            }
            GameState.groundTiles[posIdx % GameState.worldLength] = (byte)(GameState.groundTiles[posIdx % GameState.worldLength] & 48);
            GameState.groundTiles[posIdx % GameState.worldLength] = (byte)(GameState.groundTiles[posIdx % GameState.worldLength] + 6 + bonusKind);
            // Bonus kinds cycle from a random start: starting at 4 gives values 10, 11, 6, 7, and
            // so on.
            bonusKind = (short)((bonusKind + 1) % 6);
        }

        // bomb cells 12-13, alternating
        GameState.bombCellCount = (short)HG.randomRange(GameState.bombCellsMin, GameState.bombCellsMax);
        short bombKind = (short)HG.random(2);
        for (short i = 0; i < GameState.bombCellCount; i++) {
            posIdx = HG.random(GameState.worldLength);
            while ((GameState.groundTiles[posIdx % GameState.worldLength] & 15) > 5) {
                posIdx++;
            }
            GameState.groundTiles[posIdx % GameState.worldLength] = (byte)(GameState.groundTiles[posIdx % GameState.worldLength] & 48);
            // Bomb cells alternate between 12 and 13 from a random start.
            GameState.groundTiles[posIdx % GameState.worldLength] = (byte)(GameState.groundTiles[posIdx % GameState.worldLength] + (byte)(12 + bombKind));
            bombKind = (short)((bombKind + 1) % 2);
        }

        // drops
        GameState.dropCount = (short)HG.randomRange(GameState.dropsMin, GameState.dropsMax);
        if (GameState.dropCount > 19) {
            // 19 is the cap, so row 19 of the 20 drop rows is never written here. Its zero state
            // stops spawnDrop's scan at the latest.
            GameState.dropCount = 19;
        }
        for (short dropSlot = 0; dropSlot < GameState.dropCount; dropSlot++) {
            GameState.dropSlots[dropSlot][2] = 0;
            // Clearing the state first lets spawnDrop's first-zero scan land on this slot, since
            // every earlier slot is already in state 1.
            spawnDrop();
            GameState.dropsRemaining--;
        }
    }

    // Place one drop on a random plain cell and pick its content
    public static final void spawnDrop() {
        short dropSlot = 0;
        while (GameState.dropSlots[dropSlot][2] != 0) {
            dropSlot++;
        }
        // A slot at or past dropCount is left unused.
        if (dropSlot < GameState.dropCount) {
            int posIdx = HG.random(GameState.worldLength);
            while ((GameState.groundTiles[posIdx % GameState.worldLength] & 15) > 5) {
                posIdx++;
            }
            short cell = (short)(posIdx % GameState.worldLength);
            GameState.groundTiles[cell] = (byte)(GameState.groundTiles[cell] & 48);
            // The cell keeps its base and gets content 14, which the probe treats as taken and
            // drawing uses to place the drop.
            GameState.groundTiles[cell] = (byte)(GameState.groundTiles[cell] + 14);

            GameState.dropSlots[dropSlot][0] = cell;
            GameState.dropSlots[dropSlot][2] = 1;
            GameState.dropSlots[dropSlot][1] = (short)(10 * GameState.speedFactor);
            // Score values are multiples of 5: min and max are divided by 5, rolled, and
            // multiplied back, so 50 to 100 becomes a roll from 10 to 21, times 5.
            short scoreValue = (short)(HG.randomRange(GameState.dropScoreMin / 5, GameState.dropScoreMax / 5 + 1) * 5);

            short dropRoll = (short)HG.random(100);
            // Below weaponAmmoChance the drop offers standard ammo. The next weaponsChance range
            // of the roll offers special ammo, and the rest is a score value.
            if (dropRoll < GameState.weaponAmmoChance) {
                // standard weapon ammo, if one is flagged for this level
                short weaponIdx = (short)HG.random(9);
                // From a random start the search steps through flags 0 to 8 cyclically for the
                // 0x40 bit, for at most 50 steps. A start of 7 with only index 2 flagged stops at
                // 11, 11 % 9 = 2, which gives weapon 3 and content 1003.
                while ((GameState.weaponFlags[weaponIdx % 9] & 64) != 64 && weaponIdx < 50) {
                    weaponIdx++;
                }
                weaponIdx = (short)(weaponIdx % 9 + 1);
                if ((GameState.weaponFlags[weaponIdx - 1] & 64) == 64) {
                    GameState.dropSlots[dropSlot][3] = (short)(weaponIdx + 1000);
                } else {
                    GameState.dropSlots[dropSlot][3] = scoreValue;
                }
            } else if (dropRoll >= GameState.weaponAmmoChance && dropRoll < GameState.weaponAmmoChance + GameState.specialAmmoChance) {
                // special weapon ammo, if one is flagged for this level
                short specialIdx = (short)HG.random(8);
                // The same search runs over flags 12 to 19, weapons 13 to 20. Content 1000 +
                // weapon marks an ammo drop, and a level with no flagged special gives a score
                // drop instead.
                while ((GameState.weaponFlags[specialIdx % 8 + 13 - 1] & 64) != 64 && specialIdx < 50) {
                    specialIdx++;
                }
                specialIdx = (short)(specialIdx % 8 + 13);
                if ((GameState.weaponFlags[specialIdx - 1] & 64) == 64) {
                    GameState.dropSlots[dropSlot][3] = (short)(specialIdx + 1000);
                } else {
                    GameState.dropSlots[dropSlot][3] = scoreValue;
                }
            } else {
                // score drop
                GameState.dropSlots[dropSlot][3] = scoreValue;
            }
        }
    }

    // Tick drops: state timers, collection by the player, and replacement
    public static final void updateDrops() {
        for (short dropSlot = 0; dropSlot < GameState.dropCount; dropSlot++) {
            // State 6 is a finished drop that stays empty for the rest of the wave, so its timer
            // stops.
            if (GameState.dropSlots[dropSlot][2] != 6) {
                GameState.dropSlots[dropSlot][1]--;
            }

            // during the tutorial timers do not run out
            if (GameState.dropSlots[dropSlot][1] < 2 * GameState.speedFactor && GameState.dropSlots[dropSlot][2] != 1 && GameState.tutorialStep != 0) {
                GameState.dropSlots[dropSlot][1] += 10;
            }

            // rising drop: collected when it reaches the top near the player
            if (GameState.dropSlots[dropSlot][2] == 3) {
                // Rise is the time since the hit (the timer started at 100·speedFactor), in scaled
                // units per tick. With speedFactor 1 and groundHeight 60 the drop surfaces after
                // 61 ticks.
                short rise = (short)((100 * GameState.speedFactor - GameState.dropSlots[dropSlot][1]) * sizeMul / (sizeDiv * GameState.speedFactor));
                short playerCenterX = (short)(GameState.heroX + GameState.muzzleX * sizeMul / sizeDiv);
                short dx = (short)(GameState.dropSlots[dropSlot][0] * GameState.tileWidth - playerCenterX);
                if (dx > GameState.worldWidth / 2) {
                    dx -= GameState.worldWidth;
                }
                if (dx < -GameState.worldWidth / 2) {
                    dx += GameState.worldWidth;
                }
                // It is collected when it has surfaced within ±12 scaled units of the player's
                // muzzle point, measured from the cell's left edge and wrapped.
                if (rise > GameState.groundHeight && dx < 12 * sizeMul / sizeDiv && dx > -(12 * sizeMul / sizeDiv)) {
                    HG.playSound(23);
                    GameState.dropSlots[dropSlot][2] = 5;
                    GameState.dropSlots[dropSlot][1] = 0;
                    if (GameState.tutorialStep == 20) {
                        GameState.tutorialProgress = 1;
                    }

                    // Content below 1000 is score. 1001 to 1003 give 10 rounds, 1004 to 1006 give
                    // 8, 1007 to 1009 give 5, and specials from 1013 give 1. Weapons 10 to 12 get
                    // nothing.
                    if (GameState.dropSlots[dropSlot][3] < 1000) {
                        // score drop
                        GameState.score += GameState.dropSlots[dropSlot][3];
                        GameState.collectedValue += GameState.dropSlots[dropSlot][3];
                    } else if (GameState.dropSlots[dropSlot][3] < 2000) {
                        // ammo drop
                        if (GameState.dropSlots[dropSlot][3] - 1000 >= 1 && GameState.dropSlots[dropSlot][3] - 1000 <= 3) {
                            GameState.ammo[GameState.dropSlots[dropSlot][3] - 1000] += 10;
                        }
                        if (GameState.dropSlots[dropSlot][3] - 1000 >= 4 && GameState.dropSlots[dropSlot][3] - 1000 <= 6) {
                            GameState.ammo[GameState.dropSlots[dropSlot][3] - 1000] += 8;
                        }
                        if (GameState.dropSlots[dropSlot][3] - 1000 >= 7 && GameState.dropSlots[dropSlot][3] - 1000 <= 9) {
                            GameState.ammo[GameState.dropSlots[dropSlot][3] - 1000] += 5;
                        }
                        if (GameState.dropSlots[dropSlot][3] - 1000 >= 13) {
                            GameState.ammo[GameState.dropSlots[dropSlot][3] - 1000]++;
                        }

                        // cancel a running type 2 warning
                        if (GameState.roundEndCountdown < 120 * GameState.speedFactor && GameState.roundEndCountdown > 0 && GameState.timeLeft > 50 * GameState.speedFactor && GameState.roundEndReason == 2) {
                            GameState.roundEndCountdown = 0;
                            GameState.roundEndReason = 0;
                        }
                    }
                }
            }

            // timer ran out: advance the drop's state
            if (GameState.dropSlots[dropSlot][1] <= 0) {
                // The drop state cycle is 1 (appearing) → 2 (resting for its lifetime) → 4
                // (expired), or 3 (rising) → 5 (collected). States 4 and 5 wait 16·speedFactor
                // ticks, then restart on a new cell.
                if (GameState.dropSlots[dropSlot][2] == 1) {
                    GameState.dropSlots[dropSlot][2] = 2;
                    // Resting lasts dropLifetime minus 10 up to plus 9 ticks, times speedFactor.
                    GameState.dropSlots[dropSlot][1] = (short)((GameState.dropLifetime - 10 + HG.random(20)) * GameState.speedFactor);
                } else if (GameState.dropSlots[dropSlot][2] != 2 && GameState.dropSlots[dropSlot][2] != 3) {
                    if (GameState.dropSlots[dropSlot][2] == 4 || GameState.dropSlots[dropSlot][2] == 5) {
                        // Clearing the content leaves only the base bits, so the cell can hold a
                        // new drop or bonus.
                        GameState.groundTiles[GameState.dropSlots[dropSlot][0]] = (byte)(GameState.groundTiles[GameState.dropSlots[dropSlot][0]] & 48);
                        // Once the wave's drop budget is used up, a collected drop (5) ends in
                        // state 6. An expired drop (4) was never hit and always respawns.
                        if (GameState.dropsRemaining <= 0 && GameState.dropSlots[dropSlot][2] != 4) {
                            GameState.dropSlots[dropSlot][2] = 6;
                        } else {
                            // restart the drop on a new cell
                            GameState.dropSlots[dropSlot][2] = 0;
                            spawnDrop();
                        }
                    }
                } else {
                    if (GameState.dropSlots[dropSlot][2] == 2) {
                        GameState.dropSlots[dropSlot][2] = 4;
                    }
                    if (GameState.dropSlots[dropSlot][2] == 3) {
                        GameState.dropSlots[dropSlot][2] = 5;
                    }
                    // Both ends wait 16·speedFactor ticks in states 4 and 5 so the expiry or
                    // collection can play out.
                    GameState.dropSlots[dropSlot][1] = (short)(16 * GameState.speedFactor);
                }
            }
        }
    }

    // Allocate weapon flag table
    public static final void allocWeaponFlags() {
        // 21 entries, though loadWeaponFlags fills indexes 0 to 19 and spawnDrop reads up to 19.
        GameState.weaponFlags = new byte[21];
    }

    // Reset the tutorial: no step progress and no hinted action done yet; the menu's tutorial
    // round starts at its first step
    public static final void resetTutorial() {
        // In practice mode the tutorial starts at step 5, the first driving hint.
        GameState.tutorialProgress = 0;
        // Indices 1, 3, 4 and 6 are set by the input code once the hinted action is performed.
        GameState.hintsDone = new boolean[7];
        if (GameState.practiceMode) {
            startTutorialStep((short)5);
        }
    }

    // Start a tutorial step: its hint flag, and the locks, freezes and hides that leave only its
    // own action open. Steps 5 to 9 drive left, drive right, take cover left and right, and fire;
    // 10 to 12 catch fish, 19 shoots a resting drop and 20 collects it. Hint text is 20 + step.
    public static final void startTutorialStep(short step) {
        GameState.tutorialStep = step;
        GameState.tutorialProgress = 0;
        // Only steps 5 to 8 show an arrow hint.
        GameState.hintLeft = step == 5;
        GameState.hintRight = step == 6;
        GameState.hintCoverLeft = step == 7;
        GameState.hintCoverRight = step == 8;
        // Step 9 allows firing only. Steps 7 and 8 lock moving but open cover. Steps 10 to 12
        // unfreeze enemies for catching. Step 19 unfreezes drops and allows firing, and step 20
        // locks fire so the player must drive to the rising drop.
        GameState.lockMove = step >= 7 && step <= 9;
        GameState.lockCover = step != 7 && step != 8;
        GameState.lockFire = step < 9 || step == 20;
        GameState.lockSwitch = true;
        GameState.freezeEnemies = step < 10 || step > 12;
        GameState.freezeShips = true;
        GameState.freezePickups = step < 19;
        GameState.hideCatchBar = step < 10;
        GameState.hideHero = false;
        // Fired rounds come back, so the tutorial never runs out of ammo.
        GameState.freeAmmo = 1;
    }

    // Run the tutorial: pass the step once its action is done; after step 20 the round ends with
    // the long break of warning type 4, too short to show a countdown
    public static final void updateTutorial() {
        boolean done;
        switch (GameState.tutorialStep) {
            // Steps 5 to 8 wait on the hint flag written by the input code: 4, 6, 1 and 3 in
            // order.
            case 5:
                done = GameState.hintsDone[4];
                break;
            case 6:
                done = GameState.hintsDone[6];
                break;
            case 7:
                done = GameState.hintsDone[1];
                break;
            case 8:
                done = GameState.hintsDone[3];
                break;
            case 9:
                // A fired weapon starts its reload.
                done = GameState.reloadTimer > 0;
                break;
            default:
                // Catches, the drop hit and its collection count in tutorialProgress.
                done = GameState.tutorialProgress > 0;
                break;
        }
        if (done) {
            // Step 20 ends the tutorial with round-end reason 4 and a 10·speedFactor countdown.
            // Step 12 jumps to 19, skipping 13 to 18. Any other step moves to the next, and
            // startTutorialStep clears tutorialProgress so each catch step needs a new catch.
            if (GameState.tutorialStep == 20) {
                GameState.tutorialStep = 0;
                GameState.roundEndReason = 4;
                GameState.roundEndCountdown = (short)(10 * GameState.speedFactor);
            } else if (GameState.tutorialStep == 12) {
                startTutorialStep((short)19);
            } else {
                startTutorialStep((short)(GameState.tutorialStep + 1));
            }
        }
    }

    // Build the caption box with text for the given index
    public static final void showCaption(int slotIndex) {
        GameState.hintBox = null;
        // A new layout is built each call, replacing the old one. Its text scrolls sideways by 2
        // scaled units per step.
        GameState.hintBox = HudRenderer.createTextLayout(GameState.hintBoxWidth, GameState.hintBoxHeight, 5, 0, 0);
        HudRenderer.setScrollStep(GameState.hintBox, 2 * sizeMul / sizeDiv, 0);

        if (slotIndex < GameState.availableHeroes) {
            // Indexes below availableHeroes use texts starting at 3. Any other index shows text
            // 10 in red.
            GameState.captionText = " " + HG.getText(3 + slotIndex) + " ";
            HudRenderer.addTextItem(GameState.hintBox, GameState.captionText, GameState.labelColors);
            return;
        }
        GameState.captionText = " " + HG.getText(10) + " ";
        HudRenderer.addTextItem(GameState.hintBox, GameState.captionText, GameState.lockedColors);
    }

    // Allocate bonus table and set its first row
    public static final void initSlotTable() {
        // Only row 0 of the 6 × 6 table is filled here.
        GameState.weaponStats = new short[6][6];
        GameState.weaponStats[0][0] = 400;
        GameState.weaponStats[0][1] = 20;
        GameState.weaponStats[0][2] = 25;
        GameState.weaponStats[0][5] = 10;
        GameState.weaponStats[0][3] = 15;
        GameState.weaponStats[0][4] = 50;
    }

    // Set speed, handling, catch goal and ammo cap for the hero's type
    public static final void loadHeroStats(short hero) {
        short heroType = lookupHeroSlot(hero);
        // heroStatValues holds three values per hero type: speed, ammo cap and catch goal. Example:
        // 20 gives a top speed of 500, acceleration 33 and braking 500/(8+heroType).
        GameState.maxSpeed = (short)(GameState.heroStatValues[heroType * 3] * 5 + 400);
        GameState.acceleration = (short)(GameState.maxSpeed / 15);
        GameState.braking = (short)(GameState.maxSpeed / (8 + heroType));
        // Heavier types get more resistance: 20 for type 0, 30 for type 1. Friction is 4 minus
        // resistance / 25, giving 4, 3, ... and 0 from type 8 upward.
        GameState.windResistance = (short)(20 + heroType * 10);
        // The catch goal is the stat plus 50, and the third stat becomes ammoLimit directly.
        // addWaveAmmo caps refills one below it.
        GameState.catchGoal = (short)(GameState.heroStatValues[heroType * 3 + 2] + 50);
        GameState.ammoLimit = GameState.heroStatValues[heroType * 3 + 1];
        GameState.friction = (short)(4 - GameState.windResistance / 25);
        if (GameState.friction < 0) {
            GameState.friction = 0;
        }
    }

    // Map a hero index to its hero type
    public static final byte lookupHeroSlot(short hero) {
        // heroTypes maps a hero index to its type, which indexes heroStatValues, heroRaise,
        // weaponUnlocks and the high-score table.
        return GameState.heroTypes[hero];
    }

    // Value for the hero's type
    public static final short lookupHeroRaise(short hero) {
        return GameState.heroRaise[lookupHeroSlot(hero)];
    }

    // Show the hero's sprite, plus the next one for heroes 0, 4 and 8
    public static final void markHeroSprites(short hero) {
        if (hero <= 8) {
            // Hero h uses sprite 144 + h. Heroes 0, 4 and 8 also need sprite 145 + h.
            HG.spriteData[(144 + hero) * 12 + 11] = 1;
            if (hero == 0 || hero == 4 || hero == 8) {
                HG.spriteData[(144 + hero + 1) * 12 + 11] = 1;
            }
        }
    }

    // Write settings, progress and high scores to record 3
    public static final void saveProgress() {
        try {
            // The record layout is a short, three bytes, six ints, a byte, seven high-score ints
            // and a final byte: 59 bytes. loadProgress reads it in exactly this order, so any
            // change must go into both methods.
            HG.openWriter();
            HG.dataOut.writeShort(GameState.soundSetting);
            HG.dataOut.writeByte(GameState.weaponSwitchMode);
            HG.dataOut.writeByte((byte)GameState.unlockedWorlds);
            HG.dataOut.writeByte((byte)GameState.unlockedStages);
            HG.dataOut.writeInt(GameState.lastScore);
            HG.dataOut.writeInt(GameState.bonusScore);
            HG.dataOut.writeInt(GameState.heroHealth);
            HG.dataOut.writeInt(GameState.heroArmor);
            HG.dataOut.writeInt(GameState.heroEnergy);
            HG.dataOut.writeInt(GameState.topScore);
            HG.dataOut.writeByte(GameState.topScoreSlot);
            for (int highScoreIndex = 0; highScoreIndex < 7; highScoreIndex++) {
                HG.dataOut.writeInt(GameState.highScores[highScoreIndex]);
            }
            HG.dataOut.writeByte(GameState.speedSetting);
            HG.writeRecord(3);
            // The stream fields are cleared after writing so the streams can be freed.
            HG.byteOut = null;
            HG.dataOut = null;
            HG.byteIn = null;
            HG.dataIn = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Read settings, progress and high scores from record 3, or use defaults
    public static final void loadProgress() {
        try {
            if (HG.hasRecord(3)) {
                // The reads mirror saveProgress field by field. An exception partway leaves the
                // fields read so far changed and the rest untouched.
                HG.openReader(3);
                GameState.soundSetting = HG.dataIn.readShort();
                GameState.weaponSwitchMode = HG.dataIn.readByte();
                GameState.unlockedWorlds = HG.dataIn.readByte();
                GameState.unlockedStages = HG.dataIn.readByte();
                GameState.lastScore = HG.dataIn.readInt();
                GameState.bonusScore = HG.dataIn.readInt();
                GameState.heroHealth = HG.dataIn.readInt();
                GameState.heroArmor = HG.dataIn.readInt();
                GameState.heroEnergy = HG.dataIn.readInt();
                GameState.topScore = HG.dataIn.readInt();
                GameState.topScoreSlot = HG.dataIn.readByte();
                for (int highScoreIndex = 0; highScoreIndex < 7; highScoreIndex++) {
                    GameState.highScores[highScoreIndex] = HG.dataIn.readInt();
                }
                GameState.speedSetting = HG.dataIn.readByte();
                HG.byteOut = null;
                HG.dataOut = null;
                HG.byteIn = null;
                HG.dataIn = null;
            } else {
                // defaults
                GameState.weaponSwitchMode = 0;
                GameState.speedSetting = 1;
                GameState.soundSetting = 1;
                // A new career starts at world 1, stage 1 (mission 1).
                GameState.unlockedWorlds = 1;
                GameState.unlockedStages = 1;
                GameState.lastScore = 0;
                GameState.bonusScore = 0;
                GameState.heroHealth = 0;
                GameState.heroArmor = 0;
                GameState.heroEnergy = 0;
                GameState.topScore = 0;
                GameState.topScoreSlot = 0;
                // highScores must already have at least seven entries, since both branches index
                // it directly.
                for (int highScoreIndex = 0; highScoreIndex < 7; highScoreIndex++) {
                    GameState.highScores[highScoreIndex] = 0;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Build the caption and label boxes; the label text depends on the variant
    public static final void showLabel(int textIndex, int variant) {
        GameState.hintBox = null;
        GameState.hintBox = HudRenderer.createTextLayout(GameState.hintBoxWidth, GameState.hintBoxHeight, 5, 0, 20);
        HudRenderer.setScrollStep(GameState.hintBox, 2 * sizeMul / sizeDiv, 0);
        HudRenderer.setScrollStep(GameState.hintBox, 2 * sizeMul / sizeDiv, 0);
        // Title text 60 + textIndex goes in the upper box.
        String caption = " " + HG.getText(60 + textIndex) + " ";
        HudRenderer.addTextItem(GameState.hintBox, caption, GameState.titleColors);

        GameState.footerBox = null;
        GameState.footerBox = HudRenderer.createTextLayout(GameState.footerBoxWidth, GameState.footerBoxHeight, 5, 0, 20);
        HudRenderer.setScrollStep(GameState.footerBox, 2 * sizeMul / sizeDiv, 0);

        // Variants 1 and 2 take the chapter from unlockedStages. Every other variant resets it to
        // 0.
        GameState.chapter = 0;
        if (variant == 1 || variant == 2) {
            GameState.chapter = GameState.unlockedStages;
        }
        // Variant 0 shows text 56 in the locked colours and variant 7 text 55. Any other variant
        // repeats the title text in the footer.
        if (variant == 0) {
            String caption2 = " " + HG.getText(56) + " ";
            HudRenderer.addTextItem(GameState.footerBox, caption2, GameState.lockedColors);
            return;
        }
        if (variant == 7) {
            caption = " " + HG.getText(55) + " ";
        }
        HudRenderer.addTextItem(GameState.footerBox, caption, GameState.labelColors);
    }

    // Count entries in a sequence up to the -1 terminator
    public static final int countUnitOptions(int unit) {
        int count = 0;
        // Each row of unitOptions must end with -1 or the scan runs off the row.
        while (GameState.unitOptions[unit][count] != -1) {
            count++;
        }
        return count;
    }

    // Allocate the round's tables and ammo, then read the level record
    public static final void prepareRound(byte level) {
        // The order matters: enemy types are rebuilt (types 1 to 3 re-seeded) and weapons, flags
        // and the stats table are reset, and scores are rolled from the ranges in place, all
        // before loadLevel reads the level.
        allocEnemyTypes();
        resetWeapons();
        allocWeaponFlags();
        initSlotTable();
        rollEnemyTypeScores();
        GameState.loadLevel(level);
    }

    // Prepare a new game for the selected menu item
    public static final void checkLevelStart() {
        GameState.optionIndex = 0;
        GameState.mapScroll = 0;

        // Only units whose column 2 is 1 or 2 start a game from here.
        if (GameState.units[GameState.selectedUnit][2] == 2 || GameState.units[GameState.selectedUnit][2] == 1) {
            // Options 1 and 8 clear the scores, so option 1 starts from zero while option 2
            // continues with the kept scores.
            if (GameState.selectedOption == 1 || GameState.selectedOption == 8) {
                GameState.lastScore = 0;
                GameState.bonusScore = 0;
                GameState.freeSelect = false;
            }
            if (GameState.selectedOption == 2 || GameState.selectedOption == 1) {
                // Mission number from world and stage, five stages per world: world 2, stage 3
                // gives (2 - 1) × 5 + 3 = 8.
                GameState.mission = (byte)((GameState.unlockedWorlds - 1) * 5 + GameState.unlockedStages);
                GameState.freeSelect = false;
                // hero selection, then state 32 starts the stage
                GameState.setState(96);
            }
            if (GameState.arcadeMode) {
                GameState.freeSelect = false;
                // Arcade mode always loads level 1 and takes the selected unit as the world.
                prepareRound((byte)1);
                GameState.world = (short)GameState.selectedUnit;
                GameState.setState(96);
            }
        }
    }

    // Define text styles and create the animations of the three layer sprites
    public static final void initPalettes() {
        // Each colour set has seven entries in the same layout that HudRenderer.addTextItem
        // receives.
        GameState.statistics = new short[5][6];
        GameState.titleColors = new int[7];
        GameState.titleColors[0] = 3;
        GameState.titleColors[4] = 3;
        GameState.titleColors[3] = 2;
        GameState.titleColors[5] = 16777215;
        GameState.titleColors[6] = 0;
        GameState.labelColors = new int[7];
        GameState.labelColors[0] = 3;
        GameState.labelColors[4] = 3;
        GameState.labelColors[3] = 2;
        GameState.labelColors[5] = 0;
        GameState.labelColors[6] = 16777215;
        GameState.lockedColors = new int[7];
        GameState.lockedColors[0] = 3;
        GameState.lockedColors[4] = 3;
        GameState.lockedColors[3] = 2;
        GameState.lockedColors[5] = 10485760;
        GameState.lockedColors[6] = 16777215;
        GameState.tipColors = new int[7];
        GameState.tipColors[0] = 1;
        GameState.tipColors[4] = 0;
        GameState.tipColors[3] = 2;
        GameState.tipColors[5] = 0;
        GameState.tipColors[6] = 0;
        GameState.hintColors = new int[7];
        GameState.hintColors[0] = 1;
        GameState.hintColors[4] = 3;
        GameState.hintColors[3] = 2;
        GameState.hintColors[5] = 0;
        GameState.hintColors[6] = 16777215;
        GameState.tipItemInfo = new int[6];
        GameState.tipItemInfo[0] = 1;
        GameState.tipItemInfo[3] = 0;
        GameState.tipItemInfo[4] = 0;

        GameState.animations = new int[22][];
        // Three animations are built and tagged 13, 12 and 11 in that order.
        GameState.animations[0] = HG.createAnimation(0, 0, 62, 0);
        GameState.animations[1] = HG.createAnimation(0, 0, 61, 0);
        GameState.animations[2] = HG.createAnimation(0, 0, 60, 0);
        HG.setAnimationTag(GameState.animations[0], 13);
        HG.setAnimationTag(GameState.animations[1], 12);
        HG.setAnimationTag(GameState.animations[2], 11);
    }

    // Append a line to the message text and record its color
    public static final void appendMessage(String text, int flashColor) {
        // newline separator between existing entries
        if (GameState.hintVisible) {
            GameState.hintText = GameState.hintText + "\n";
        } else {
            GameState.hintText = "";
        }
        GameState.hintText = GameState.hintText + text;
        GameState.hintVisible = true;
        // Colours go into one of two buffers chosen by frameCounter parity, indexed by the line
        // count. The caller must reset hintCount before it exceeds the row length.
        GameState.hintIds[GameState.frameCounter % 2][GameState.hintCount] = flashColor;
        GameState.hintCount++;
    }

    // Read the player ship part sizes from the sprite table
    public static final void loadLayerSizes() {
        // Column 5 is read as height and 4 as width for each layer. The skyline sprite depends on
        // the world, two sprites apart per world.
        GameState.skylineHeight = HG.spriteData[(154 + GameState.world * 2) * 12 + 5];
        GameState.skylineTileWidth = HG.spriteData[(154 + GameState.world * 2) * 12 + 4];
        GameState.backLayerHeight = HG.spriteData[749];
        GameState.backLayerTileWidth = HG.spriteData[748];
        GameState.midLayerHeight = HG.spriteData[737];
        GameState.midLayerTileWidth = HG.spriteData[736];
        GameState.roadHeight = HG.spriteData[725];
        GameState.roadTileWidth = HG.spriteData[724];
    }

    // Fill the tile variant buffer with random values avoiding equal neighbours
    public static final void fillSkylineTiles(int count) {
        GameState.skylineTiles = new byte[count];
        for (int i = 0; i < count; i++) {
            // Each value is 0, 1 or 2, and a clash is moved on by (x + 1) % 3.
            GameState.skylineTiles[i] = (byte)HG.random(3);

            // The same no-repeat rule as the cells, including wrapping to the first entry. It
            // assumes count ≥ 2 for the last-entry check.
            if (i > 0 && i < count - 1) {
                if (GameState.skylineTiles[i] == GameState.skylineTiles[i - 1]) {
                    GameState.skylineTiles[i] = (byte)((GameState.skylineTiles[i] + 1) % 3);
                }
            }
            if (i == count - 1) {
                if (GameState.skylineTiles[i] == GameState.skylineTiles[0]) {
                    GameState.skylineTiles[i] = (byte)((GameState.skylineTiles[i] + 1) % 3);
                    if (GameState.skylineTiles[i] == GameState.skylineTiles[i - 1]) {
                        GameState.skylineTiles[i] = (byte)((GameState.skylineTiles[i] + 1) % 3);
                    }
                }
            }
        }
    }

    // Hide all sprites of kind 9, then show the given world's sprite
    public static final void markSkylineSprite(int world) {
        int spriteIdx = HG.sprites.length;
        while (--spriteIdx >= 0) {
            if (HG.spriteData[spriteIdx * 12 + 8] == 9) {
                HG.spriteData[spriteIdx * 12 + 11] = 0;
            }
        }
        // World w's skyline is sprite 154 + 2w, the one loadLayerSizes measures.
        HG.spriteData[(154 + world * 2) * 12 + 11] = 1;
    }

    // Show all sprites of kind 1
    public static final void markSharedSprites() {
        int spriteIdx = HG.sprites.length;
        while (--spriteIdx >= 0) {
            if (HG.spriteData[spriteIdx * 12 + 8] == 1) {
                HG.spriteData[spriteIdx * 12 + 11] = 1;
            }
        }
    }

    // Show nine consecutive sprites
    public static final void markPanelSprites() {
        HG.spriteData[2579] = 1;
        HG.spriteData[2591] = 1;
        HG.spriteData[2603] = 1;
        HG.spriteData[2615] = 1;
        HG.spriteData[2627] = 1;
        HG.spriteData[2639] = 1;
        HG.spriteData[2651] = 1;
        HG.spriteData[2663] = 1;
        HG.spriteData[2675] = 1;
    }

    // Copy seven sprite values for the hero's type into the sprite table
    public static final void markSpecialWeaponSprites(int hero) {
        byte heroType = lookupHeroSlot((short)hero);
        // Seven hero-specific sprite fields are overwritten from the hero type's row.
        HG.spriteData[563] = GameState.weaponUnlocks[heroType][0];
        HG.spriteData[479] = GameState.weaponUnlocks[heroType][1];
        HG.spriteData[575] = GameState.weaponUnlocks[heroType][2];
        HG.spriteData[587] = GameState.weaponUnlocks[heroType][3];
        HG.spriteData[599] = GameState.weaponUnlocks[heroType][4];
        HG.spriteData[551] = GameState.weaponUnlocks[heroType][5];
        HG.spriteData[359] = GameState.weaponUnlocks[heroType][6];
    }

    // Update the hero type's high score, find the best overall, and save
    public static final void saveHighScore() {
        // The score goes into the slot for the hero's type.
        byte scoreSlot = GameState.heroTypes[GameState.hero];
        int maxScore = 0;
        int bestSlot = 0;

        if (GameState.score > GameState.highScores[scoreSlot]) {
            GameState.highScores[scoreSlot] = GameState.score;
        }
        for (int slot = 0; slot < 7; slot++) {
            // Ties use >=, so the later slot wins: with all scores 0 the top slot is 6. Saving
            // follows at once so the new best is stored.
            if (GameState.highScores[slot] >= maxScore) {
                maxScore = GameState.highScores[slot];
                bestSlot = slot;
            }
        }
        GameState.topScore = maxScore;
        GameState.topScoreSlot = (byte)bestSlot;
        saveProgress();
    }

    // Stop sounds, clear pending events and return to screen 0
    public static final void resetGame() {
        HG.stopSound();
        // The loaded set is marked invalid before the sound plays, the event queue is emptied, and
        // screen 0 comes up before the restart.
        GameState.loadedSet = -1;
        HG.playSound(1);
        HG.eventQueue.removeAllElements();
        HG.setScreen(0);
        HG.restart();
    }

    // Animate meteor, floaters, sparkles, shaking and the mother ship
    public static final void updateSkyScene() {
        GameState.weatherClock--;
        if (GameState.weatherClock <= 0) {
            // The weather clock loops at 20000. It drives the shake-fade step, meteor drag and the
            // mother ship's bobbing.
            GameState.weatherClock = 20000;
        }
        GameState.meteorTimer--;
        if (GameState.meteorTimer <= 0) {
            // The meteor timer restarts between 21 and 30 ticks, times speedFactor. Since it
            // counts down one per tick, it always passes 20 × speedFactor, where the next meteor
            // is launched.
            GameState.meteorTimer = (short)((21 + HG.random(10)) * GameState.speedFactor);
        }

        // launch a meteor from the mother ship
        if (GameState.meteorTimer == 20 * GameState.speedFactor) {
            GameState.meteorX = (short)(GameState.motherX + HG.spriteData[88] / 2);
            GameState.meteorY = (short)(GameState.motherY + HG.spriteData[125]);
            // The meteor heads toward the screen centre at 200 to 399, leftward when the ship is
            // on the right half. Vertical speed is -1250 to -503, a strong upward toss.
            GameState.meteorVx = (short)(HG.random(200) + 200);
            if (GameState.motherX > GameState.width / 2) {
                GameState.meteorVx *= -1;
            }
            GameState.meteorVy = (short)(HG.random(250) * 3 - 1250);
        }

        // meteor flight
        if (GameState.meteorTimer < 20 * GameState.speedFactor && GameState.meteorTimer > 3 * GameState.speedFactor) {
            GameState.meteorFracX += GameState.meteorVx * GameState.scale / (GameState.scaleDivisor * GameState.speedFactor);
            GameState.meteorFracY += GameState.meteorVy * GameState.scale / (GameState.scaleDivisor * GameState.speedFactor);
            while (GameState.meteorFracX >= 100) {
                GameState.meteorFracX -= 100;
                GameState.meteorX++;
            }
            while (GameState.meteorFracX <= -100) {
                GameState.meteorFracX += 100;
                GameState.meteorX--;
            }
            while (GameState.meteorFracY >= 100) {
                GameState.meteorFracY -= 100;
                GameState.meteorY++;
            }
            while (GameState.meteorFracY <= -100) {
                GameState.meteorFracY += 100;
                GameState.meteorY--;
            }
            if (GameState.weatherClock % GameState.speedFactor == 0) {
                GameState.meteorVx = (short)((GameState.meteorVx * 98) / 100);
            }
            GameState.meteorVy += 90 / GameState.speedFactor;
        }

        // meteor impact: shake whatever it hit
        if (GameState.meteorTimer == 3 * GameState.speedFactor) {
            // At impact (timer 3·speedFactor) a meteor low enough shakes the ground. One inside
            // the ship's box (-6 to +32 across, -6 to +24 down) shakes the ship, and floaters use
            // a -6 to +24 by -6 to +20 box.
            if (GameState.meteorY > GameState.horizonY - HG.spriteData[137] - 6 * sizeMul / sizeDiv) {
                GameState.groundShake = 6;
            }
            if (GameState.meteorY >= GameState.motherY - 6 * sizeMul / sizeDiv && GameState.meteorX >= GameState.motherX - 6 * sizeMul / sizeDiv
                && GameState.meteorY <= GameState.motherY + 24 * sizeMul / sizeDiv && GameState.meteorX <= GameState.motherX + 32 * sizeMul / sizeDiv) {
                GameState.motherShake = 4;
            }
            for (int ent = 0; ent < GameState.floaterTotal; ent++) {
                if (GameState.meteorY >= GameState.floaterY[ent] - 6 * sizeMul / sizeDiv && GameState.meteorX >= GameState.floaterX[ent] - 6 * sizeMul / sizeDiv
                    && GameState.meteorY <= GameState.floaterY[ent] + 20 * sizeMul / sizeDiv && GameState.meteorX <= GameState.floaterX[ent] + 24 * sizeMul / sizeDiv) {
                    GameState.floaterShake[ent] = 4;
                }
            }
        }

        // move floaters and bounce them off the area bounds
        for (int ent = 0; ent < GameState.floaterTotal; ent++) {
            GameState.floaterFracX[ent] += GameState.floaterVx[ent] * GameState.scale / (GameState.scaleDivisor * GameState.speedFactor);
            GameState.floaterFracY[ent] += GameState.floaterVy[ent] * GameState.scale / (GameState.scaleDivisor * GameState.speedFactor);
            while (GameState.floaterFracX[ent] >= 100) {
                GameState.floaterFracX[ent] -= 100;
                GameState.floaterX[ent]++;
            }
            while (GameState.floaterFracX[ent] <= -100) {
                GameState.floaterFracX[ent] += 100;
                GameState.floaterX[ent]--;
            }
            while (GameState.floaterFracY[ent] >= 100) {
                GameState.floaterFracY[ent] -= 100;
                GameState.floaterY[ent]++;
            }
            while (GameState.floaterFracY[ent] <= -100) {
                GameState.floaterFracY[ent] += 100;
                GameState.floaterY[ent]--;
            }
            // Touching any edge first picks a new random heading. The tests below then force the
            // part facing that edge inward, so a floater never keeps heading out.
            if (GameState.floaterX[ent] <= GameState.floaterMinX || GameState.floaterY[ent] <= GameState.floaterMinY || GameState.floaterX[ent] >= GameState.floaterMaxX || GameState.floaterY[ent] >= GameState.floaterMaxY) {
                GameState.floaterVx[ent] = HG.random(100) + 50;
                GameState.floaterVy[ent] = HG.random(100) + 50;
                if (HG.random(2) == 0) {
                    GameState.floaterVx[ent] *= -1;
                }
                if (HG.random(2) == 0) {
                    GameState.floaterVy[ent] *= -1;
                }
            }
            if (GameState.floaterX[ent] <= GameState.floaterMinX) {
                GameState.floaterVx[ent] = HG.random(100) + 50;
            }
            if (GameState.floaterY[ent] <= GameState.floaterMinY) {
                GameState.floaterVy[ent] = HG.random(100) + 50;
            }
            if (GameState.floaterX[ent] >= GameState.floaterMaxX) {
                GameState.floaterVx[ent] = -(HG.random(100) + 50);
            }
            if (GameState.floaterY[ent] >= GameState.floaterMaxY) {
                GameState.floaterVy[ent] = -(HG.random(100) + 50);
            }
        }

        // move expired sparkles to a new random spot
        for (int ent = 0; ent < GameState.starCount; ent++) {
            // Each sparkle lasts 25·speedFactor ticks, then jumps to a random spot inside the
            // floater area.
            GameState.starFrame[ent]--;
            if (GameState.starFrame[ent] <= 0) {
                GameState.starX[ent] = HG.random(GameState.floaterMaxX + HG.spriteData[112] - GameState.floaterMinX) + GameState.floaterMinX;
                GameState.starY[ent] = HG.random(GameState.floaterMaxY - HG.spriteData[113] - GameState.floaterMinY) + GameState.floaterMinY;
                GameState.starFrame[ent] = 25 * GameState.speedFactor;
            }
        }

        // random shake offsets
        GameState.groundShakeX = (HG.random(3) - 1) * GameState.groundShake * sizeMul / sizeDiv;
        GameState.groundShakeY = HG.random(2) * GameState.groundShake * sizeMul / sizeDiv;
        GameState.motherShakeX = (HG.random(3) - 1) * GameState.motherShake * sizeMul / sizeDiv;
        GameState.motherShakeY = (HG.random(3) - 1) * GameState.motherShake * sizeMul / sizeDiv;
        for (int i = 0; i < GameState.floaterTotal; i++) {
            GameState.floaterShakeX[i] = (HG.random(3) - 1) * GameState.floaterShake[i] * sizeMul / sizeDiv;
            GameState.floaterShakeY[i] = (HG.random(3) - 1) * GameState.floaterShake[i] * sizeMul / sizeDiv;
        }

        // shaking fades out
        if (GameState.weatherClock % GameState.speedFactor == 0) {
            // Shake loses one step per speedFactor frames, so it lasts the same time at any
            // speedFactor.
            if (GameState.groundShake > 0) {
                GameState.groundShake--;
            }
            if (GameState.motherShake > 0) {
                GameState.motherShake--;
            }
            for (int i = 0; i < GameState.floaterTotal; i++) {
                if (GameState.floaterShake[i] > 0) {
                    GameState.floaterShake[i]--;
                }
            }
        }

        // mother ship moves back and forth and bobs along the wave table
        GameState.motherX += GameState.motherVx * GameState.scale / (GameState.scaleDivisor * GameState.speedFactor);
        if (GameState.motherX > GameState.width - HG.spriteData[88] / 2) {
            GameState.motherVx = -2;
        }
        if (GameState.motherX < -HG.spriteData[88] / 2) {
            GameState.motherVx = 2;
        }
        // The base height sits on the horizon. The bob reads column 0 of a 64-row table, stepping
        // two rows per clock tick.
        GameState.motherY = (short)(GameState.horizonY - HG.spriteData[137] - HG.spriteData[89]);
        GameState.motherY += GameState.circle[GameState.weatherClock * 2 % 64][0] * sizeMul / (sizeDiv * 200);
    }

    // Allocate floater and sparkle arrays and scatter them
    public static final void initSkyScene() {
        // Two floaters and 25 sparkles are allocated before any position is drawn.
        GameState.floaterTotal = 2;
        GameState.starCount = 25;
        GameState.floaterFracX = new int[GameState.floaterTotal];
        GameState.floaterFracY = new int[GameState.floaterTotal];
        GameState.floaterY = new int[GameState.floaterTotal];
        GameState.floaterX = new int[GameState.floaterTotal];
        GameState.floaterVx = new int[GameState.floaterTotal];
        GameState.floaterVy = new int[GameState.floaterTotal];
        GameState.floaterShake = new int[GameState.floaterTotal];
        GameState.floaterShakeX = new int[GameState.floaterTotal];
        GameState.floaterShakeY = new int[GameState.floaterTotal];
        GameState.starX = new int[GameState.starCount];
        GameState.starY = new int[GameState.starCount];
        GameState.starFrame = new int[GameState.starCount];

        // bounds of the floater area
        GameState.floaterMaxY = GameState.horizonY - HG.spriteData[137] / 2 - HG.spriteData[149] - HG.spriteData[161] + GameState.floaterYOffset;
        GameState.floaterMinY = 0;
        GameState.floaterMaxX = GameState.width - HG.spriteData[112];
        GameState.floaterMinX = 0;
        for (int i = 0; i < GameState.floaterTotal; i++) {
            GameState.floaterX[i] = HG.random(GameState.floaterMaxX - GameState.floaterMinX) + GameState.floaterMinX;
            GameState.floaterY[i] = HG.random(GameState.floaterMaxY - GameState.floaterMinY) + GameState.floaterMinY;
            GameState.floaterVx[i] = HG.random(100) + 50;
            GameState.floaterVy[i] = HG.random(100) + 50;
            if (HG.random(2) == 0) {
                GameState.floaterVx[i] *= -1;
            }
            if (HG.random(2) == 0) {
                GameState.floaterVy[i] *= -1;
            }
        }
        for (int i = 0; i < GameState.starCount; i++) {
            GameState.starX[i] = HG.random(GameState.floaterMaxX + HG.spriteData[112] - GameState.floaterMinX) + GameState.floaterMinX;
            GameState.starY[i] = HG.random(GameState.floaterMaxY - HG.spriteData[113] - GameState.floaterMinY) + GameState.floaterMinY;
            // Sparkles start at random phases so they do not all move at once.
            GameState.starFrame[i] = HG.random(25 * GameState.speedFactor);
        }
    }

    // Update the aim, and the beam (weapon 17) and pull (weapon 16) special weapons
    public static final void updateAiming() {
        // weapons 10-12 swing the aim back and forth; others charge it up to the maximum
        if (GameState.weapon >= 10 && GameState.weapon <= 12) {
            // Weapons 10-12 sweep the aim between ±throwPowerMax one step per tick.
            GameState.throwPower += GameState.throwDirection;
            // The sweep reverses at either limit, and the sign of throwPower decides which way the
            // player faces.
            if (GameState.throwPower >= GameState.throwPowerMax) {
                GameState.throwDirection = -1;
            }
            if (GameState.throwPower <= -GameState.throwPowerMax) {
                GameState.throwDirection = 1;
            }
            if (GameState.throwPower > 0) {
                GameState.facing = 1;
            } else {
                GameState.facing = 0;
            }
        } else {
            if (GameState.throwPower < GameState.throwPowerMax) {
                // Charge is kept in thousandths. Specials 16 and 17 net 250 (one power step per
                // four ticks), standard rockets 2000 (two per tick), and other weapons 1000.
                // Weapon 17 takes 160 ticks to reach a maximum of 40.
                GameState.throwCharge += 1000;
            }
            if (GameState.throwPower < GameState.throwPowerMax && GameState.weapon == 17) {
                GameState.throwCharge -= 750;
            }
            if (GameState.throwPower < GameState.throwPowerMax && GameState.weapon == 16) {
                GameState.throwCharge -= 750;
            }
            if (GameState.throwPower < GameState.throwPowerMax && GameState.weapon >= 1 && GameState.weapon <= 9) {
                GameState.throwCharge += 1000;
            }
            GameState.throwPower += GameState.throwCharge / 1000;
            GameState.throwCharge %= 1000;
            if (GameState.throwPower >= GameState.throwPowerMax) {
                GameState.throwPower = (short)GameState.throwPowerMax;
            }
        }

        // weapons 16 and 17 end when fully charged
        if ((GameState.weapon == 16 || GameState.weapon == 17) && GameState.throwPower == GameState.throwPowerMax) {
            // Beam and pull weapons end when the charge is full: a cooldown starts, one round is
            // used, the last standard weapon comes back, and the game moves to state 16.
            GameState.cooldownTimer = (short)(6 * GameState.speedFactor);
            GameState.ammo[GameState.weapon]--;
            GameState.weapon = (byte)GameState.lastWeapon;
            GameState.holdingSpecial = false;
            GameState.setState(16);
        }
        if (GameState.weapon == 17) {
            if (GameState.throwPower % 2 == 0 && HG.random(3) == 0) {
                HG.playSound(25);
            }
            short surfaceY = GameState.roadY;
            if (HG.random(5 * GameState.speedFactor) == 0) {
                // About once per 5·speedFactor ticks the beam tip gets a new sideways speed whose
                // range widens with depth d below the road. It is uniform in ±(400 + 10d), then
                // doubled.
                GameState.beamVx = HG.random(800 + (GameState.beamY - GameState.roadY) * 20) - (400 + (GameState.beamY - GameState.roadY) * 10);
                GameState.beamVx *= 2;
            }
            if (GameState.beamY > surfaceY) {
                // beam under water: damage enemies around its tip
                GameState.beamVy = (short)((GameState.roadY + GameState.groundHeight / 2 - GameState.beamY) * 8);
                GameState.beamTimer++;
                if (GameState.beamTimer / GameState.speedFactor >= 3) {
                    GameState.beamTimer = 0;
                }
                GameState.beamKills += hitEnemiesInArea(GameState.heroX + (GameState.muzzleX + 5) * sizeMul / sizeDiv + GameState.beamOffsetX + HG.spriteData[556] / 2, HG.spriteData[557] / 2 + GameState.beamY,
                    HG.spriteData[557], 0, 17, 1, false);
            } else {
                // Above the water the tip returns to the muzzle and falls at 400.
                GameState.beamOffsetX = 0;
                GameState.beamVy = 400;
                GameState.beamVx = 0;
            }
            GameState.beamFracX += GameState.beamVx * sizeMul / (sizeDiv * GameState.speedFactor);
            GameState.beamFracY += GameState.beamVy * sizeMul / (sizeDiv * GameState.speedFactor);
            // This flush uses strict comparisons, so exactly ±100 stays in the accumulator until
            // it grows further.
            while (GameState.beamFracX > 100) {
                GameState.beamFracX -= 100;
                GameState.beamOffsetX++;
            }
            while (GameState.beamFracX < -100) {
                GameState.beamFracX += 100;
                GameState.beamOffsetX--;
            }
            while (GameState.beamFracY > 100) {
                GameState.beamFracY -= 100;
                GameState.beamY++;
            }
            while (GameState.beamFracY < -100) {
                GameState.beamFracY += 100;
                GameState.beamY--;
            }
            if (GameState.beamY > surfaceY) {
                // Sideways swing is limited to twice the depth, and past that limit the speed
                // reverses, so the tip spreads wider the deeper it goes.
                if (GameState.beamOffsetX > (GameState.beamY - surfaceY) * 2 && GameState.beamVx > 0) {
                    GameState.beamVx *= -1;
                }
                if (-GameState.beamOffsetX > (GameState.beamY - surfaceY) * 2 && GameState.beamVx < 0) {
                    GameState.beamVx *= -1;
                }
            }

            // the beam's sideways swing changes the player's speed
            if (GameState.driveDirection == 1) {
                // A swing ahead of the drive direction adds speed at twice the offset per tick,
                // and a swing behind subtracts half the offset. Units are scaled back by sizeDiv /
                // sizeMul and speedFactor.
                if (GameState.beamOffsetX > 0) {
                    GameState.speed += Math.abs(2 * GameState.beamOffsetX * sizeDiv) / (GameState.speedFactor * sizeMul);
                }
                if (GameState.beamOffsetX < 0) {
                    GameState.speed -= Math.abs(GameState.beamOffsetX * sizeDiv) / (2 * GameState.speedFactor * sizeMul);
                }
            }
            if (GameState.driveDirection == 0) {
                if (GameState.beamOffsetX < 0) {
                    GameState.speed += Math.abs(2 * GameState.beamOffsetX * sizeDiv) / (GameState.speedFactor * sizeMul);
                }
                if (GameState.beamOffsetX > 0) {
                    GameState.speed -= Math.abs(GameState.beamOffsetX * sizeDiv) / (2 * GameState.speedFactor * sizeMul);
                }
            }
        }
        if (GameState.weapon == 16) {
            // The pull sound plays when the charge is a multiple of 10.
            if (GameState.throwPower % 10 == 0) {
                HG.playSound(26);
            }
            // pull every active enemy toward the player
            for (short enemy = 0; enemy < GameState.enemySlots; enemy++) {
                if (GameState.enemies[enemy][8] != 7 && GameState.enemies[enemy][4] != 0) {
                    // Each enemy is pulled toward the muzzle point at depth 0. Its speed is split
                    // into steps no faster than four times its type's maximum, so with maximum 100
                    // a gap of 900 gives 3 steps of 300.
                    short dx = (short)(GameState.heroX + GameState.muzzleX * sizeMul / sizeDiv - GameState.enemies[enemy][0]);
                    short dy = (short)(0 * sizeMul / sizeDiv - GameState.enemies[enemy][1]);
                    if (dx > GameState.worldWidth / 2) {
                        dx -= GameState.worldWidth;
                    }
                    if (dx < -GameState.worldWidth / 2) {
                        dx += GameState.worldWidth;
                    }
                    short steps = 1;
                    if (dx > GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) {
                        steps = (short)(dx / (GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) + 1);
                    }
                    if (dx < -GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) {
                        steps = (short)((dx / (GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) - 1) * -1);
                    }
                    short stepX = (short)(dx / steps);
                    short stepY = (short)(dy / steps);
                    short stepsY = 1;
                    if (stepY > GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) {
                        stepsY = (short)(stepY / (GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) + 1);
                    }
                    if (stepY < -GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) {
                        stepsY = (short)((stepY / (GameState.enemyTypes[GameState.enemies[enemy][4]][7] * 4) - 1) * -1);
                    }
                    short pullVx = (short)(stepX / stepsY);
                    short pullVy = (short)(stepY / stepsY);
                    // Pulled enemies become wanderers with a timer of 50-99·speedFactor, so the AI
                    // leaves them alone meanwhile.
                    GameState.enemies[enemy][8] = 3;
                    GameState.enemies[enemy][10] = 2;
                    GameState.enemies[enemy][9] = (short)((50 + HG.random(50)) * GameState.speedFactor);
                    GameState.enemies[enemy][5] = pullVx;
                    GameState.enemies[enemy][6] = pullVy;
                }
            }
            if (GameState.timeLeft % (2 * GameState.speedFactor) == 0) {
                // Every 2·speedFactor ticks, enemies in a 15-unit area around the player take
                // damage, with the area's corner at the muzzle point.
                hitEnemiesInArea(GameState.heroX + GameState.muzzleX * sizeMul / sizeDiv, GameState.groundY - 15 * sizeMul / sizeDiv, 15 * sizeMul / sizeDiv, 15 * sizeMul / sizeDiv, 16, 1, false);
            }
        }
    }

    // Run the end-of-level countdown and leave the level when it is almost over
    public static final void updateGameState() {
        // Everything is frozen while the round is ending, and this runs again each tick.
        GameState.freezeShips = true;
        GameState.freezeEnemies = true;
        GameState.lockFire = true;
        GameState.freezePickups = true;
        // An waveBreak of 0 starts the countdown. Callers count it down elsewhere, and the
        // near-zero branch fires once it gets low.
        if (GameState.waveBreak == 0) {
            // The default break is 30·speedFactor. Arcade mode doubles it and shows the wave
            // banner, and reasons 4 and 5 also use 60·speedFactor.
            GameState.waveBreak = (short)(30 * GameState.speedFactor);
            if (GameState.arcadeMode) {
                GameState.waveBreak = (short)(60 * GameState.speedFactor);
                GameState.waveBanner = (short)(50 * GameState.speedFactor);
            }
            if (GameState.roundEndReason == 4 || GameState.roundEndReason == 5) {
                GameState.waveBreak = (short)(60 * GameState.speedFactor);
                return;
            }
        } else if (GameState.waveBreak > 0 && GameState.waveBreak < 3 * GameState.speedFactor) {
            if (GameState.storyMode) {
                // Reasons below 4 fill the progress bar to the goal.
                if (GameState.roundEndReason < 4) {
                    GameState.progress = GameState.progressGoal;
                }
                // A score at the goal wins the stage. Unless it was the last one, the next stage
                // is unlocked and saved and the map follows; otherwise the career ends.
                if (GameState.score >= GameState.progressGoal && GameState.mission < GameState.levels.length) {
                    // Winning mission 7 stores world 2, stage 3, so checkLevelStart's formula then
                    // gives mission 8.
                    GameState.unlockedWorlds = GameState.mission / 5 + 1;
                    GameState.unlockedStages = GameState.mission % 5 + 1;
                    GameState.freeSelect = true;
                    saveProgress();
                }
                if (!GameState.freeSelect) {
                    // freeSelect is false unless a stage was just won, so state 48 follows a loss
                    // and state 128 a win.
                    GameState.setState(48);
                } else {
                    GameState.setState(128);
                }
            }
            if (GameState.practiceMode) {
                resetGame();
            }
            if (GameState.arcadeMode) {
                // Arcade rounds store the best score before restarting.
                saveHighScore();
                resetGame();
                return;
            }
        } else {
            // slow the player down
            if (GameState.speed > 0) {
                // Outside the two ends of the break, the player coasts down by 15 / speedFactor
                // per tick.
                GameState.speed -= 15 / GameState.speedFactor;
            }
            if (GameState.speed < 0) {
                GameState.speed = 0;
            }
        }
    }

    // Run the catch-goal sequence: scroll in, count down caught enemies, scroll out
    public static final void updateGoalBanner() {
        GameState.speed -= GameState.maxSpeed / 20;
        if (GameState.speed < 0) {
            GameState.speed = 0;
            // Once stopped, the player faces right.
            GameState.driveDirection = 1;
        }

        // scroll in to the screen center
        if (GameState.markerMode == 1) {
            // The banner eases in: the step is a twentieth of the remaining gap plus 3. With width
            // 240 and start 370, the first step is 250 / 20 + 3 = 15.
            int step = ((GameState.markerX - GameState.width / 2) / 20 + 3 * sizeMul / sizeDiv) / GameState.speedFactor;
            GameState.markerX -= step;
            if (GameState.markerX < GameState.width / 2) {
                GameState.markerX = GameState.width / 2;
                GameState.markerMode = 2;
                GameState.markerDrainFrac = 0;
            }
        }
        if (GameState.markerMode == 2) {
            // count the caught enemies down
            if (GameState.storyMode) {
                // Career mode drains the whole goal in 80·speedFactor ticks and survival mode in
                // 30, with fractions carried in thousandths.
                GameState.markerDrainFrac += GameState.catchGoal * 1000 / (80 * GameState.speedFactor);
            }
            if (GameState.arcadeMode) {
                GameState.markerDrainFrac += GameState.catchGoal * 1000 / (30 * GameState.speedFactor);
            }
            // Whole catches leave the count and the remainder is carried. With catchGoal 60 in
            // career mode at speedFactor 1, that is 750 thousandths per tick, so the count empties
            // over 80 ticks.
            GameState.catchCount -= GameState.markerDrainFrac / 1000;
            GameState.markerDrainFrac %= 1000;
            if (GameState.catchCount <= 0) {
                GameState.catchCount = 0;
                GameState.markerMode = 3;
            }
        }
        if (GameState.markerMode == 3) {
            // scroll out and resume the game
            int step = ((GameState.markerX - GameState.width / 2) / 20 + 4 * sizeMul / sizeDiv) / GameState.speedFactor;
            GameState.markerX += step;
            if (GameState.markerX > GameState.width) {
                GameState.markerX = 0;
                GameState.markerMode = 4;
                GameState.markerVisible = false;
                GameState.freezeShips = false;
                GameState.freezeEnemies = false;
                GameState.lockFire = false;
                GameState.freezePickups = false;
            }
        }
    }

    // Count down the time and advance to the next wave when the score threshold is reached
    public static final void advanceWave() {
        // Every 10·speedFactor frames a time unit is used. At 5 or less a one-time type-3 warning
        // starts.
        if (GameState.timeLeft % (GameState.speedFactor * 10) == 0) {
            if (GameState.arcadeTime > 0) {
                GameState.arcadeTime--;
            }
            if (GameState.arcadeTime <= 5 && GameState.roundEndCountdown == 0 && GameState.mission != 0) {
                GameState.roundEndCountdown = (short)(50 * GameState.speedFactor);
                GameState.roundEndReason = 3;
            }
        }
        // Score above the wave gate ends any warning and unfreezes play, unless the catch banner
        // is still up.
        if (GameState.score > GameState.progressGoal + GameState.waveStartScore) {
            GameState.roundEndCountdown = 0;
            GameState.roundEndReason = 0;
            GameState.waveBreak = 0;
            if (!GameState.markerVisible) {
                GameState.freezeShips = false;
                GameState.freezeEnemies = false;
                GameState.lockFire = false;
                GameState.freezePickups = false;
            }
            GameState.arcadeTimeBonus = 0;

            // time bonus shrinks with the wave number
            if (GameState.waveIndex < 9) {
                GameState.arcadeTimeBonus += 60 - GameState.waveIndex * 5;
            } else {
                GameState.arcadeTimeBonus += 20;
            }
            if (GameState.waveIndex == 0) {
                GameState.arcadeTimeBonus += 15;
            }
            if (GameState.waveIndex == 1) {
                GameState.arcadeTimeBonus += 10;
            }
            if (GameState.waveIndex == 2) {
                GameState.arcadeTimeBonus += 5;
            }
            GameState.arcadeTime += GameState.arcadeTimeBonus;
            if (GameState.arcadeTime > GameState.arcadeTimeMax) {
                GameState.arcadeTime = GameState.arcadeTimeMax;
                GameState.arcadeTimeFull = true;
            } else {
                GameState.arcadeTimeFull = false;
            }

            // raise difficulty
            if (GameState.enemySlots < 96 && GameState.waveIndex > 2) {
                GameState.enemySlots += 4;
            }
            if (GameState.enemyRespawnDelay > 0) {
                GameState.enemyRespawnDelay--;
            }
            if (GameState.shipRespawnMin > 0) {
                GameState.shipRespawnMin--;
            }
            if (GameState.shipRespawnMax > 0) {
                GameState.shipRespawnMax--;
            }
            // On even waves one more ship slot (up to 10) and a faster charge build-up.
            if (GameState.waveIndex % 2 == 0) {
                if (GameState.shipSlots < 10) {
                    GameState.shipSlots++;
                }
                GameState.shipChargeStep++;
            }
            // From wave 3 the enemy respawn delay is rewritten: twice the wave number when wave %
            // 3 is 2, otherwise 0. Wave 5 gives 10 and wave 6 gives 0.
            if (GameState.waveIndex > 2) {
                if (GameState.waveIndex % 3 == 2) {
                    GameState.enemyRespawnDelay = (short)(GameState.waveIndex * 2);
                } else {
                    GameState.enemyRespawnDelay = 0;
                }
            }

            GameState.waveIndex++;
            if (GameState.waveIndex % 5 == 0) {
                // Every fifth wave raises the gate step and both drop score bounds.
                GameState.progressGoal += 250;
                GameState.dropScoreMin += 50;
                GameState.dropScoreMax += 100;
            }
            GameState.switchTimer = (short)(30 * GameState.speedFactor);
            addWaveAmmo(GameState.waveIndex);
            GameState.switchPreview = GameState.weapon;
            GameState.switchSlot = 0;
            GameState.waveBanner = (short)(50 * GameState.speedFactor);
            GameState.dropBudget = 10;
            GameState.dropsRemaining = GameState.dropBudget;
            // The next gate is the old one plus the current goal: goal 500 with start 0 gives a
            // next gate of score above 1000.
            GameState.waveStartScore += GameState.progressGoal;
            // Drops get shorter lives by 10·speedFactor per wave, to no less than about
            // 50·speedFactor.
            if (GameState.dropLifetime > 50 * GameState.speedFactor) {
                GameState.dropLifetime -= 10 * GameState.speedFactor;
            }
            HG.playSound(24);
        }
    }

    // Keep the camera on the player and wrap coordinates; in demo mode also run the bonus fall
    public static final void updateCamera() {
        if (!GameState.practiceMode) {
            // camera leads ahead of the player in the direction of travel
            GameState.cameraX = (short)(GameState.heroX - (GameState.width - HG.spriteData[(144 + GameState.hero) * 12 + 4]) / 2);
            if (GameState.driveDirection == 0) {
                GameState.cameraX -= (short)((GameState.width / 2 - GameState.cameraLead * sizeMul / sizeDiv) * GameState.speed / GameState.maxSpeed);
            }
            if (GameState.driveDirection == 1) {
                GameState.cameraX += (short)((GameState.width / 2 - GameState.cameraLead * sizeMul / sizeDiv) * GameState.speed / GameState.maxSpeed);
            }

            GameState.heroX = (short)((GameState.heroX + GameState.worldWidth) % GameState.worldWidth);
            GameState.cameraX = (short)((GameState.cameraX + GameState.worldWidth) % GameState.worldWidth);
            return;
        }
        GameState.cameraX = (short)(GameState.heroX - GameState.width / 2);
        // In demo mode speed drops by 20·speedFactor per tick once it is above 20/speedFactor.
        if (GameState.speed > 20 / GameState.speedFactor) {
            GameState.speed -= 20 * GameState.speedFactor;
        }
        GameState.heroX = (short)((GameState.heroX + GameState.worldWidth) % GameState.worldWidth);
        GameState.cameraX = (short)((GameState.cameraX + GameState.worldWidth) % GameState.worldWidth);
        if (GameState.dropY > 0) {
            // falling bonus accelerates; award it if it lands on target
            GameState.dropSpeed += 30 * sizeMul / (GameState.speedFactor * sizeDiv);
            GameState.dropSubY += GameState.dropSpeed;
            GameState.dropY += GameState.dropSubY / 100;
            GameState.dropSubY %= 100;
            if (GameState.dropY > GameState.bonusFallLimit) {
                GameState.dropY = 0;
                // The landing gap is wrapped over the background width. It counts as a hit from 2
                // units left of the target sprite to 2 units past its width, and raises the bar by
                // the target's height times score / 2500.
                int dx = GameState.dropX - GameState.bonusTargetX;
                if (dx > GameState.skylineSpan / 2) dx -= GameState.skylineSpan;
                if (dx < -GameState.skylineSpan / 2) dx += GameState.skylineSpan;

                if (dx >= -(2 * sizeMul / sizeDiv) && dx <= HG.spriteData[GameState.extraSprite * 12 + 4] + 2 * sizeMul / sizeDiv) {
                    GameState.score += 100;
                    GameState.bonusBarHeight = 2 * sizeMul / sizeDiv + HG.spriteData[GameState.extraSprite * 12 + 5] * GameState.score / 2500;
                }
            }
        }
    }

    // Set per-slot enabled flag
    public static final void setTextVisible(int slotIdx, boolean enabled) {
        if (enabled) {
            // Column 5 is the visibility flag that drawText and drawTextLines test first.
            textSlots[slotIdx * 10 + 5] = 1;
            return;
        }
        textSlots[slotIdx * 10 + 5] = 0;
    }

    // Store four extra layout values for a slot
    public static final void setTextPos(int slot, int x, int y, int w, int h) {
        textSlots[slot * 10 + 6] = (short)x;
        textSlots[slot * 10 + 7] = (short)y;
        textSlots[slot * 10 + 8] = (short)w;
        textSlots[slot * 10 + 9] = (short)h;
    }

    // Configure slot layout: position, size and flags, and enable it
    public static final void configureText(int slot, int x, int y, int width, int height, int flags) {
        textSlots[slot * 10 + 0] = (short)x;
        textSlots[slot * 10 + 1] = (short)y;
        textSlots[slot * 10 + 2] = (short)width;
        textSlots[slot * 10 + 3] = (short)height;
        textSlots[slot * 10 + 4] = (short)flags;
        // Configuring also makes the slot visible.
        setTextVisible(slot, true);
    }

    // Set a slot's horizontal and vertical scroll steps and reset its scroll offset
    public static final void setTextScroll(int slot, int stepX, int stepY) {
        textScroll[slot * 5 + 0] = (short)stepX;
        textScroll[slot * 5 + 1] = (short)stepY;
        // Only the offset is reset. The two counter columns keep their values.
        textScroll[slot * 5 + 2] = 0;
    }

    // Draw a text string inside a slot, wrapping it when the slot asks for it
    public static final void drawText(String text, int slot, int font, Graphics g, int color, int shadowColor, int outlineColor) {
        if (textSlots[slot * 10 + 5] == 1) {
            short flags = textSlots[slot * 10 + 4];
            String[] lines;
            // Flag 0x20 wraps the text to the slot width. Otherwise the shared one-line array is
            // filled and reused.
            if ((flags & 0x20) == 32) {
                lines = HG.wrapText(text, GameState.fonts[font], textSlots[slot * 10 + 2], 0);
            } else {
                lines = singleText;
                lines[0] = text;
            }
            drawTextLines(lines, slot, font, g, color, shadowColor, outlineColor);
        }
    }

    // Draw lines in a slot with alignment, clipping and scrolling
    public static final void drawTextLines(String[] lines, int slot, int font, Graphics g, int color, int shadowColor, int outlineColor) {
        if (textSlots[slot * 10 + 5] == 1) {
            short flags = textSlots[slot * 10 + 4];
            short originX = textSlots[slot * 10 + 0];
            int originY = textSlots[slot * 10 + 1];
            short w = textSlots[slot * 10 + 2];
            short h = textSlots[slot * 10 + 3];
            int lineHeight = HG.fontHeight(font);
            HG.resetClip(g);
            // The clip only limits x, to the slot plus 2 on each side. Vertically it keeps the
            // full clip band, so vertical scrolling can draw outside the slot height.
            g.setClip(originX - 2, HG.clipTop, w + 4, HG.clipBottom - HG.clipTop);

            // vertical centering
            if ((flags & 8) == 8) {
                // Flag 8 centres a single line height in the slot, not the whole block.
                originY += (h - lineHeight) / 2;
            }

            int totalH = lines.length * lineHeight;
            int firstWidth = GameState.fonts[font].stringWidth(lines[0]);
            // Flags: 1 left, 2 right and 4 centre alignment, 0x10 scrolling allowed, and 0x40
            // clamped scrolling instead of looping. A non-zero horizontal step makes scrolling
            // sideways; otherwise it runs vertically.
            boolean alignLeft = (flags & 1) == 1;
            boolean alignRight = (flags & 2) == 2;
            boolean alignCenter = (flags & 4) == 4;
            boolean hScroll = (flags & 0x10) == 16;
            boolean clamped = (flags & 0x40) == 64;
            int lineX = 0;
            boolean horizontal = textScroll[slot * 5 + 0] != 0;
            short stepX = textScroll[slot * 5 + 0];
            short stepY = textScroll[slot * 5 + 1];
            boolean overflow = false;
            int repeatGap = -1;

            if (!clamped) {
                // looping scroll: reset the offset once the text has gone round
                if (hScroll) {
                    // A sideways loop restarts when the offset's size reaches twice the first
                    // line's width less the slot width, plus 40.
                    int wrapLimit = 2 * firstWidth - w + 40;
                    int offset = textScroll[slot * 5 + 2];
                    if (offset < 0) {
                        offset = -offset;
                    }
                    // A first line wider than the slot scrolls as a marquee, with a second copy
                    // drawn firstWidth + 20 later.
                    if (firstWidth > w) {
                        overflow = true;
                        if (textScroll[slot * 5 + 3] > 0 && textScroll[slot * 5 + 4] >= 0) {
                            textScroll[slot * 5 + 4]--;
                        }
                        repeatGap = firstWidth + 20;
                    } else if (stepY == 0) {
                        textScroll[slot * 5 + 2] = 0;
                    }
                    // A vertical loop whose offset passes the full text height jumps to the slot
                    // height, so the text comes back in from below. With height 40, text 100 and
                    // step -1, the offset runs down to -100 and then jumps to 40.
                    if (stepY != 0 && totalH > h) {
                        overflow = true;
                        if (textScroll[slot * 5 + 3] > 0 && textScroll[slot * 5 + 4] >= 0) {
                            textScroll[slot * 5 + 4]--;
                        }
                        if (totalH <= offset) {
                            textScroll[slot * 5 + 2] = h;
                        }
                    } else {
                        if (stepX == 0) {
                            textScroll[slot * 5 + 2] = 0;
                        }
                        if (offset >= wrapLimit) {
                            textScroll[slot * 5 + 2] = 0;
                        }
                    }
                }
            } else if (hScroll) {
                if (firstWidth > w) {
                    overflow = true;
                } else if (stepY == 0) {
                    textScroll[slot * 5 + 2] = 0;
                }
                if (totalH > h) {
                    overflow = true;
                } else if (stepX == 0) {
                    textScroll[slot * 5 + 2] = 0;
                }
            }

            // clamped scroll: keep the offset in range and report which end was hit
            if (clamped && overflow) {
                short offset = textScroll[slot * 5 + 2];
                // Clamped scrolling holds the offset between h - totalH and 0. Hitting the lower
                // bound sets flag 1 and the upper bound sets flag 2.
                int minOffset = h - totalH;
                scrollFlags[slot] = 0;
                if (offset < minOffset) {
                    textScroll[slot * 5 + 2] = (short)minOffset;
                    scrollFlags[slot] = 1;
                }
                if (offset > 0) {
                    textScroll[slot * 5 + 2] = 0;
                    scrollFlags[slot] = 2;
                }
            }

            for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                int lineWidth = GameState.fonts[font].stringWidth(lines[lineIdx]);
                if (alignLeft) {
                    lineX = originX;
                } else if (alignRight) {
                    lineX = originX + (w - lineWidth);
                } else if (alignCenter && (lineX = originX + (w - lineWidth >> 1)) < textSlots[slot * 10 + 0]) {
                    lineX = textSlots[slot * 10 + 0];
                }
                int drawOffY = originY;
                if (horizontal) {
                    if ((stepX = textScroll[slot * 5 + 0]) != 0) {
                        lineX += textScroll[slot * 5 + 2];
                        // Once the second copy reaches the slot's left edge the offset resets to
                        // 0, which looks seamless. With slot x 10 and a gap of 220 this happens at
                        // offset -220.
                        if (lineWidth > w && lineX + repeatGap <= textSlots[slot * 10 + 0] && repeatGap != -1) {
                            textScroll[slot * 5 + 2] = 0;
                        }
                    }
                } else {
                    drawOffY += textScroll[slot * 5 + 2];
                }
                HG.drawText(g, lineX, drawOffY + lineIdx * lineHeight, lines[lineIdx], font, 0, color, shadowColor, outlineColor);
                // second copy for looping horizontal scroll
                if (repeatGap > 0) {
                    HG.drawText(g, lineX + repeatGap, drawOffY + lineIdx * lineHeight, lines[lineIdx], font, 0, color, shadowColor, outlineColor);
                }
            }

            // advance the scroll offset
            if (overflow) {
                GameState.fonts[font].stringWidth(lines[0]);
                // Looping scroll advances one step per call once the delay counter is at or below
                // 0, using the sideways step when set and the vertical one otherwise. Clamped
                // offsets are not moved here.
                if (!clamped && textScroll[slot * 5 + 4] <= 0) {
                    if (stepX != 0) {
                        textScroll[slot * 5 + 2] += stepX;
                    } else {
                        textScroll[slot * 5 + 2] += stepY;
                    }
                }
            }
        }
        HG.resetClip(g);
    }
}

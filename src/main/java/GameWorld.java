import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    // Speed scale factors (speedMul / speedDiv) and text slot tables
    public static short speedDiv = 2;
    public static short speedMul = 2;
    public static short[] textSlots = new short[100];
    public static short[] textClip = new short[50];
    public static short[] scrollFlags = new short[10];
    public static String[] singleText = new String[1];

    // Allocate ship pool (11 values per ship: x, y, vx, vy, x/y fractions, charge, state, timer, mode, cargo)
    public static final void allocShips() {
        GameData.ships = new short[10][11];
    }

    // Set ship speeds and give every ship a respawn delay
    public static final void resetShips() {
        if (GameData.currentLevel != 0) {
            GameData.shipSpeedMin = (short)GameData.levelShipSpeed;
            GameData.shipSpeedMax = (short)GameData.levelShipSpeed;
        } else {
            GameData.shipSpeedMin = 150;
            GameData.shipSpeedMax = 150;
        }

        for (short slot = 0; slot < GameData.shipCount; slot++) {
            GameData.ships[slot][7] = 1;
            GameData.ships[slot][8] = (short)HG.randomRange(GameData.shipDelayMin, GameData.shipDelayMax);
        }
    }

    // Select the ship sprite set at the given offset and make it visible
    public static final void markItemsVisible(int offset) {
        GameData.shipSprite = 242 + offset;
        GameData.shipSprite2 = 248 + offset;
        GameData.shipSprite3 = 254 + offset;
        GameData.shipSprite4 = 260 + offset;
        HG.spriteData[GameData.shipSprite * 12 + 11] = 1;
        HG.spriteData[GameData.shipSprite2 * 12 + 11] = 1;
        HG.spriteData[GameData.shipSprite3 * 12 + 11] = 1;
        HG.spriteData[GameData.shipSprite4 * 12 + 11] = 1;
    }

    // Knock every flying ship within radius of x into a falling state
    public static final void destroyNearShips(int centerX, short radius) {
        for (int slot = 0; slot < GameData.shipCount; slot++) {
            int tx = centerX - GameData.ships[slot][0];
            if (tx > GameData.worldWidth / 2) tx -= GameData.worldWidth;
            if (tx < -GameData.worldWidth / 2) tx += GameData.worldWidth;
            if (tx < radius && tx > -radius && GameData.ships[slot][7] != 2 && GameData.ships[slot][7] != 1 && GameData.ships[slot][7] != 0) {
                GameData.ships[slot][7] = 2;
                GameData.ships[slot][8] = (short)(200 * GameData.tickScale);
                GameData.ships[slot][3] = (short)(GameData.ships[slot][3] - 200);
                GameData.ships[slot][2] = (short)(GameData.ships[slot][2] * -1);
                GameData.ships[slot][9] = 3;
            }
        }
    }

    // Spawn a ship at a random x; skips if no free slot exists
    public static final void spawnShip() {
        short freeSlot = 0;
        // Linear scan for a slot whose state is 0. The scan stops at shipCount-1, so that slot is
        // read even when it is busy; the state check below decides whether anything spawns. With
        // no free slot the call does nothing.
        while (GameData.ships[freeSlot][7] != 0 && freeSlot < GameData.shipCount - 1) {
            freeSlot++;
        }
        if (GameData.ships[freeSlot][7] == 0) {
            GameData.ships[freeSlot][0] = (short)HG.random(GameData.worldWidth);
            GameData.ships[freeSlot][1] = 0;
            GameData.ships[freeSlot][2] = GameData.shipSpeedMin;
            GameData.ships[freeSlot][3] = 100;
            GameData.ships[freeSlot][6] = GameData.shipChargeStart;
            GameData.ships[freeSlot][9] = 0;
            GameData.ships[freeSlot][7] = 3;
            GameData.ships[freeSlot][10] = 0;
            // The cruise timer scales with the cruise altitude. The mul/div pair is the inverse of
            // the one used on movement. Example: cruiseY 40, div 2, tickScale 1, mul 2 gives 40
            // ticks.
            GameData.ships[freeSlot][8] = (short)(GameData.shipCruiseY * speedDiv * GameData.tickScale / speedMul);
        }
    }

    // Update all active ships: movement, grab and steal runs, falling, respawn and next manoeuvre
    public static final void updateShips() {
        for (short slot = 0; slot < GameData.shipCount; slot++) {
            if (GameData.ships[slot][7] != 0) {
                // step ship timer and build up charge
                GameData.ships[slot][8]--;
                GameData.ships[slot][6] = (short)(GameData.ships[slot][6] + GameData.shipChargeRate);
                if (GameData.ships[slot][6] > GameData.shipChargeMax) {
                    GameData.ships[slot][6] = GameData.shipChargeMax;
                }

                // scale velocity by speed tempo; flush fractional accumulator into integer world coords
                GameData.ships[slot][4] = (short)(GameData.ships[slot][4] + GameData.ships[slot][2] * speedMul / (speedDiv * GameData.tickScale));
                GameData.ships[slot][5] = (short)(GameData.ships[slot][5] + GameData.ships[slot][3] * speedMul / (speedDiv * GameData.tickScale));
                while (GameData.ships[slot][4] >= 100) {
                    GameData.ships[slot][4] = (short)(GameData.ships[slot][4] - 100);
                    GameData.ships[slot][0]++;
                }
                while (GameData.ships[slot][4] <= -100) {
                    GameData.ships[slot][4] = (short)(GameData.ships[slot][4] + 100);
                    GameData.ships[slot][0]--;
                }
                while (GameData.ships[slot][5] >= 100) {
                    GameData.ships[slot][5] = (short)(GameData.ships[slot][5] - 100);
                    GameData.ships[slot][1]++;
                }
                while (GameData.ships[slot][5] <= -100) {
                    GameData.ships[slot][5] = (short)(GameData.ships[slot][5] + 100);
                    GameData.ships[slot][1]--;
                }

                // wrap x to map width; cruising ships are held at the cruise altitude
                GameData.ships[slot][0] = (short)((GameData.ships[slot][0] + GameData.worldWidth) % GameData.worldWidth);
                // Cruising ships (mode 0) are clamped to the cruise altitude from either side. The
                // diving spawn (vy 100) therefore stops exactly at shipCruiseY.
                if (GameData.ships[slot][9] == 0 && GameData.ships[slot][3] > 0 && GameData.ships[slot][1] > GameData.shipCruiseY) {
                    GameData.ships[slot][1] = GameData.shipCruiseY;
                }
                if (GameData.ships[slot][9] == 0 && GameData.ships[slot][3] < 0 && GameData.ships[slot][1] < GameData.shipCruiseY) {
                    GameData.ships[slot][1] = GameData.shipCruiseY;
                }

                // falling ship: slows sideways, sinks, and drops its cargo when it hits the surface
                if (GameData.ships[slot][9] == 3 && GameData.ships[slot][7] > 1) {
                    GameData.ships[slot][2] = (short)(GameData.ships[slot][2] * 87 / 100);
                    GameData.ships[slot][3] = (short)(GameData.ships[slot][3] + 35);
                    // Zeroing the timer makes the expiry check below move state 2 to state 1 this
                    // same tick. The splash and cargo drop therefore happen once, on the frame the
                    // ship crosses the surface.
                    if (GameData.ships[slot][1] > GameData.surfaceY) {
                        GameData.ships[slot][8] = 0;
                        addCombo((int)GameData.ships[slot][0]);
                        // Cargo 1..63 is an enemy type that is released back into the water. Cargo
                        // 64 (stolen ammo) is lost.
                        if (GameData.ships[slot][10] > 0 && GameData.ships[slot][10] < 64) {
                            spawnEnemy(GameData.ships[slot][10], GameData.ships[slot][0]);
                        }
                    }
                }

                // grab run: start diving when a floating enemy is at grabbing distance
                if (GameData.ships[slot][9] == 0 && GameData.ships[slot][7] == 5) {
                    for (short slot2 = 0; slot2 < GameData.enemyLimit; slot2++) {
                        // A candidate must be rising (state 7), still exist (type non-zero) and be
                        // at or above the surface (y <= 0).
                        if (GameData.enemies[slot2][8] == 7 && GameData.enemies[slot2][4] != 0 && GameData.enemies[slot2][1] <= 0) {
                            int distX = GameData.enemies[slot2][0] - GameData.ships[slot][0];
                            // Wrap the horizontal distance into (-width/2, width/2] so that
                            // targets across the seam count as near.
                            if (distX > GameData.worldWidth / 2) distX -= GameData.worldWidth;
                            if (distX < -GameData.worldWidth / 2) distX += GameData.worldWidth;

                            // The dive starts when the target is 5 units either side of the grab
                            // distance, on either side of the ship. Setting slot2 to the limit
                            // ends the search at the first match.
                            if (distX > GameData.shipGrabDistance - 5 && distX < GameData.shipGrabDistance + 5) {
                                GameData.ships[slot][9] = 1;
                                GameData.ships[slot][2] = GameData.shipSpeedMax;
                                GameData.ships[slot][3] = GameData.shipSpeedMax;
                                slot2 = GameData.enemyLimit;
                            }
                            if (distX > -(GameData.shipGrabDistance + 5) && distX < -(GameData.shipGrabDistance - 5)) {
                                GameData.ships[slot][9] = 1;
                                GameData.ships[slot][2] = (short)(-GameData.shipSpeedMax);
                                GameData.ships[slot][3] = GameData.shipSpeedMax;
                                slot2 = GameData.enemyLimit;
                            }
                        }
                    }
                }

                // steal run: start diving when the player is at attack distance
                if (GameData.ships[slot][9] == 0 && GameData.ships[slot][7] == 6) {
                    // Aim at a point 5 units past the player centre. The mul/div pair scales these
                    // constants to the screen size.
                    int distX = GameData.playerX + (GameData.playerCenter + 5) * speedMul / speedDiv - GameData.ships[slot][0];
                    if (distX > GameData.worldWidth / 2) distX -= GameData.worldWidth;
                    if (distX < -GameData.worldWidth / 2) distX += GameData.worldWidth;

                    if (distX > GameData.shipDropDistance - 5 && distX < GameData.shipDropDistance + 5) {
                        GameData.ships[slot][9] = 1;
                        // Steal dives are twice as fast as grab dives.
                        GameData.ships[slot][2] = (short)(GameData.shipSpeedMax * 2);
                        GameData.ships[slot][3] = (short)(GameData.shipSpeedMax * 2);
                    }
                    if (distX > -(GameData.shipDropDistance + 5) && distX < -(GameData.shipDropDistance - 5)) {
                        GameData.ships[slot][9] = 1;
                        GameData.ships[slot][2] = (short)(-GameData.shipSpeedMax * 2);
                        GameData.ships[slot][3] = (short)(GameData.shipSpeedMax * 2);
                    }
                }

                // grab run reached the bottom: pick up a floating enemy below and climb back
                if (GameData.ships[slot][9] == 1 && GameData.ships[slot][7] == 5 && GameData.ships[slot][1] >= GameData.depthOffset - HG.spriteData[GameData.shipSprite * 12 + 5]) {
                    for (short slot2 = 0; slot2 < GameData.enemyLimit; slot2++) {
                        if (GameData.enemies[slot2][8] == 7 && GameData.enemies[slot2][1] <= 0 && GameData.enemies[slot2][4] != 0) {
                            int distX = GameData.enemies[slot2][0] - GameData.ships[slot][0];
                            if (distX < 10 && distX > -10) {
                                GameData.pendingEnemies++;
                                // The enemy's type becomes the ship's cargo. Clearing the type
                                // frees the enemy slot, and pendingEnemies queues a replacement
                                // spawn.
                                GameData.ships[slot][10] = GameData.enemies[slot2][4];
                                GameData.enemies[slot2][4] = 0;
                                setPhase((short)5);
                                slot2 = GameData.enemyLimit;
                            }
                        }
                    }
                    // Mode 2 climbs back whether or not anything was grabbed. The vertical speed
                    // is flipped so the ship rises.
                    GameData.ships[slot][9] = 2;
                    GameData.ships[slot][3] = (short)(GameData.ships[slot][3] * -1);
                    addCombo((int)GameData.ships[slot][0]);
                }

                // steal run reached the player: take a caught enemy or some ammo, then climb back
                if (GameData.ships[slot][9] == 1 && GameData.ships[slot][7] == 6 && GameData.ships[slot][1] >= GameData.shipDropDistance + GameData.shipCruiseY) {
                    int targetX = GameData.playerX + GameData.playerWidth / 2 - GameData.ships[slot][0];
                    // Only a ship within half the player's width of the player centre steals
                    // anything.
                    if (targetX < GameData.playerWidth / 2 && targetX > -GameData.playerWidth / 2) {
                        // Compared with the charge, this roll gives a ship with a lower charge the
                        // caught-enemy branch. For example, charge 8000 against a roll in
                        // 7500..10999 usually steals an enemy, while a charge of 11000 or more
                        // always takes ammo.
                        short chargeRoll = (short)(HG.random(3500) + 7500);
                        if (GameData.ships[slot][6] < chargeRoll) {
                            // take back one caught enemy, searching from a random type
                            short startIdx = (short)HG.random(12);
                            short offset;
                            // Search the 12 types from a random start, wrapping around. Types are
                            // 1-based, hence +1. The offset < 12 limit stops the search when
                            // nothing has been caught; the check below then finds a zero count and
                            // skips the steal.
                            for (offset = 0; GameData.enemyTypes[(startIdx + offset) % 12 + 1][12] == 0 && offset < 12; offset++) {
                            }
                            if (GameData.enemyTypes[(startIdx + offset) % 12 + 1][12] > 0) {
                                GameData.enemyTypes[(startIdx + offset) % 12 + 1][12]--;
                                // Stealing an enemy takes its score value back and puts it in the
                                // cargo, so the enemy returns to the water if the ship is later
                                // shot down.
                                GameData.score -= GameData.enemyTypes[(startIdx + offset) % 12 + 1][10];
                                GameData.caughtEnemies--;
                                GameData.ships[slot][10] = (short)((startIdx + offset) % 12 + 1);
                                setPhase((short)5);
                            }
                        } else {
                            // take one unit of ammo, searching from a random weapon
                            short startIdx = (short)HG.random(9);
                            short offset;
                            // Weapons 1..9 only. The same wrap-and-limit search as above, over
                            // ammo.
                            for (offset = 0; GameData.ammo[(startIdx + offset) % 9 + 1] == 0 && offset < 9; offset++) {
                            }
                            if (GameData.ammo[(startIdx + offset) % 9 + 1] > 0) {
                                GameData.ammo[(startIdx + offset) % 9 + 1]--;
                                // Cargo 64 marks stolen ammo. The falling-ship code never respawns
                                // it.
                                GameData.ships[slot][10] = 64;
                                setPhase((short)5);
                            }
                        }
                    }
                    GameData.ships[slot][9] = 2;
                    // The ship climbs back at half speed, and its sideways speed is halved as
                    // well.
                    GameData.ships[slot][3] = (short)(GameData.ships[slot][3] / -2);
                    GameData.ships[slot][2] = (short)(GameData.ships[slot][2] / 2);
                }

                // back at cruise altitude after a run: return to cruising
                if (GameData.ships[slot][9] == 2 && GameData.ships[slot][1] <= GameData.shipCruiseY) {
                    GameData.ships[slot][9] = 0;
                    GameData.ships[slot][3] = 0;
                    GameData.ships[slot][8] = 0;
                    GameData.ships[slot][10] = 0;
                }
            }

            // timer expired on active ship: act based on current state
            if (GameData.ships[slot][8] <= 0 && GameData.ships[slot][7] != 0) {
                if (GameData.ships[slot][7] == 1) {
                    // The respawn delay is over. The slot is freed first so that spawnShip, which
                    // takes the first free slot, can reuse this one or an earlier free slot.
                    GameData.ships[slot][7] = 0;
                    spawnShip();
                } else if (GameData.ships[slot][7] == 2) {
                    GameData.ships[slot][7] = 1;
                    GameData.ships[slot][8] = (short)HG.randomRange(GameData.shipDelayMin, GameData.shipDelayMax);
                } else if (GameData.ships[slot][9] == 0) {
                    // pick the next manoeuvre from the charge level and chance
                    if (GameData.ships[slot][6] < 2500) {
                        GameData.ships[slot][7] = 3;
                    }
                    // Between 2500 and 7500 charge, the chance of a grab run rises linearly. At
                    // 5000 charge it is about 50%.
                    if (GameData.ships[slot][6] >= 2500 && GameData.ships[slot][6] < 7500) {
                        if (GameData.ships[slot][6] > (short)(HG.random(5000) + 2500)) {
                            GameData.ships[slot][7] = 5;
                        } else {
                            GameData.ships[slot][7] = 3;
                        }
                    }
                    if (GameData.ships[slot][6] >= 7500) {
                        // At 7500 charge or more, a steal run competes with a grab run. At the cap
                        // of 10000 a steal is nearly certain.
                        if (GameData.ships[slot][6] > (short)(HG.random(2500) + 7500)) {
                            GameData.ships[slot][7] = 6;
                        } else {
                            GameData.ships[slot][7] = 5;
                        }
                    }

                    // grab run: fly away from the closest floating enemy, or cruise toward the player if none
                    if (GameData.ships[slot][7] == 5) {
                        // 99999 is the sentinel for "no rising enemy at the surface".
                        int nearestDist = 99999;
                        int nearestSign = 0;
                        for (short slot2 = 0; slot2 < GameData.enemyLimit; slot2++) {
                            if (GameData.enemies[slot2][8] == 7 && GameData.enemies[slot2][1] <= 0) {
                                int distX = GameData.enemies[slot2][0] - GameData.ships[slot][0];
                                if (distX > GameData.worldWidth / 2) distX -= GameData.worldWidth;
                                if (distX < -GameData.worldWidth / 2) distX += GameData.worldWidth;

                                // Both signs are tested, so nearestDist ends as the smallest
                                // absolute distance. The sign records which side the target is on.
                                if (distX < nearestDist) {
                                    nearestDist = distX;
                                    nearestSign = 1;
                                }
                                if (-distX < nearestDist) {
                                    nearestDist = -distX;
                                    nearestSign = -1;
                                }
                            }
                        }
                        if (nearestDist == 99999) {
                            int distX = GameData.playerX - GameData.ships[slot][0];
                            if (distX > GameData.worldWidth / 2) distX -= GameData.worldWidth;
                            if (distX < -GameData.worldWidth / 2) distX += GameData.worldWidth;

                            // The charge adds to the cruise speed: 100 extra per 10000 charge.
                            GameData.ships[slot][2] = (short)(HG.randomRange(GameData.shipSpeedMin, GameData.shipSpeedMax) + GameData.ships[slot][6] / 100);
                            if (distX < 0) {
                                GameData.ships[slot][2] = (short)(GameData.ships[slot][2] * -1);
                            }
                            GameData.ships[slot][3] = 0;
                            GameData.ships[slot][9] = 0;
                            GameData.ships[slot][8] = (short)((20 + HG.random(20)) * GameData.tickScale);
                            // With no grab target, the ship falls back to a plain cruise toward
                            // the player on a short timer.
                            GameData.ships[slot][7] = 3;
                        } else {
                            GameData.ships[slot][2] = (short)(HG.randomRange(GameData.shipSpeedMin, GameData.shipSpeedMax) + GameData.ships[slot][6] / 100);
                            // The ship flies away from the target. The grab check then fires as it
                            // passes the grab distance on its way back around the wrapped world,
                            // or after a turn.
                            GameData.ships[slot][2] = (short)(GameData.ships[slot][2] * -nearestSign);
                            GameData.ships[slot][3] = 0;
                            GameData.ships[slot][9] = 0;
                            GameData.ships[slot][8] = (short)(200 * GameData.tickScale);
                        }
                    } else if (GameData.ships[slot][7] == 3) {
                        // cruise in a random direction
                        GameData.ships[slot][2] = (short)(HG.randomRange(GameData.shipSpeedMin, GameData.shipSpeedMax) + GameData.ships[slot][6] / 100);
                        if (HG.random(2) == 0) {
                            GameData.ships[slot][2] = (short)(GameData.ships[slot][2] * -1);
                        }
                        GameData.ships[slot][3] = 0;
                        GameData.ships[slot][9] = 0;
                        // Higher charge gives a shorter cruise. At 10000 charge the timer is 50
                        // ticks; at 0 charge it is 100.
                        GameData.ships[slot][8] = (short)((100 - GameData.ships[slot][6] / 200) * GameData.tickScale);
                    } else if (GameData.ships[slot][7] == 6) {
                        // steal run: fly away from the player
                        int distX = GameData.playerX + GameData.playerCenter * speedMul / speedDiv - GameData.ships[slot][0];
                        if (distX > GameData.worldWidth / 2) distX -= GameData.worldWidth;
                        if (distX < -GameData.worldWidth / 2) distX += GameData.worldWidth;

                        GameData.ships[slot][2] = (short)(HG.randomRange(GameData.shipSpeedMin, GameData.shipSpeedMax) + GameData.ships[slot][6] / 100);
                        if (distX < 0) {
                            GameData.ships[slot][2] = (short)(GameData.ships[slot][2] * -1);
                        }
                        GameData.ships[slot][3] = 0;
                        GameData.ships[slot][9] = 0;
                        GameData.ships[slot][8] = (short)(200 * GameData.tickScale);
                    }
                }
            }
        }
    }

    // Allocate particle pool (5 values per particle)
    public static final void allocParticles() {
        GameData.particles = new short[100][5];
    }

    // Move particles by their velocity; wrap around the background width
    public static final void moveParticles() {
        for (short particleSlot = 0; particleSlot < GameData.particleCount; particleSlot++) {
            // Particles move without the tickScale division that ships use. At higher tickScale
            // they therefore move faster per second.
            GameData.particles[particleSlot][1] = (short)(GameData.particles[particleSlot][1] + GameData.particles[particleSlot][3] * speedMul / speedDiv);
            while (GameData.particles[particleSlot][1] >= 100) {
                GameData.particles[particleSlot][1] = (short)(GameData.particles[particleSlot][1] - 100);
                GameData.particles[particleSlot][0]++;
            }
            while (GameData.particles[particleSlot][1] <= -100) {
                GameData.particles[particleSlot][1] = (short)(GameData.particles[particleSlot][1] + 100);
                GameData.particles[particleSlot][0]--;
            }
            // The wrap relies on x staying above -backgroundWidth; one step per tick ensures this.
            GameData.particles[particleSlot][0] = (short)((GameData.particles[particleSlot][0] + GameData.backgroundWidth) % GameData.backgroundWidth);
        }
    }

    // Scatter particles randomly with random y and a wind-based speed
    public static final void initParticles() {
        for (short particleSlot = 0; particleSlot < GameData.particleCount; particleSlot++) {
            GameData.particles[particleSlot][0] = (short)HG.random(GameData.backgroundWidth);
            GameData.particles[particleSlot][4] = 0;
            // Particles start within the band below particleTop, raised by the cloud sprite's
            // height.
            GameData.particles[particleSlot][2] = (short)(HG.random(GameData.particleBand) + GameData.particleTop - HG.spriteData[(GameData.cloudSprite + GameData.particles[particleSlot][4]) * 12 + 5]);
            // Particles higher in the band drift faster. Example: band 100, y at the top, wind 80
            // gives a speed of 80 to 99; at the bottom of the band the speed is 0. wind/4 must be
            // positive for the random call.
            int speed = (HG.random(GameData.wind / 4) + GameData.wind) * (GameData.particleBand - (GameData.particles[particleSlot][2] - GameData.particleTop)) / GameData.particleBand;
            GameData.particles[particleSlot][3] = (short)speed;
        }
    }

    // Reset particle speed based on layer depth and wind
    public static final void resetParticleSpeed() {
        for (short particleSlot = 0; particleSlot < GameData.particleCount; particleSlot++) {
            int speed = (HG.random(GameData.wind / 4) + GameData.wind) * (GameData.particleBand - (GameData.particles[particleSlot][2] - GameData.particleTop)) / GameData.particleBand;
            GameData.particles[particleSlot][3] = (short)speed;
        }
    }

    // Pick the cloud sprite by level type (+3 for types 1 and 5, +6 for types 3 and 4) and show it
    public static final void showBackgroundTile(int levelType) {
        // Cloud sprite sets are 3 apart. Level types not listed keep the base set.
        GameData.cloudSprite = 178;
        if (levelType == 1 || levelType == 5) {
            GameData.cloudSprite += 3;
        }
        if (levelType == 3 || levelType == 4) {
            GameData.cloudSprite += 6;
        }
        // Only the first sprite of the set is made visible.
        HG.spriteData[(GameData.cloudSprite + 0) * 12 + 11] = 1;
    }

    // Allocate enemy pool and star array
    public static final void allocEnemies() {
        GameData.enemies = new short[100][12];
        GameData.stars = new short[20][4];
    }

    // Allocate enemy type table (15 values per type)
    public static final void allocUpgrades() {
        // Row 0 is never set by initUpgradeTable and stays all zero. Enemy type 0 means "free
        // slot" elsewhere.
        GameData.enemyTypes = new short[13][15];
        initUpgradeTable();
    }

    // Set base values for enemy types 1 to 3
    public static final void initUpgradeTable() {
        // Columns 1..3 are chase/patrol/drift weights for the AI. Columns 4 and 5 are the top and
        // bottom height as a percent of depth. Columns 6 and 7 are the minimum and maximum speed.
        // Columns 8 and 9 are the score range.
        GameData.enemyTypes[1][0] = 25;
        GameData.enemyTypes[1][2] = 25;
        GameData.enemyTypes[1][1] = 50;
        GameData.enemyTypes[1][3] = 25;
        GameData.enemyTypes[1][4] = 0;
        GameData.enemyTypes[1][5] = 90;
        GameData.enemyTypes[1][6] = 50;
        GameData.enemyTypes[1][7] = 100;
        GameData.enemyTypes[1][8] = 8;
        GameData.enemyTypes[1][9] = 12;
        GameData.enemyTypes[2][0] = 10;
        GameData.enemyTypes[2][2] = 50;
        GameData.enemyTypes[2][1] = 75;
        GameData.enemyTypes[2][3] = 50;
        GameData.enemyTypes[2][4] = 30;
        GameData.enemyTypes[2][5] = 90;
        GameData.enemyTypes[2][6] = 100;
        GameData.enemyTypes[2][7] = 200;
        GameData.enemyTypes[2][8] = 6;
        GameData.enemyTypes[2][9] = 9;
        GameData.enemyTypes[3][0] = 10;
        GameData.enemyTypes[3][2] = 75;
        GameData.enemyTypes[3][1] = 50;
        GameData.enemyTypes[3][3] = 75;
        GameData.enemyTypes[3][4] = 60;
        GameData.enemyTypes[3][5] = 90;
        GameData.enemyTypes[3][6] = 50;
        GameData.enemyTypes[3][7] = 100;
        GameData.enemyTypes[3][8] = 12;
        GameData.enemyTypes[3][9] = 16;
    }

    // Hide all enemy sprites, then show those of spawnable types and the mission type
    public static final void refreshIconVisibility() {
        // hide sprites of kind 7
        int slot = HG.spriteImages.length;
        while (--slot >= 0) {
            if (HG.spriteData[slot * 12 + 8] == 7) {
                HG.spriteData[slot * 12 + 11] = 0;
            }
        }

        // show the sprites of enemy types that can spawn
        for (int itemIdx = 1; itemIdx < 12; itemIdx++) {
            if (GameData.enemyTypes[itemIdx][11] > 0) {
                // Enemy type n uses sprite 133+n-1. Each sprite record is 12 shorts, and entry 11
                // is the visibility flag.
                HG.spriteData[(133 + itemIdx - 1) * 12 + 11] = 1;
            }
        }

        // show the mission's enemy type
        if ((GameData.missionFlags & 0x70) == 16) {
            short dropType = (short)(GameData.missionFlags & 0xf);
            HG.spriteData[(133 + dropType - 1) * 12 + 11] = 1;
        }
    }

    // Spread stars evenly across the map with random height and depth
    public static final void initStars(byte count) {
        for (byte starIdx = 0; starIdx < count; starIdx++) {
            // Stars are placed from 8 scaled units above the top down to the view height.
            short startY = (short)(HG.random(GameData.viewHeight) - 8 * speedMul / speedDiv);
            // One star per equal section of the world, so they never cluster. A count of 0 would
            // divide by zero.
            short startX = (short)(HG.random(GameData.worldWidth / count) + GameData.worldWidth / count * starIdx);
            GameData.stars[starIdx][0] = startX;
            GameData.stars[starIdx][1] = startY;
            GameData.stars[starIdx][2] = 1;
            // Column 3 is a star's depth, 25..100. It is used as a speed divisor for enemies
            // heading toward the star.
            GameData.stars[starIdx][3] = (short)HG.randomRange(25, 100);
        }
    }

    // Roll the score value of each enemy type
    public static final void rollUpgradeCosts() {
        for (int lvl = 0; lvl < 12; lvl++) {
            // Row 0 is rolled too; with both bounds zero its value stays 0.
            GameData.enemyTypes[lvl][10] = (short)HG.randomRange(GameData.enemyTypes[lvl][8], GameData.enemyTypes[lvl][9]);
        }
    }

    // Reset caught counters and compute each type's height limits
    public static final void resetUpgradeCounters() {
        for (int lvl = 0; lvl < 12; lvl++) {
            GameData.enemyTypes[lvl][12] = 0;
            // Heights are measured against the view height minus an 8-unit margin. Example: depth
            // 200 with limits 30% and 90% gives a band of 60..180.
            short depth = (short)(GameData.viewHeight - 8 * speedMul / speedDiv);
            GameData.enemyTypes[lvl][14] = (short)(depth * GameData.enemyTypes[lvl][5] / 100);
            GameData.enemyTypes[lvl][13] = (short)(depth * GameData.enemyTypes[lvl][4] / 100);
        }
    }

    // Configure new stage: reset counters, place stars, spawn the first enemies
    public static final void startStage() {
        resetUpgradeCounters();

        // star count proportional to map width
        GameData.starCount = (byte)(GameData.worldWidth * speedDiv / speedMul / 250 + 1);
        if (GameData.starCount >= 20) {
            GameData.starCount = 19;
        }
        initStars(GameData.starCount);

        for (short enemyIdx = 0; enemyIdx < GameData.initialEnemies; enemyIdx++) {
            spawnRandomEnemy(false);
        }

        GameData.respawnTimer = GameData.respawnDelay;
        GameData.spawnTimer = GameData.spawnInterval;
    }

    // Put an enemy into the rising state
    public static final void setEnemyDead(int enemyIdx) {
        // State 7 is "rising". The enemy drifts up to the surface, where the player can catch it.
        GameData.enemies[enemyIdx][8] = 7;
        GameData.enemies[enemyIdx][5] = 0;
        GameData.enemies[enemyIdx][6] = (short)(-35 * speedMul / speedDiv);
    }

    // AI for one enemy: follow another enemy, head for a star, or drift randomly
    public static final void updateEnemyAI(short enemyIdx) {
        int chase = 0;
        if (GameData.enemies[enemyIdx][8] != 7) {
            // a following enemy keeps following while its timer runs
            if (GameData.enemies[enemyIdx][8] == 4 && GameData.enemies[enemyIdx][9] > 0) {
                chase = 1;
            }

            // knocked-back enemy slows down
            if (GameData.enemies[enemyIdx][8] == 6) {
                // Knock-back decays by 5% each AI call, not every frame, because the AI is
                // staggered across ticks.
                GameData.enemies[enemyIdx][5] = (short)((GameData.enemies[enemyIdx][5] * 95) / 100);
                GameData.enemies[enemyIdx][6] = (short)((GameData.enemies[enemyIdx][6] * 95) / 100);
            }

            if (GameData.enemies[enemyIdx][9] <= 0 || chase != 0) {
                GameData.enemies[enemyIdx][10] = 0;
                // Each behaviour draws a random score weighted by the type's chase/patrol/drift
                // columns, and the highest score wins. A weight of 0 must be avoided if HG.random
                // requires a positive bound.
                short chaseChance = (short)HG.random(GameData.enemyTypes[GameData.enemies[enemyIdx][4]][1]);
                short patrolChance = (short)HG.random(GameData.enemyTypes[GameData.enemies[enemyIdx][4]][2]);
                short centerChance = (short)HG.random(GameData.enemyTypes[GameData.enemies[enemyIdx][4]][3]);

                if ((chaseChance >= patrolChance && chaseChance >= centerChance) || chase != 0) {
                    // copy the velocity of the closest wandering enemy
                    short chaseVal = 9999;
                    short chaseIdx = 0;
                    for (short tgt = 0; tgt < GameData.enemyLimit; tgt++) {
                        // Only wanderers (3) and star-seekers (5) can be followed. A follower
                        // therefore never chains onto another follower.
                        if (GameData.enemies[tgt][8] == 3 || GameData.enemies[tgt][8] == 5) {
                            short cdx;
                            if (GameData.enemies[enemyIdx][0] > GameData.enemies[tgt][0]) {
                                cdx = (short)(GameData.enemies[enemyIdx][0] - GameData.enemies[tgt][0]);
                            } else {
                                cdx = (short)(GameData.enemies[tgt][0] - GameData.enemies[enemyIdx][0]);
                            }
                            short cdst;
                            if (GameData.enemies[enemyIdx][1] > GameData.enemies[tgt][1]) {
                                // This distance is the Manhattan distance without the world wrap.
                                // Targets within 10 are ignored so an enemy does not copy itself
                                // or a close neighbour.
                                cdst = (short)(cdx + (short)(GameData.enemies[enemyIdx][1] - GameData.enemies[tgt][1]));
                            } else {
                                cdst = (short)(cdx + (short)(GameData.enemies[tgt][1] - GameData.enemies[enemyIdx][1]));
                            }
                            if (cdst < chaseVal && cdst > 10) {
                                chaseVal = cdst;
                                chaseIdx = tgt;
                            }
                        }
                    }
                    // If no target is found, chaseIdx stays 0 and the enemy copies slot 0's
                    // velocity.
                    short vx = GameData.enemies[chaseIdx][5];
                    short vy = GameData.enemies[chaseIdx][6];
                    GameData.enemies[enemyIdx][5] = vx;
                    GameData.enemies[enemyIdx][6] = vy;
                    GameData.enemies[enemyIdx][8] = 4;
                    if (chase == 0) {
                        GameData.enemies[enemyIdx][9] = (short)((100 - centerChance) * 1 * GameData.tickScale);
                        return;
                    }
                } else {
                    if (patrolChance >= chaseChance && patrolChance >= centerChance) {
                        // head for a random star at least 100 away
                        short starDist = 0;
                        short starIdx = 0;
                        // Stars are re-rolled until one is at least 100 away horizontally, without
                        // the world wrap. If every star lies within 100 this loop never ends.
                        while (starDist < 100) {
                            starIdx = (short)HG.random(GameData.starCount);
                            if (GameData.enemies[enemyIdx][0] > GameData.stars[starIdx][0]) {
                                starDist = (short)(GameData.enemies[enemyIdx][0] - GameData.stars[starIdx][0]);
                                continue;
                            }
                            starDist = (short)(GameData.stars[starIdx][0] - GameData.enemies[enemyIdx][0]);
                        }
                        short dx = (short)(GameData.stars[starIdx][0] - GameData.enemies[enemyIdx][0]);
                        // Division by the star's depth (25..100) scales the trip. A deep star
                        // (100) gives a quarter of the speed that a near one (25) gives.
                        short dy = (short)((GameData.stars[starIdx][1] - GameData.enemies[enemyIdx][1]) * 25 / GameData.stars[starIdx][3]);
                        if (dx > GameData.worldWidth / 2) {
                            dx -= GameData.worldWidth;
                        }
                        if (dx < -GameData.worldWidth / 2) {
                            dx += GameData.worldWidth;
                        }
                        short vx = (short)(dx * 25 / GameData.stars[starIdx][3]);

                        // split the trip into steps no faster than the type's top speed
                        short steps = 1;
                        // Speed is capped by splitting the trip into equal steps. Example: vx 450
                        // with a top speed of 200 gives steps = 3 and a step speed of 150.
                        if (vx > GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7]) {
                            steps = (short)(vx / GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7] + 1);
                        }
                        if (vx < -GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7]) {
                            steps = (short)((vx / GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7] - 1) * -1);
                        }
                        short stepVx = (short)(vx / steps);
                        short stepVy = (short)(dy / steps);
                        short stepTime = (short)(centerChance / steps);
                        short steps2 = 1;
                        // The vertical part is capped the same way, after the horizontal split has
                        // been applied.
                        if (stepVy > GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7]) {
                            steps2 = (short)(stepVy / GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7] + 1);
                        }
                        if (stepVy < -GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7]) {
                            steps2 = (short)((stepVy / GameData.enemyTypes[GameData.enemies[enemyIdx][4]][7] - 1) * -1);
                        }
                        short finalVx = (short)(stepVx / steps2);
                        short finalVy = (short)(stepVy / steps2);
                        short finalTime = (short)(stepTime / steps2);
                        GameData.enemies[enemyIdx][5] = finalVx;
                        GameData.enemies[enemyIdx][6] = finalVy;
                        // The timer comes from the drift roll (centerChance) after the splits, so
                        // long trips re-decide sooner.
                        GameData.enemies[enemyIdx][9] = (short)((100 - finalTime) * 1 * GameData.tickScale);
                        GameData.enemies[enemyIdx][8] = 5;
                        return;
                    }

                    // drift with a random heading
                    short cdr = (short)(HG.random(100) + 50);
                    if (HG.random(2) == 0) {
                        cdr *= -1;
                    }
                    short cdv = (short)HG.random(75);
                    if (HG.random(2) == 0) {
                        cdv *= -1;
                    }
                    GameData.enemies[enemyIdx][5] = cdr;
                    GameData.enemies[enemyIdx][6] = cdv;
                    GameData.enemies[enemyIdx][9] = (short)((100 - centerChance) * 1 * GameData.tickScale);
                    GameData.enemies[enemyIdx][8] = 3;
                }
            }
        }
    }

    // Drive all enemies: movement, rising and being caught, AI, star twinkle and respawning
    public static final void updateEnemies() {
        // This is the player's centre in world x. It is used to test whether a surfacing enemy
        // lies under the catcher.
        short cameraX = (short)(GameData.playerX + GameData.playerCenter * speedMul / speedDiv);
        for (short enemyIdx = 0; enemyIdx < GameData.enemyLimit; enemyIdx++) {
            if (GameData.enemies[enemyIdx][4] != 0) {
                GameData.enemies[enemyIdx][9]--;

                // move during the first three animation frames; hold during the fourth
                if (GameData.enemies[enemyIdx][7] / GameData.tickScale < 3) {
                    GameData.enemies[enemyIdx][7] = (short)((GameData.enemies[enemyIdx][7] + 1) % (3 * GameData.tickScale));
                    GameData.enemies[enemyIdx][2] = (short)(GameData.enemies[enemyIdx][2] + GameData.enemies[enemyIdx][5] * speedMul / (speedDiv * GameData.tickScale));
                    GameData.enemies[enemyIdx][3] = (short)(GameData.enemies[enemyIdx][3] + GameData.enemies[enemyIdx][6] * speedMul / (speedDiv * GameData.tickScale));
                } else {
                    GameData.enemies[enemyIdx][7] = (short)((GameData.enemies[enemyIdx][7] + 1) % (4 * GameData.tickScale));
                }

                // flush fractional world position accumulators
                while (GameData.enemies[enemyIdx][2] >= 100) {
                    GameData.enemies[enemyIdx][2] = (short)(GameData.enemies[enemyIdx][2] - 100);
                    GameData.enemies[enemyIdx][0]++;
                }
                while (GameData.enemies[enemyIdx][2] <= -100) {
                    GameData.enemies[enemyIdx][2] = (short)(GameData.enemies[enemyIdx][2] + 100);
                    GameData.enemies[enemyIdx][0]--;
                }
                while (GameData.enemies[enemyIdx][3] >= 100) {
                    GameData.enemies[enemyIdx][3] = (short)(GameData.enemies[enemyIdx][3] - 100);
                    GameData.enemies[enemyIdx][1]++;
                }
                while (GameData.enemies[enemyIdx][3] <= -100) {
                    GameData.enemies[enemyIdx][3] = (short)(GameData.enemies[enemyIdx][3] + 100);
                    GameData.enemies[enemyIdx][1]--;
                }

                // wrap world x; bounce at the upper limit, or handle a rising enemy at the top
                GameData.enemies[enemyIdx][0] = (short)((GameData.enemies[enemyIdx][0] + GameData.worldWidth) % GameData.worldWidth);
                // Above the type's top height while moving up, non-rising enemies bounce. Rising
                // ones are handled at the surface.
                if (GameData.enemies[enemyIdx][1] < GameData.enemyTypes[GameData.enemies[enemyIdx][4]][13] && GameData.enemies[enemyIdx][6] < 0) {
                    if (GameData.enemies[enemyIdx][8] != 7) {
                        GameData.enemies[enemyIdx][6] = (short)(GameData.enemies[enemyIdx][6] * -1);
                    } else if (GameData.enemies[enemyIdx][1] <= -HG.spriteData[(133 + (GameData.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2) {
                        if (GameData.enemies[enemyIdx][1] + 2 * speedMul / speedDiv >= -HG.spriteData[(133 + (GameData.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2) {
                            // floating at the surface: pulled up when the player is above it
                            GameData.enemies[enemyIdx][1] = (short)(-HG.spriteData[(133 + (GameData.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2);
                            // Three tests cover the player within 12 scaled units directly, or
                            // across either side of the world seam.
                            if (((GameData.enemies[enemyIdx][0] < cameraX + 12 * speedMul / speedDiv) && (GameData.enemies[enemyIdx][0] > cameraX - 12 * speedMul / speedDiv))
                                || ((GameData.enemies[enemyIdx][0] - GameData.worldWidth < cameraX + 12 * speedMul / speedDiv) && (GameData.enemies[enemyIdx][0] - GameData.worldWidth > cameraX - 12 * speedMul / speedDiv))
                                || ((GameData.enemies[enemyIdx][0] + GameData.worldWidth < cameraX + 12 * speedMul / speedDiv) && (GameData.enemies[enemyIdx][0] + GameData.worldWidth > cameraX - 12 * speedMul / speedDiv))
                            ) {
                                if (GameData.caughtEnemies < GameData.catchGoal) {
                                    // While the catch goal is not yet met, the enemy is yanked up
                                    // with the speed needed to reach the hook above the cable.
                                    GameData.enemies[enemyIdx][6] = (short)(100 * ((-GameData.cableHeight - GameData.hookHeight) / 5));
                                    GameData.enemies[enemyIdx][1] = (short)(GameData.enemies[enemyIdx][1] - 3 * speedMul / speedDiv);
                                }
                            }
                        } else if (GameData.enemies[enemyIdx][1] < -(GameData.cableHeight + GameData.hookHeight)) {
                            // caught: award score and check mission progress
                            GameData.enemyTypes[GameData.enemies[enemyIdx][4]][12]++;
                            GameData.score += GameData.enemyTypes[GameData.enemies[enemyIdx][4]][10];
                            if (GameData.tutorialStep >= 10 && GameData.tutorialStep <= 12) {
                                GameData.tutorialProgress++;
                            }
                            setPhase((short)4);
                            // Mission kinds 32 and 80 count catches of the mission type. The
                            // reward fires once, exactly when the count reaches the target.
                            if ((GameData.missionFlags & 0x70) == 32 || (GameData.missionFlags & 0x70) == 80) {
                                if (GameData.enemies[enemyIdx][4] == (GameData.missionFlags & 0xf)) {
                                    GameData.missionCounter++;
                                    if (GameData.missionCounter == GameData.missionTarget) {
                                        GameData.score += GameData.missionReward;
                                        GameData.missionMessageTimer = 30;
                                        setPhase((short)7);
                                    }
                                }
                            }
                            if ((GameData.missionFlags & 0x70) == 16) {
                                if (GameData.enemies[enemyIdx][4] == (GameData.missionFlags & 0xf)) {
                                    GameData.score += GameData.missionReward;
                                    GameData.missionMessageTimer = 30;
                                    setPhase((short)7);
                                }
                            }
                            // pendingEnemies queues a replacement spawn in the loop below.
                            GameData.caughtEnemies++;
                            GameData.pendingEnemies++;
                            if (GameData.achievements[8][0] == 0) {
                                if (GameData.enemies[enemyIdx][4] == GameData.achievementEnemyType) {
                                    GameData.achievements[8][1] = 99999;
                                }
                            }
                            // Clearing the type frees the slot.
                            GameData.enemies[enemyIdx][4] = 0;
                            // Reaching the catch goal starts the goal sequence once, halts every
                            // subsystem and places the banner 250 scaled units right of the
                            // centre. The sequence is skipped when currentLevel is 0.
                            if (GameData.caughtEnemies >= GameData.catchGoal) {
                                if (GameData.currentLevel != 0) {
                                    if (!GameData.goalSequence) {
                                        GameData.goalSequence = true;
                                        GameData.goalStage = 1;
                                        GameData.goalX = GameData.screenWidth / 2 + 250 * speedMul / speedDiv;
                                        GameData.haltShips = true;
                                        GameData.haltEnemies = true;
                                        GameData.haltRockets = true;
                                        GameData.haltDrops = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Below the type's bottom height while moving down, the enemy bounces.
                if (GameData.enemies[enemyIdx][1] > GameData.enemyTypes[GameData.enemies[enemyIdx][4]][14] && GameData.enemies[enemyIdx][6] > 0) {
                    GameData.enemies[enemyIdx][6] = (short)(GameData.enemies[enemyIdx][6] * -1);
                }

                // stagger AI decisions across ticks
                if (enemyIdx % 5 == GameData.frameCounter % 5) {
                    updateEnemyAI(enemyIdx);
                }
            }
        }

        // twinkle stars: restart their depth when it runs low
        for (short starIdx = 0; starIdx < GameData.starCount; starIdx++) {
            // The star depth runs down each frame and is re-rolled at 25. This changes how fast
            // enemies reach the star.
            GameData.stars[starIdx][3]--;
            if (GameData.stars[starIdx][3] < 25) {
                GameData.stars[starIdx][3] = (short)HG.randomRange(25, 100);
            }
        }

        // regular spawning
        GameData.spawnTimer--;
        // The spawn timer adds one off-screen enemy per interval.
        if (GameData.spawnTimer <= 0) {
            GameData.spawnTimer = GameData.spawnInterval;
            spawnRandomEnemy(true);
        }

        // replace removed enemies
        if (GameData.pendingEnemies > 0) {
            // Replacements are spawned one per respawn delay until the queue is empty.
            GameData.respawnTimer--;
            if (GameData.respawnTimer <= 0) {
                GameData.respawnTimer = GameData.respawnDelay;
                spawnRandomEnemy(true);
                GameData.pendingEnemies--;
            }
        }
    }

    // Spawn one rising enemy at given world x position from free slot
    public static final void spawnEnemy(short enemyType, short worldX) {
        short freeSlot = 0;
        // The same free-slot scan as for ships. When every slot is busy, the call does nothing.
        while (GameData.enemies[freeSlot][4] != 0 && freeSlot < GameData.enemyLimit - 1) {
            freeSlot++;
        }
        if (GameData.enemies[freeSlot][4] == 0) {
            GameData.enemies[freeSlot][4] = enemyType;
            GameData.enemies[freeSlot][8] = 7;
            GameData.enemies[freeSlot][9] = 0;
            GameData.enemies[freeSlot][0] = worldX;
            // The enemy starts at the surface line with a small upward speed in the rising state,
            // so it can be caught right away.
            GameData.enemies[freeSlot][1] = (short)(-HG.spriteData[(133 + (GameData.enemies[freeSlot][4] - 1)) * 12 + 5] / 2);
            GameData.enemies[freeSlot][10] = 0;
            GameData.enemies[freeSlot][5] = 0;
            GameData.enemies[freeSlot][6] = (short)(-20 * speedMul / speedDiv);
            GameData.enemies[freeSlot][7] = 0;
        }
    }

    // Health given to a mission target enemy
    public static final int getLevelCount() {
        return GameData.missionEnemyHealth;
    }

    // Spawn an enemy of a weighted random type; optionally keep it off screen
    public static final void spawnRandomEnemy(boolean nearPlayer) {
        // When every slot is taken, nothing spawns and the mission counter is not advanced.
        short freeSlot = 0;
        while (GameData.enemies[freeSlot][4] != 0 && freeSlot < GameData.enemyLimit - 1) {
            freeSlot++;
        }
        if (GameData.enemies[freeSlot][4] == 0) {
            int health = 0;
            short rankRoll = (short)HG.random(100);
            short enemyType;
            // Column 11 is a cumulative chance threshold, and the first type whose threshold
            // reaches the roll is chosen. The table must end with a threshold of 99 or more, or
            // the loop runs past row 12.
            for (enemyType = 0; GameData.enemyTypes[enemyType][11] < rankRoll; enemyType++) {
            }

            // the mission enemy appears once the counter reaches the target
            if ((GameData.missionFlags & 0x70) == 16) {
                // The single-target mission counts spawns. The spawn that reaches the target is
                // replaced by the mission type with its extra health.
                GameData.missionCounter++;
                if (GameData.missionCounter == GameData.missionTarget) {
                    enemyType = (short)(GameData.missionFlags & 0xf);
                    health = getLevelCount();
                }
            }
            GameData.enemies[freeSlot][2] = 0;
            GameData.enemies[freeSlot][3] = 0;
            GameData.enemies[freeSlot][4] = enemyType;
            GameData.enemies[freeSlot][11] = (short)health;
            // A random phase keeps enemies from all moving on the same frame.
            GameData.enemies[freeSlot][7] = (short)(HG.random(3) * GameData.tickScale);

            // Enemies that fail this roll keep old position, velocity and state columns from the
            // slot's previous occupant.
            if (HG.random(100) < GameData.spawnChance) {
                short spawnY = (short)HG.random(GameData.viewHeight);
                short spawnX = (short)HG.random(GameData.worldWidth);
                // spawnX is moved into the camera's wrap frame so that the on-screen test below
                // works across the seam.
                short relevantRange = (short)(spawnX - GameData.cameraX);
                if (relevantRange > GameData.worldWidth / 2) {
                    spawnX -= GameData.worldWidth;
                }
                if (relevantRange < -GameData.worldWidth / 2) {
                    spawnX += GameData.worldWidth;
                }
                // reroll while the position is on screen
                while (spawnX > GameData.cameraX && spawnX < GameData.cameraX + GameData.screenWidth && nearPlayer) {
                    spawnX = (short)HG.random(GameData.worldWidth);
                    relevantRange = (short)(spawnX - GameData.cameraX);
                    if (relevantRange > GameData.worldWidth / 2) {
                        spawnX -= GameData.worldWidth;
                    }
                    if (relevantRange < -GameData.worldWidth / 2) {
                        spawnX += GameData.worldWidth;
                    }
                }

                GameData.enemies[freeSlot][0] = spawnX;
                GameData.enemies[freeSlot][1] = spawnY;
                // Horizontal speed lies between the type's minimum and maximum. Vertical speed is
                // up to half the maximum; both get a random sign.
                GameData.enemies[freeSlot][5] = (short)HG.randomRange(GameData.enemyTypes[enemyType][6], GameData.enemyTypes[enemyType][7]);
                if (HG.random(2) == 0) {
                    GameData.enemies[freeSlot][5] = (short)(GameData.enemies[freeSlot][5] * -1);
                }
                GameData.enemies[freeSlot][6] = (short)HG.random(GameData.enemyTypes[enemyType][7] / 2);
                if (HG.random(2) == 0) {
                    GameData.enemies[freeSlot][6] = (short)(GameData.enemies[freeSlot][6] * -1);
                }
                GameData.enemies[freeSlot][8] = 0;
                GameData.enemies[freeSlot][9] = 0;
            }
        }
    }

    // Allocate effect pool
    public static final void allocEffects() {
        GameData.effects = new short[100][6];
    }

    // Step each active effect's grow/shrink animation and movement
    public static final void updateEffects() {
        // Column 3 is the current size (0 = free) and column 4 the target size. Column 5 is the
        // tick countdown to the next size step.
        for (short effectIdx = 0; effectIdx < 100; effectIdx++) {
            if (GameData.effects[effectIdx][3] > 0) {
                GameData.effects[effectIdx][5]--;
                if (GameData.effects[effectIdx][5] <= 0) {
                    if (GameData.effects[effectIdx][3] < GameData.effects[effectIdx][4]) {
                        GameData.effects[effectIdx][3]++;
                        // After reaching the target size, the effect holds 8 ticks per step as it
                        // shrinks back to 0. Setting the target to 0 sends later steps into the
                        // shrink branch.
                        if (GameData.effects[effectIdx][3] >= GameData.effects[effectIdx][4]) {
                            GameData.effects[effectIdx][4] = 0;
                            GameData.effects[effectIdx][5] = 8;
                        } else {
                            GameData.effects[effectIdx][5] = 1;
                        }
                    } else {
                        GameData.effects[effectIdx][3]--;
                        GameData.effects[effectIdx][5] = 8;
                    }
                }
                // Column 2 is a horizontal speed in hundredths. The effect has no y position, so
                // its height is left to the renderer.
                GameData.effects[effectIdx][1] = (short)(GameData.effects[effectIdx][1] + GameData.effects[effectIdx][2] * speedMul / speedDiv);
                while (GameData.effects[effectIdx][1] >= 100) {
                    GameData.effects[effectIdx][1] = (short)(GameData.effects[effectIdx][1] - 100);
                    GameData.effects[effectIdx][0]++;
                }
                while (GameData.effects[effectIdx][1] <= -100) {
                    GameData.effects[effectIdx][1] = (short)(GameData.effects[effectIdx][1] + 100);
                    GameData.effects[effectIdx][0]--;
                }
            }
        }
    }

    // Spawn an effect at x with a horizontal speed and a target size
    public static final void spawnEffect(short worldX, short worldY, short effectType) {
        // The scan stops at 99, so the last slot is checked even when busy. The check below skips
        // the spawn when it is.
        short freeSlot = 0;
        while (freeSlot < 99 && GameData.effects[freeSlot][3] > 0) {
            freeSlot++;
        }
        if (GameData.effects[freeSlot][3] == 0) {
            GameData.effects[freeSlot][0] = worldX;
            // The worldY parameter is stored as the horizontal speed: the callers pass ±250..350
            // here.
            GameData.effects[freeSlot][2] = worldY;
            GameData.effects[freeSlot][3] = 1;
            GameData.effects[freeSlot][4] = effectType;
            GameData.effects[freeSlot][5] = 1;
        }
    }

    // Allocate rocket pool (9 values per rocket)
    public static final void allocRockets() {
        GameData.rockets = new short[25][9];
    }

    // Allocate combo tier and kill history tables
    public static final void initScoreTables() {
        GameData.comboTiers = new short[8][3];
        GameData.killHistory = new short[20];
        resetScoreTables();
    }

    // Zero the combo counters and kill history and set tier thresholds and rewards
    public static final void resetScoreTables() {
        for (short comboIdx = 0; comboIdx < 8; comboIdx++) {
            GameData.comboTiers[comboIdx][0] = 0;
        }
        for (short comboIdx = 0; comboIdx < 20; comboIdx++) {
            GameData.killHistory[comboIdx] = 0;
        }

        // each tier: kill count threshold, reward
        GameData.comboTiers[0][1] = 2;
        // Tiers 0-3 are checked by updateRocket: 2, 4, 7 and 10 kills give 1, 3, 5 and 8 score
        // units.
        GameData.comboTiers[0][2] = (short)(1 * GameData.comboScoreUnit);
        GameData.comboTiers[1][1] = 4;
        GameData.comboTiers[1][2] = (short)(3 * GameData.comboScoreUnit);
        GameData.comboTiers[2][1] = 7;
        GameData.comboTiers[2][2] = (short)(5 * GameData.comboScoreUnit);
        GameData.comboTiers[3][1] = 10;
        GameData.comboTiers[3][2] = (short)(8 * GameData.comboScoreUnit);
        GameData.comboTiers[4][1] = 2;
        GameData.comboTiers[4][2] = (short)(5 * GameData.comboScoreUnit);
        GameData.comboTiers[5][1] = 3;
        GameData.comboTiers[5][2] = (short)(7 * GameData.comboScoreUnit);
        GameData.comboTiers[6][1] = 4;
        GameData.comboTiers[6][2] = (short)(10 * GameData.comboScoreUnit);
        GameData.comboTiers[7][1] = 5;
        GameData.comboTiers[7][2] = (short)(15 * GameData.comboScoreUnit);
    }

    // Change phase when it has at least the current priority, and set its timer
    public static final void setPhase(short newPhase) {
        // A phase is set only if it ranks at least as high as the current one, or is a low phase
        // 0-2. Low phases step a high phase (6 or more) down one level instead of replacing it, so
        // banners wind down gradually.
        if (newPhase >= GameData.phase || newPhase < 3) {
            if (GameData.phase >= 6 && newPhase <= 2) {
                if (GameData.phase > 6) {
                    // Above 6, a low phase only decrements. At exactly 6 it drops to 3.
                    GameData.phase--;
                } else {
                    GameData.phase = 3;
                }
                GameData.phaseTimer = 5;
            } else {
                GameData.phase = (byte)newPhase;
                if (GameData.phase <= 2) {
                    GameData.phaseTimer = 10;
                }
                if (GameData.phase == 3) {
                    GameData.phaseTimer = 20;
                }
                if (GameData.phase == 4) {
                    GameData.phaseTimer = 10;
                }
                if (GameData.phase == 5) {
                    GameData.phaseTimer = 20;
                }
                if (GameData.phase >= 6) {
                    GameData.phaseTimer = (byte)GameData.ticksPerSecond;
                }
            }
            if (GameData.tutorialStep > 0) {
                // The tutorial halves every phase duration.
                GameData.phaseTimer /= 2;
            }
            // The result is a byte. A timer over 127 after scaling wraps negative.
            GameData.phaseTimer = (byte)(GameData.phaseTimer * GameData.tickScale);
        }
    }

    // Allocate splash pool
    public static final void allocCombo() {
        GameData.splashes = new short[10][2];
    }

    // Advance splash animations and free finished ones
    public static final void updateCombo() {
        for (short slot = 0; slot < 10; slot++) {
            if (GameData.splashes[slot][1] != 0) {
                GameData.splashes[slot][1]++;
                // Splashes play 4 frames, then free their slot.
                if (GameData.splashes[slot][1] > 4) {
                    GameData.splashes[slot][1] = 0;
                }
            }
        }
    }

    // Start a splash animation at x in a free slot
    public static final void addCombo(int multiplier) {
        short newSlot = 0;
        // The scan stops at 9, so slot 9 is tested even when busy. When all ten slots are busy,
        // the splash is dropped.
        while (GameData.splashes[newSlot][1] != 0 && newSlot < 9) {
            newSlot++;
        }
        if (GameData.splashes[newSlot][1] == 0) {
            GameData.splashes[newSlot][1] = 1;
            GameData.splashes[newSlot][0] = (short)multiplier;
        }
    }

    // Copy the weapon flags of a level row, marking flagged weapons as available
    public static final void loadRowPalette(int levelRow) {
        for (int colorIdx = 0; colorIdx < 20; colorIdx++) {
            GameData.weaponFlags[colorIdx] = GameData.levelTable[levelRow][44 + colorIdx];
            // Bits 0-4 non-zero or bit 5 set both end with bit 5 set, so bit 5 means "weapon
            // available" after loading.
            if ((GameData.weaponFlags[colorIdx] & 0x1f) > 0 || ((GameData.weaponFlags[colorIdx] & 0x20) != 0)) {
                GameData.weaponFlags[colorIdx] = (byte)(GameData.weaponFlags[colorIdx] | 0x20);
            }
        }
    }

    // Allocate the ammo table and clear the weapon selection
    public static final void resetLaneState() {
        GameData.ammo = new short[21];
        GameData.lastStandardWeapon = 0;
        GameData.currentWeapon = 0;
    }

    // Select the first weapon with ammo, and remember the first standard one (up to 9)
    public static final void findFirstLane() {
        short laneIdx = 0;
        // There is no upper bound. With all ammo zero, this runs past the end of the 21-entry
        // table.
        while (GameData.ammo[laneIdx] == 0) {
            laneIdx++;
        }
        GameData.currentWeapon = (byte)laneIdx;
        laneIdx = 0;
        // The second scan stops past 9, so only weapons 0-9 can become the standard weapon.
        while (GameData.ammo[laneIdx] == 0 && laneIdx <= 9) {
            laneIdx++;
        }
        if (laneIdx <= 9) {
            GameData.lastStandardWeapon = laneIdx;
        }
    }

    // Return the next weapon with ammo, cycling 1-9, 13-20, then 10-12
    public static final byte nextLane(byte currentLane) {
        byte lane = currentLane;
        short laneCount = 0;
        // Weapon 0 is not counted. With fewer than two weapons holding ammo, the current weapon is
        // kept.
        for (short matchCount = 1; matchCount < 21; matchCount++) {
            if (GameData.ammo[matchCount] > 0) {
                laneCount++;
            }
        }
        if (laneCount > 1) {
            // The cycle order is 1..9, 13..20, 10..12, then 1 again. It skips the current weapon
            // and any weapon without ammo. At least two other weapons have ammo, so the loop ends.
            while (GameData.ammo[lane % 21] <= 0 || lane == currentLane) {
                if (++lane % 21 == 10) {
                    lane = 13;
                    continue;
                }
                if (lane % 21 == 13) {
                    lane = 1;
                    continue;
                }
                if (lane % 21 == 0) {
                    lane = 10;
                }
            }
            return (byte)(lane % 21);
        }
        return lane;
    }

    // Return the previous weapon with ammo, cycling in the opposite order to nextLane
    public static final byte prevLane(byte currentLane) {
        // Adding 21 keeps the index positive while stepping down, so % 21 never sees a negative
        // value.
        byte laneOffset = (byte)(currentLane + 21);
        short laneCount = 0;
        for (short matchCount = 1; matchCount < 21; matchCount++) {
            if (GameData.ammo[matchCount] > 0) {
                laneCount++;
            }
        }
        if (laneCount > 1) {
            while (GameData.ammo[laneOffset % 21] <= 0 || laneOffset == currentLane + 21) {
                // The reverse order is 12..10, 20..13, 9..1. 33 ≡ 12, 41 ≡ 20 and 30 ≡ 9 (mod 21).
                if (--laneOffset % 21 == 20) {
                    laneOffset = 33;
                    continue;
                }
                if (laneOffset % 21 == 9) {
                    laneOffset = 41;
                    continue;
                }
                if (laneOffset % 21 == 12) {
                    laneOffset = 30;
                }
            }
        }
        return (byte)(laneOffset % 21);
    }

    // Return the first standard weapon with ammo, falling back to weapons 10-12
    public static final byte firstFreeLane() {
        byte laneIdx = 1;
        // A result of 10 here means no standard weapon has ammo.
        while (GameData.ammo[laneIdx] <= 0 && laneIdx < 10) {
            laneIdx++;
        }
        if (laneIdx > 9) {
            laneIdx = 10;
            // If none of 10-12 has ammo either, the result is 13, which is stored as the standard
            // weapon.
            while (GameData.ammo[laneIdx] <= 0 && laneIdx <= 12) {
                laneIdx++;
            }
            GameData.lastStandardWeapon = (short)laneIdx;
        }
        return laneIdx;
    }

    // Return true if only weapons 10-12 have ammo
    public static final boolean isOnlyBonusLanes() {
        boolean allBonus = true;
        short laneIdx = 1;
        while (laneIdx < 21) {
            if (GameData.ammo[laneIdx] > 0 && (laneIdx < 10 || laneIdx > 12)) {
                allBonus = false;
            }
            laneIdx++;
        }
        return allBonus;
    }

    // Advance count weapons forward and return the result
    public static final byte stepLane(byte laneIdx, byte count) {
        byte lane = laneIdx;
        for (byte stepIdx = 0; stepIdx < count; stepIdx++) {
            lane = nextLane(lane);
        }
        return lane;
    }

    // Fire a rocket of the given type at the given power from a start position
    public static final void spawnProjectile(byte startPower, byte angle, short startX, short startY) {
        byte slot = 0;
        // The scan stops at 24, so the last slot is checked even when busy; the check below then
        // drops the shot.
        while (slot < 24 && GameData.rockets[slot][4] != 0) {
            slot++;
        }
        if (GameData.rockets[slot][4] == 0) {
            GameData.rockets[slot][0] = startX;
            GameData.rockets[slot][1] = startY;
            GameData.rockets[slot][2] = 0;
            GameData.rockets[slot][3] = 0;
            GameData.rockets[slot][4] = (short)startPower;
            GameData.rockets[slot][6] = 0;

            // lifetime: short fuse for types 1-3, shortened by power
            if (startPower >= 1 && startPower <= 3) {
                GameData.rockets[slot][5] = (short)(30 * GameData.tickScale);
                if (angle > 0) {
                    GameData.rockets[slot][5] -= angle / 2;
                } else {
                    GameData.rockets[slot][5] += angle / 2;
                }
            }
            if (startPower >= 4 && startPower <= 9) {
                GameData.rockets[slot][5] = (short)(80 * GameData.tickScale);
            }

            // standard rockets: thrown forward with power and player speed
            if (startPower >= 1 && startPower <= 9) {
                // Firing any standard rocket sets achievement 5's progress.
                GameData.achievements[5][1] = 1;
                if (angle > 0) {
                    // The horizontal launch speed is 300 plus 10 per unit of angle plus 1.2× the
                    // player speed. The vertical speed goes from 100 at angle 0 down to -300 at
                    // full aim.
                    GameData.rockets[slot][7] = (short)(300 + angle * 10 + (short)(GameData.playerSpeed * 12 / 10));
                    GameData.rockets[slot][8] = (short)(-angle * 400 / GameData.maxAim + 100);
                    // The start x is offset so the rocket leaves from the side of the catcher it
                    // is thrown to.
                    GameData.rockets[slot][0] += 7 * speedMul / speedDiv;
                } else {
                    GameData.rockets[slot][7] = (short)(-300 + angle * 10 + (short)(-GameData.playerSpeed * 12 / 10));
                    GameData.rockets[slot][8] = (short)(angle * 400 / GameData.maxAim + 100);
                    GameData.rockets[slot][0] -= 3 * speedMul / speedDiv;
                }
            }

            // special weapons: per-type lifetime
            if (startPower == 15 || startPower == 14 || startPower == 13 || startPower == 18 || startPower == 20 || startPower == 17 || startPower == 19) {
                // Special weapons start 5 scaled units lower.
                GameData.rockets[slot][1] += 5 * speedMul / speedDiv;
                if (startPower == 13) {
                    GameData.rockets[slot][5] = (short)(GameData.tickScale * 100);
                }
                if (startPower == 17) {
                    GameData.rockets[slot][5] = (short)(GameData.tickScale * 100);
                }
                if (startPower == 15) {
                    GameData.rockets[slot][5] = (short)(GameData.tickScale * 79);
                }
                if (startPower == 19) {
                    GameData.rockets[slot][5] = (short)(GameData.tickScale * 119);
                }
                if (startPower == 14) {
                    GameData.rockets[slot][5] = (short)(GameData.tickScale * 200);
                }
                if (startPower == 20) {
                    GameData.rockets[slot][5] = (short)(GameData.tickScale * 80);
                }
                if (startPower == 18) {
                    GameData.rockets[slot][5] = (short)(59 * GameData.tickScale);

                    // fragments of a type 18 rocket
                    if (angle == -99) {
                        GameData.rockets[slot][5] = (short)((37 - HG.random(3)) * GameData.tickScale);
                        GameData.rockets[slot][6] = 1;
                        GameData.rockets[slot][7] = (short)(HG.random(700) - 350);
                        GameData.rockets[slot][8] = 80;
                    }
                    if (angle == -98) {
                        GameData.rockets[slot][5] = (short)((17 - HG.random(3)) * GameData.tickScale);
                        GameData.rockets[slot][6] = 1;
                        GameData.rockets[slot][7] = (short)(HG.random(800) - 400);
                        GameData.rockets[slot][8] = -120;
                    }
                }

                // set velocity and direction of projectile
                if (angle > 0 && angle <= GameData.maxAim) {
                    GameData.rockets[slot][7] = (short)(GameData.playerSpeed * 12 / 10);
                    GameData.rockets[slot][8] = (short)(angle * -250 / GameData.maxAim);
                    return;
                }
                if (angle <= 0 && angle >= -GameData.maxAim) {
                    GameData.rockets[slot][7] = (short)(-GameData.playerSpeed * 12 / 10);
                    GameData.rockets[slot][8] = (short)(angle * 250 / GameData.maxAim);
                }
            }
        }
    }

    // Tick each active rocket
    public static final void updateRockets() {
        for (byte rocketIdx = 0; rocketIdx < 25; rocketIdx++) {
            if (GameData.rockets[rocketIdx][4] != 0) {
                updateRocket(rocketIdx);
            }
        }
    }

    // Move one rocket, detect proximity, explode, and handle sinking and landing
    public static final void updateRocket(byte rocketIdx) {
        byte power = (byte)GameData.rockets[rocketIdx][4];

        // advance by velocity; wind pushes rockets that are still in the air
        GameData.rockets[rocketIdx][2] = (short)(GameData.rockets[rocketIdx][2] + GameData.rockets[rocketIdx][7] * speedMul / (speedDiv * GameData.tickScale));
        GameData.rockets[rocketIdx][3] = (short)(GameData.rockets[rocketIdx][3] + GameData.rockets[rocketIdx][8] * speedMul / (speedDiv * GameData.tickScale));
        // Wind pushes only rockets still in the air (state 0), and only beyond a dead zone of
        // ±150.
        if (GameData.rockets[rocketIdx][6] == 0 && GameData.wind > 150) {
            GameData.rockets[rocketIdx][2] = (short)(GameData.rockets[rocketIdx][2] + (GameData.wind - 150) * 3 / GameData.tickScale);
        }
        if (GameData.rockets[rocketIdx][6] == 0 && GameData.wind < -150) {
            GameData.rockets[rocketIdx][2] = (short)(GameData.rockets[rocketIdx][2] + (GameData.wind + 150) * 3 / GameData.tickScale);
        }

        // flush fractional accumulators to integer world coordinates
        while (GameData.rockets[rocketIdx][2] >= 100) {
            GameData.rockets[rocketIdx][2] = (short)(GameData.rockets[rocketIdx][2] - 100);
            GameData.rockets[rocketIdx][0]++;
        }
        while (GameData.rockets[rocketIdx][2] <= -100) {
            GameData.rockets[rocketIdx][2] = (short)(GameData.rockets[rocketIdx][2] + 100);
            GameData.rockets[rocketIdx][0]--;
        }
        while (GameData.rockets[rocketIdx][3] >= 100) {
            GameData.rockets[rocketIdx][3] = (short)(GameData.rockets[rocketIdx][3] - 100);
            GameData.rockets[rocketIdx][1]++;
        }
        while (GameData.rockets[rocketIdx][3] <= -100) {
            GameData.rockets[rocketIdx][3] = (short)(GameData.rockets[rocketIdx][3] + 100);
            GameData.rockets[rocketIdx][1]--;
        }
        GameData.rockets[rocketIdx][5]--;

        // proximity rockets (types 4-6) detonate when an enemy comes close
        if (GameData.rockets[rocketIdx][4] >= 4 && GameData.rockets[rocketIdx][4] <= 6) {
            // Sprite record 40 (484 = 40·12+4) is the standard rocket; half its width is the
            // proximity radius.
            short collisionSize = (short)(HG.spriteData[484] / 2);
            // The test compares squared distance with 8× the half-width, not its square. Example:
            // a half-width of 4 gives a threshold of 32, so a trigger distance of about 5.6.
            short maxDistTest = (short)(collisionSize * 8);
            for (short slot = 0; slot < GameData.enemyLimit; slot++) {
                // Rising enemies (7) are ignored, and so is state 1 in the second check below.
                if (GameData.enemies[slot][4] != 0 && GameData.enemies[slot][8] != 7) {
                    int tdx = (short)(GameData.rockets[rocketIdx][0] + collisionSize - (GameData.enemies[slot][0] + HG.spriteData[(133 + (GameData.enemies[slot][4] - 1)) * 12 + 4] / 2));
                    if (tdx > GameData.worldWidth / 2) tdx -= GameData.worldWidth;
                    if (tdx < -GameData.worldWidth / 2) tdx += GameData.worldWidth;
                    int tdx2 = tdx * tdx;
                    if (tdx2 < maxDistTest) {
                        short tdy = (short)(GameData.rockets[rocketIdx][1] - GameData.depthOffset + collisionSize - (GameData.enemies[slot][1] + HG.spriteData[(133 + (GameData.enemies[slot][4] - 1)) * 12 + 5] / 2));
                        int dist = tdx2 + tdy * tdy;
                        if (GameData.enemies[slot][8] != 1 && dist < maxDistTest) {
                            if (GameData.rockets[rocketIdx][5] > 0) {
                                // Only a positive fuse is cut to 0. A rocket already past its fuse
                                // is not triggered again.
                                GameData.rockets[rocketIdx][5] = 0;
                            }
                            slot = GameData.enemyLimit;
                        }
                    }
                }
            }
        }

        // explosion: at fuse end, or periodically for some special types
        if (GameData.rockets[rocketIdx][5] == 0
            || GameData.rockets[rocketIdx][5] % (10 * GameData.tickScale) == 0 && power == 15 && GameData.rockets[rocketIdx][6] == 1
            || GameData.rockets[rocketIdx][5] % (15 * GameData.tickScale) == 0 && power == 19 && GameData.rockets[rocketIdx][6] == 1 && GameData.rockets[rocketIdx][5] < 100 * GameData.tickScale
            || GameData.rockets[rocketIdx][5] % (4 * GameData.tickScale) == 0 && power == 20 && GameData.rockets[rocketIdx][6] == 1
            || GameData.rockets[rocketIdx][5] % (20 * GameData.tickScale) == 0 && power == 18) {
            // State 2 marks an explosion in progress. Some types later return to state 1 to keep
            // moving.
            GameData.rockets[rocketIdx][6] = 2;
            short blastHalf = 0;
            short blastReach = 0;
            int canHurt = 0;

            // explosion size and damage by rocket type
            if (power >= 1 && power <= 9) {
                if (power == 1 || power == 2 || power == 4 || power == 5 || power == 7 || power == 8) {
                    // The blast sprite is recentred on the rocket sprite, so the explosion grows
                    // around the rocket's centre.
                    GameData.rockets[rocketIdx][0] -= (short)((HG.spriteData[808] - HG.spriteData[484]) / 2);
                    GameData.rockets[rocketIdx][1] -= (short)((HG.spriteData[809] - HG.spriteData[485]) / 2);
                    blastReach = HG.spriteData[808];
                    canHurt = 1;
                    GameData.rockets[rocketIdx][7] = 0;
                    GameData.rockets[rocketIdx][8] /= 2;
                }
                if (power == 3 || power == 6 || power == 9) {
                    GameData.rockets[rocketIdx][0] -= (short)((HG.spriteData[820] - HG.spriteData[484]) / 2);
                    GameData.rockets[rocketIdx][1] -= (short)((HG.spriteData[821] - HG.spriteData[485]) / 2);
                    blastReach = HG.spriteData[820];
                    canHurt = 3;
                    GameData.rockets[rocketIdx][7] = 0;
                    GameData.rockets[rocketIdx][8] /= 2;
                }
                blastHalf = (short)(blastReach / 2);
                // Types 2, 5 and 8 get a 25% larger radius and one more damage point. Example:
                // reach 40 becomes 50, damage 1 becomes 2.
                if (power == 2 || power == 5 || power == 8) {
                    blastReach += blastReach / 4;
                    canHurt++;
                }
                if (power >= 7 && power <= 9) {
                    // Types 7-9 were held by the player; exploding frees the hold.
                    GameData.heldRocket = 0;
                }
            }
            if (power == 18) {
                blastReach = HG.spriteData[820];
                blastHalf = (short)(blastReach / 2);
                canHurt = 1;
            }
            if (power == 20) {
                blastReach = HG.spriteData[820];
                blastHalf = (short)(blastReach / 2);
                if (GameData.rockets[rocketIdx][5] > 0) {
                    GameData.rockets[rocketIdx][6] = 1;
                } else {
                    GameData.rockets[rocketIdx][7] = 0;
                    GameData.rockets[rocketIdx][8] /= 2;
                }
                canHurt = 1;
            }
            if (power == 13) {
                blastReach = HG.spriteData[820];
                blastHalf = (short)(blastReach / 2);
                canHurt = 1;
            }
            if (power == 19) {
                blastReach = (short)(30 * speedMul / speedDiv);
                blastHalf = (short)(blastReach / 2);
                canHurt = 1;
                HG.playSound(27);
            } else {
                HG.playSound(22);
            }

            // damage enemies in the blast
            int kills = hitEnemiesInArea(GameData.rockets[rocketIdx][0], GameData.rockets[rocketIdx][1], blastReach, blastHalf, power, canHurt, true);

            // set off drops that are in the blast
            short maxDist = (short)(blastReach * blastReach);
            for (short slot = 0; slot < GameData.dropCount; slot++) {
                if (GameData.drops[slot][2] == 2) {
                    int distX = (short)(GameData.rockets[rocketIdx][0] + blastHalf - (GameData.drops[slot][0] * GameData.cellWidth + HG.spriteData[316] / 2));
                    if (distX > GameData.worldWidth / 2) distX -= GameData.worldWidth;
                    if (distX < -GameData.worldWidth / 2) distX += GameData.worldWidth;
                    int distX2 = distX * distX;
                    // The x prefilter uses 4× the squared reach (that is, 2× the distance). The
                    // final test uses 2× the squared reach, a radius of about 1.41 × reach.
                    if (distX2 < maxDist * 4) {
                        short distY = (short)(GameData.rockets[rocketIdx][1] - GameData.depthOffset + blastHalf - (GameData.viewHeight - HG.spriteData[317] / 2));
                        int distEnemy = distX2 + distY * distY;
                        if (distEnemy < maxDist * 2) {
                            if (GameData.tutorialStep == 19) {
                                GameData.tutorialProgress = 1;
                            }
                            // A resting drop (2) that is hit starts rising (3) for 100·tickScale
                            // ticks, and its cell counter goes up.
                            GameData.drops[slot][2] = 3;
                            GameData.drops[slot][1] = (short)(100 * GameData.tickScale);
                            GameData.dropsRemaining--;
                            GameData.cells[GameData.drops[slot][0]]++;
                        }
                    }
                }
            }

            // award the combo tier reached by this blast
            if (kills > 0) {
                // Kills are bucketed by second into a 20-second ring.
                GameData.killHistory[GameData.frameCounter / GameData.ticksPerSecond % 20] += kills;
                // Tier ranges overlap at exactly 2 kills. Both phase 3 and tier 0 apply, and
                // setPhase keeps the higher.
                if (kills > 0 && kills <= GameData.comboTiers[0][1]) {
                    setPhase((short)3);
                }
                if (kills >= GameData.comboTiers[0][1] && kills < GameData.comboTiers[1][1]) {
                    GameData.comboTiers[0][0]++;
                    GameData.score += GameData.comboTiers[0][2];
                    setPhase((short)6);
                    GameData.comboBannerText = HG.getText(19);
                    GameData.comboBannerTimer = 20;
                }
                if (kills >= GameData.comboTiers[1][1] && kills < GameData.comboTiers[2][1]) {
                    GameData.comboTiers[1][0]++;
                    GameData.score += GameData.comboTiers[1][2];
                    setPhase((short)7);
                    GameData.comboBannerText = HG.getText(18);
                    GameData.comboBannerTimer = 20;
                }
                if (kills >= GameData.comboTiers[2][1] && kills < GameData.comboTiers[3][1]) {
                    GameData.comboTiers[2][0]++;
                    GameData.score += GameData.comboTiers[2][2];
                    setPhase((short)8);
                    GameData.comboBannerText = HG.getText(24);
                    GameData.comboBannerTimer = 20;
                }
                if (kills >= GameData.comboTiers[3][1]) {
                    GameData.comboTiers[3][0]++;
                    GameData.score += GameData.comboTiers[3][2];
                    setPhase((short)9);
                    GameData.comboBannerText = HG.getText(17);
                    GameData.comboBannerTimer = 20;
                    HG.playSound(24);
                }
            }

            // splash at the explosion
            addCombo((int)(short)(GameData.rockets[rocketIdx][0] + (blastHalf - HG.spriteData[832] / 2)));

            // spray effects: size grows with rocket strength
            if (power == 1 || power == 4 || power == 7) {
                // Six spray effects appear, three moving each way. Bigger rockets get faster and
                // larger effects.
                spawnEffect((short)(GameData.rockets[rocketIdx][0] - 2 * speedMul * speedDiv), (short)-250, (short)2);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] + 2 * speedMul * speedDiv), (short)-250, (short)2);
                spawnEffect(GameData.rockets[rocketIdx][0], (short)-250, (short)3);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] - 2 * speedMul * speedDiv), (short)250, (short)2);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] + 2 * speedMul * speedDiv), (short)250, (short)2);
                spawnEffect(GameData.rockets[rocketIdx][0], (short)250, (short)3);
            }
            if (power == 2 || power == 5 || power == 8 || power == 18) {
                spawnEffect((short)(GameData.rockets[rocketIdx][0] - 2 * speedMul * speedDiv), (short)-300, (short)3);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] + 2 * speedMul * speedDiv), (short)-300, (short)3);
                spawnEffect(GameData.rockets[rocketIdx][0], (short)-300, (short)4);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] - 2 * speedMul * speedDiv), (short)300, (short)3);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] + 2 * speedMul * speedDiv), (short)300, (short)3);
                spawnEffect(GameData.rockets[rocketIdx][0], (short)300, (short)4);
            }
            if (power == 3 || power == 6 || power == 9) {
                spawnEffect((short)(GameData.rockets[rocketIdx][0] - 2 * speedMul * speedDiv), (short)-350, (short)4);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] + 2 * speedMul * speedDiv), (short)-350, (short)4);
                spawnEffect(GameData.rockets[rocketIdx][0], (short)-350, (short)5);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] - 2 * speedMul * speedDiv), (short)350, (short)4);
                spawnEffect((short)(GameData.rockets[rocketIdx][0] + 2 * speedMul * speedDiv), (short)350, (short)4);
                spawnEffect(GameData.rockets[rocketIdx][0], (short)350, (short)5);
            }
        }

        // free the slot a few ticks after the fuse ran out
        if (GameData.rockets[rocketIdx][5] == -4) {
            deactivateRocket(rocketIdx);
        }

        // standard rockets: fly, enter the water, sink and settle on the seabed
        if (power >= 1 && power <= 9) {
            // Hitting the water switches to state 1 and resets the vertical speed to a sink speed
            // based on the view height.
            if (GameData.rockets[rocketIdx][1] > GameData.surfaceY && GameData.rockets[rocketIdx][6] == 0) {
                GameData.rockets[rocketIdx][6] = 1;
                GameData.rockets[rocketIdx][8] = (short)(5 * GameData.viewHeight * speedDiv / speedMul);
                addCombo((int)GameData.rockets[rocketIdx][0]);
            }
            if (GameData.rockets[rocketIdx][6] == 0) {
                // gravity, drag and wind while in the air
                GameData.rockets[rocketIdx][8] += 60 / GameData.tickScale;
                if (GameData.slowMotion == 0) {
                    GameData.rockets[rocketIdx][7] = (short)((GameData.rockets[rocketIdx][7] * 98) / 100);
                }
                if (GameData.wind > 150) {
                    GameData.rockets[rocketIdx][7] += (GameData.wind - 150) / (5 * GameData.tickScale);
                }
                if (GameData.wind < -150) {
                    GameData.rockets[rocketIdx][7] += (GameData.wind + 150) / (5 * GameData.tickScale);
                }
            }
            if (GameData.rockets[rocketIdx][6] == 1) {
                // water drag
                if (GameData.slowMotion == 0) {
                    // In water, vertical drag is 3%, and sideways speed halves every tick.
                    GameData.rockets[rocketIdx][8] = (short)((GameData.rockets[rocketIdx][8] * 97) / 100);
                }
                if (GameData.slowMotion == 0) {
                    GameData.rockets[rocketIdx][7] /= 2;
                }
            }
            // Rockets come to rest with their bottom edge at the middle of the seabed band.
            if (GameData.rockets[rocketIdx][1] > GameData.seabedY + GameData.seabedHeight / 2 - HG.spriteData[485]) {
                // rest on the seabed
                GameData.rockets[rocketIdx][1] = (short)(GameData.seabedY + GameData.seabedHeight / 2 - HG.spriteData[485]);
                GameData.rockets[rocketIdx][7] = 0;
                GameData.rockets[rocketIdx][8] = 0;
            }
        }

        // special weapons
        if (power >= 13) {
            int climbExtra = 0;
            if (power == 13) {
                // Type 13 counts as having entered the water 16 scaled units above the surface.
                climbExtra = 16 * speedMul / speedDiv;
            }
            if (GameData.rockets[rocketIdx][1] > GameData.surfaceY - climbExtra && GameData.rockets[rocketIdx][6] == 0) {
                GameData.rockets[rocketIdx][6] = 1;
                GameData.rockets[rocketIdx][8] = (short)(4 * GameData.viewHeight * speedDiv / speedMul);
                addCombo((int)GameData.rockets[rocketIdx][0]);
                if (power == 20) {
                    HG.playSound(27);
                }
            }
            if (GameData.rockets[rocketIdx][6] == 0) {
                GameData.rockets[rocketIdx][8] += 60 / GameData.tickScale;
                if (GameData.slowMotion == 0) {
                    GameData.rockets[rocketIdx][7] = (short)((GameData.rockets[rocketIdx][7] * 98) / 100);
                }
            }
            if (GameData.rockets[rocketIdx][6] == 1) {
                if (GameData.slowMotion == 0) {
                    GameData.rockets[rocketIdx][8] = (short)((GameData.rockets[rocketIdx][8] * 97) / 100);
                    if (power == 13) {
                        GameData.rockets[rocketIdx][8] = (short)((GameData.rockets[rocketIdx][8] * 99) / 100);
                    }
                    if (power == 18) {
                        GameData.rockets[rocketIdx][8] = (short)((GameData.rockets[rocketIdx][8] * 99) / 100);
                    }
                }
                if (power == 18 || power == 19) {
                    if (GameData.slowMotion == 0) {
                        GameData.rockets[rocketIdx][7] = (short)((GameData.rockets[rocketIdx][7] * 97) / 100);
                    }
                    if (power == 19 && (GameData.rockets[rocketIdx][5] % (2 * GameData.tickScale)) == 0) {
                        // Type 19 damages a small area every 2·tickScale ticks in water, without
                        // knock-back.
                        hitEnemiesInArea(GameData.rockets[rocketIdx][0], GameData.rockets[rocketIdx][1], 20 * speedMul / speedDiv, 0 * speedMul / speedDiv, power, 1, false);
                    }
                } else if (power == 20) {
                    // accelerate sideways up to a limit
                    if (GameData.slowMotion == 0) {
                        if (GameData.rockets[rocketIdx][7] >= 0) {
                            GameData.rockets[rocketIdx][7]++;
                        } else {
                            GameData.rockets[rocketIdx][7]--;
                        }
                        // Type 20 gains 1 unit plus 12% per tick, capped at ±800.
                        GameData.rockets[rocketIdx][7] = (short)(GameData.rockets[rocketIdx][7] * 112 / 100);
                        if (GameData.rockets[rocketIdx][7] > 800) {
                            GameData.rockets[rocketIdx][7] = 800;
                        }
                        if (GameData.rockets[rocketIdx][7] < -800) {
                            GameData.rockets[rocketIdx][7] = -800;
                        }
                    }
                } else {
                    if (GameData.slowMotion == 0) {
                        GameData.rockets[rocketIdx][7] = (short)((GameData.rockets[rocketIdx][7] * 7) / 10);
                    }
                }
            }
            if (GameData.rockets[rocketIdx][6] == 2) {
                // type 18 splits into fragments at two points of its fuse
                if (power == 18 && (GameData.rockets[rocketIdx][5] == 38 * GameData.tickScale || GameData.rockets[rocketIdx][5] == 18 * GameData.tickScale)) {
                    GameData.rockets[rocketIdx][6] = 1;
                    GameData.rockets[rocketIdx][7] = (short)(HG.random(400) - 200);
                    GameData.rockets[rocketIdx][8] = 100;
                    if (GameData.rockets[rocketIdx][5] == 38 * GameData.tickScale) {
                        spawnProjectile(power, (byte)-99, (short)(GameData.rockets[rocketIdx][0] + 5), GameData.rockets[rocketIdx][1]);
                        spawnProjectile(power, (byte)-99, (short)(GameData.rockets[rocketIdx][0] - 5), GameData.rockets[rocketIdx][1]);
                    }
                    if (GameData.rockets[rocketIdx][5] == 18 * GameData.tickScale) {
                        GameData.rockets[rocketIdx][8] = (short)(GameData.rockets[rocketIdx][8] * -1);
                        spawnProjectile(power, (byte)-98, (short)(GameData.rockets[rocketIdx][0] + 5), GameData.rockets[rocketIdx][1]);
                        spawnProjectile(power, (byte)-98, (short)(GameData.rockets[rocketIdx][0] - 5), GameData.rockets[rocketIdx][1]);
                    }
                }

                // resume moving after an explosion pulse
                if (power == 15 && GameData.rockets[rocketIdx][5] < 70 * GameData.tickScale && GameData.rockets[rocketIdx][5] % (10 * GameData.tickScale) == 9 * GameData.tickScale) {
                    GameData.rockets[rocketIdx][6] = 1;
                }
                if (power == 19 && GameData.rockets[rocketIdx][5] % (15 * GameData.tickScale) == 13 * GameData.tickScale) {
                    GameData.rockets[rocketIdx][6] = 1;
                    GameData.rockets[rocketIdx][8] = (short)(GameData.rockets[rocketIdx][8] * -1);

                    // reverse sideways with a speed that grows as the fuse runs down
                    if (GameData.rockets[rocketIdx][7] < 0) {
                        // Type 19 turns around at each pulse with a sideways speed that grows as
                        // the fuse runs down. Example: fuse 60 at tickScale 1 gives 2000-960 =
                        // 1040.
                        GameData.rockets[rocketIdx][7] = (short)(2000 - GameData.rockets[rocketIdx][5] * 16 / GameData.tickScale);
                    } else {
                        GameData.rockets[rocketIdx][7] = (short)-(2000 - GameData.rockets[rocketIdx][5] * 16 / GameData.tickScale);
                    }
                }
            }
            // Special sprites start at record 42 for type 13. The offset gives the sprite height
            // for the seabed stop.
            if (GameData.rockets[rocketIdx][1] > GameData.seabedY + GameData.seabedHeight / 2 - HG.spriteData[(42 + power - 13) * 12 + 5]) {
                // rest on the seabed; type 14 keeps rolling
                GameData.rockets[rocketIdx][1] = (short)(GameData.seabedY + GameData.seabedHeight / 2 - HG.spriteData[(42 + power - 13) * 12 + 5]);
                if (power != 14) {
                    GameData.rockets[rocketIdx][7] = 0;
                } else {
                    // Type 14 keeps rolling at a fixed 250 and is pushed 1 unit into the seabed,
                    // so the clamp holds it there every tick.
                    if (GameData.rockets[rocketIdx][7] > 0) {
                        GameData.rockets[rocketIdx][7] = 250;
                    }
                    if (GameData.rockets[rocketIdx][7] < 0) {
                        GameData.rockets[rocketIdx][7] = -250;
                    }
                    GameData.rockets[rocketIdx][1] = (short)(GameData.rockets[rocketIdx][1] + 1);
                }
                GameData.rockets[rocketIdx][8] = 0;
            }
        }
    }

    // Mark one rocket slot free
    public static final void deactivateRocket(byte rocketIdx) {
        GameData.rockets[rocketIdx][4] = 0;
    }

    // Detonate the held rocket on the next tick and start the release cooldown
    public static final void releaseHeldRocket() {
        if (GameData.heldRocket != 0) {
            // heldRocket is slot+1, so 0 means none. A fuse of 1 makes the rocket explode after
            // the next decrement.
            GameData.rockets[GameData.heldRocket - 1][5] = 1;
            GameData.heldRocket = 0;
            GameData.releaseCooldown = (short)(5 * GameData.tickScale);
        }
    }

    // Grant ammo after a wave, plus stage-specific ammo on certain waves
    public static final void addLaneBonus(short wave) {
        short lane = 0;
        short amount = 0;
        int laneCapStore = GameData.ammoCap - 1;

        // a few refills of weapon 3 or 6, fewer on later waves
        short count = (short)(4 - wave / 5);
        // Refills run 4 times on waves 0-4, 3 times on waves 5-9, and 2 times from wave 10 on.
        if (count < 2) {
            count = 2;
        }
        for (short passIdx = 0; passIdx < count; passIdx++) {
            // Each refill goes to weapon 3 or 6.
            lane = (short)(HG.random(2) * 3 + 3);
            short laneRange = (short)(10 - wave / 5);
            if (laneRange < 6) {
                laneRange = 6;
            }
            // The amount is 60%..100% of (50 + half the cap). Example: cap 41 and wave 0 give
            // 10·70/100 = 7.
            amount = (short)(laneRange * (50 + laneCapStore / 2) / 100);
            GameData.ammo[lane] += amount;
            if (GameData.ammo[lane] > laneCapStore) {
                GameData.ammo[lane] = (short)laneCapStore;
            }
        }

        // stage-specific weapon on selected waves
        if (wave == 1 || wave == 4 || wave == 9 || wave == 14 || wave == 19 || wave == 24 || wave == 29 || wave == 39 || wave == 49) {
            if (GameData.selectedStage == 0) {
                lane = 3;
                amount = 20;
            }
            if (GameData.selectedStage == 2) {
                lane = 17;
                amount = 3;
            }
            if (GameData.selectedStage == 3) {
                lane = 19;
                amount = 3;
            }
            if (GameData.selectedStage == 4) {
                lane = 20;
                amount = 3;
            }
            if (GameData.selectedStage == 6) {
                lane = 16;
                amount = 3;
            }
            if (GameData.selectedStage == 7) {
                lane = 18;
                amount = 3;
            }
            // Stage 8 adds nothing, and other stages fall back to the last refill weapon with
            // amount 0. Only the listed stages gain a special weapon.
            if (GameData.selectedStage == 8) {
                lane = 1;
                amount = 0;
            }
            GameData.ammo[lane] += amount;
            if (GameData.ammo[lane] > laneCapStore) {
                GameData.ammo[lane] = (short)laneCapStore;
            }
        }
    }

    // Deal area damage to enemies within explosion radius and push others away; returns kill count
    public static final int hitEnemiesInArea(int areaX, int areaY, int areaW, int areaH, int potentialDmg, int damageType, boolean causeBurn) {
        int killCount = 0;
        // Callers pass the blast reach as areaW and its half as areaH, so the distance is measured
        // from the blast centre.
        int maxDistance = areaW * areaW;

        for (int enemyIdx = 0; enemyIdx < GameData.enemyLimit; enemyIdx++) {
            if (GameData.enemies[enemyIdx][4] != 0 && GameData.enemies[enemyIdx][8] != 7) {
                // distance squared from explosion center
                int eventDistX;
                // This wraps a distance that may be several world widths off, unlike the
                // single-step wraps elsewhere.
                for (eventDistX = (short)(areaX + areaH - (GameData.enemies[enemyIdx][0] + HG.spriteData[(133 + (GameData.enemies[enemyIdx][4] - 1)) * 12 + 4] / 2)); eventDistX > GameData.worldWidth / 2; eventDistX -= GameData.worldWidth) {
                }
                for (; eventDistX < -GameData.worldWidth / 2; eventDistX += GameData.worldWidth) {
                }
                int distX2 = eventDistX * eventDistX;
                if (distX2 < maxDistance * 4) {
                    short eventDistY = (short)(areaY - GameData.depthOffset + areaH - (GameData.enemies[enemyIdx][1] + HG.spriteData[(133 + (GameData.enemies[enemyIdx][4] - 1)) * 12 + 5] / 2));
                    int distEnemy = distX2 + eventDistY * eventDistY;

                    // damage enemies allowed by the target filter
                    if (GameData.enemies[enemyIdx][8] != 1 && distEnemy < maxDistance
                        && ((GameData.targetFilter & 0xf) != 15 && (GameData.targetFilter & 0xf) != GameData.enemies[enemyIdx][4] || (potentialDmg - 13) * 16 == (GameData.targetFilter & 0xf0))) {
                        // Health counts down by the damage type. Enemies start at 0 health unless
                        // they are mission targets, so any hit kills them.
                        GameData.enemies[enemyIdx][11] -= damageType;
                        if (GameData.enemies[enemyIdx][11] <= 0) {
                            GameData.enemies[enemyIdx][11] = 0;
                            setEnemyDead(enemyIdx);
                            killCount++;
                        }
                    }

                    // knock nearby enemies away from the blast
                    if (causeBurn && GameData.enemies[enemyIdx][8] != 1 && distEnemy < maxDistance * 3 && GameData.enemies[enemyIdx][8] != 7) {
                        int pushDir = (short)(areaX - GameData.enemies[enemyIdx][0]);
                        if (pushDir > GameData.worldWidth / 2) pushDir -= GameData.worldWidth;
                        if (pushDir < -GameData.worldWidth / 2) pushDir += GameData.worldWidth;
                        // The enemy's horizontal speed is made to point away from the blast. Then
                        // both speeds double, and the state becomes 6 (decaying) for 20·tickScale.
                        if (pushDir > 0 && GameData.enemies[enemyIdx][5] > 0 || pushDir < 0 && GameData.enemies[enemyIdx][5] < 0) {
                            GameData.enemies[enemyIdx][5] = (short)(GameData.enemies[enemyIdx][5] * -1);
                        }
                        GameData.enemies[enemyIdx][5] = (short)(GameData.enemies[enemyIdx][5] * 2);
                        GameData.enemies[enemyIdx][6] = (short)(GameData.enemies[enemyIdx][6] * 2);
                        GameData.enemies[enemyIdx][8] = 6;
                        GameData.enemies[enemyIdx][9] = (short)(20 * GameData.tickScale);
                    }
                }
            }
        }

        // a standard rocket that hit nothing breaks achievement 9
        if (GameData.achievements[9][0] == 0 && killCount == 0 && potentialDmg >= 1 && potentialDmg <= 9) {
            GameData.achievements[9][1] = 99999;
        }
        return killCount;
    }

    // Allocate cell and drop tables
    public static final void allocDrops() {
        GameData.cells = new byte[GameData.cellCount];
        GameData.drops = new short[20][4];
        // This wave's drop budget. scatterDrops and every respawn take one from it.
        GameData.dropsRemaining = GameData.dropsPerWave;
    }

    // Generate cells with varied bases, mines, bonus and bomb cells, then place drops
    public static final void scatterDrops() {
        int posIdx = 0;

        for (short cellSlot = 0; cellSlot < GameData.cellCount; cellSlot++) {
            // Bits 4-5 hold a base of 1..3; the low nibble holds content (1-3 mines, 6-11 bonus,
            // 12-13 bomb, 14 drop).
            GameData.cells[cellSlot] = (byte)((HG.random(3) + 1) * 16);
            // avoid neighbouring cells with the same base
            if (cellSlot > 0 && cellSlot < GameData.cellCount - 1) {
                if ((GameData.cells[cellSlot] & 48) == (GameData.cells[cellSlot - 1] & 48)) {
                    // The base steps to the next one (16→32→48→16) when it matches the left
                    // neighbour.
                    GameData.cells[cellSlot] = (byte)(GameData.cells[cellSlot] % 48 + 16);
                }
            }
            if (cellSlot == GameData.cellCount - 1) {
                // The last cell also avoids the first cell's base, because the strip wraps. A
                // second step may be needed to avoid its left neighbour too.
                if ((GameData.cells[cellSlot] & 48) == (GameData.cells[0] & 48)) {
                    GameData.cells[cellSlot] = (byte)(GameData.cells[cellSlot] % 48 + 16);
                    if ((GameData.cells[cellSlot] & 48) == (GameData.cells[cellSlot - 1] & 48)) {
                        GameData.cells[cellSlot] = (byte)(GameData.cells[cellSlot] % 48 + 16);
                    }
                }
            }
            // chance of 1-3 mines
            short mineRoll = (short)HG.random(100);
            if (mineRoll < GameData.mineChance) {
                GameData.cells[cellSlot] = (byte)(GameData.cells[cellSlot] + HG.random(3) + 1);
            }
        }

        // bonus cells 6-11, cycling through the kinds
        GameData.bonusCellCount = (short)HG.randomRange(GameData.bonusCellMin, GameData.bonusCellMax);
        short planeToPlace = (short)HG.random(6);
        for (short idx = 0; idx < GameData.bonusCellCount; idx++) {
            posIdx = HG.random(GameData.cellCount);
            // linear probe to the next plain cell
            while ((GameData.cells[posIdx % GameData.cellCount] & 15) > 5) {
                posIdx++;
            }
            // Mines are cleared and the base is kept before the bonus kind is added.
            GameData.cells[posIdx % GameData.cellCount] = (byte)(GameData.cells[posIdx % GameData.cellCount] & 48);
            GameData.cells[posIdx % GameData.cellCount] = (byte)(GameData.cells[posIdx % GameData.cellCount] + 6 + planeToPlace);
            planeToPlace = (short)((planeToPlace + 1) % 6);
        }

        // bomb cells 12-13, alternating
        GameData.bombCellCount = (short)HG.randomRange(GameData.bombCellMin, GameData.bombCellMax);
        short bombResource = (short)HG.random(2);
        for (short i = 0; i < GameData.bombCellCount; i++) {
            posIdx = HG.random(GameData.cellCount);
            while ((GameData.cells[posIdx % GameData.cellCount] & 15) > 5) {
                posIdx++;
            }
            GameData.cells[posIdx % GameData.cellCount] = (byte)(GameData.cells[posIdx % GameData.cellCount] & 48);
            GameData.cells[posIdx % GameData.cellCount] = (byte)(GameData.cells[posIdx % GameData.cellCount] + (byte)(12 + bombResource));
            bombResource = (short)((bombResource + 1) % 2);
        }

        // drops
        GameData.dropCount = (short)HG.randomRange(GameData.dropCountMin, GameData.dropCountMax);
        // At most 19 drops, because spawnDrop's free-slot scan relies on row 19 staying state 0 as
        // a stop.
        if (GameData.dropCount > 19) {
            GameData.dropCount = 19;
        }
        for (short itemSlot = 0; itemSlot < GameData.dropCount; itemSlot++) {
            GameData.drops[itemSlot][2] = 0;
            spawnDrop();
            GameData.dropsRemaining--;
        }
    }

    // Place one drop on a random plain cell and pick its content
    public static final void spawnDrop() {
        short dropSlot = 0;
        // This stops at the first state-0 slot with no bound. Row 19 is never filled, so it always
        // ends.
        while (GameData.drops[dropSlot][2] != 0) {
            dropSlot++;
        }
        if (dropSlot < GameData.dropCount) {
            int posIdx = HG.random(GameData.cellCount);
            while ((GameData.cells[posIdx % GameData.cellCount] & 15) > 5) {
                posIdx++;
            }
            short cell = (short)(posIdx % GameData.cellCount);
            GameData.cells[cell] = (byte)(GameData.cells[cell] & 48);
            GameData.cells[cell] = (byte)(GameData.cells[cell] + 14);

            GameData.drops[dropSlot][0] = cell;
            GameData.drops[dropSlot][2] = 1;
            GameData.drops[dropSlot][1] = (short)(10 * GameData.tickScale);
            // Score values come in steps of 5 between the min and max.
            short dropX = (short)(HG.randomRange(GameData.dropValueMin / 5, GameData.dropValueMax / 5 + 1) * 5);

            short dropRoll = (short)HG.random(100);
            if (dropRoll < GameData.weaponDropChance) {
                // standard weapon ammo, if one is flagged for this level
                short keySlot = (short)HG.random(9);
                // Search weapons 1-9 from a random start for one flagged 64 (droppable), giving up
                // after 50 steps. If none is flagged, the drop becomes a score drop.
                while ((GameData.weaponFlags[keySlot % 9] & 64) != 64 && keySlot < 50) {
                    keySlot++;
                }
                keySlot = (short)(keySlot % 9 + 1);
                if ((GameData.weaponFlags[keySlot - 1] & 64) == 64) {
                    // Values from 1000 up are weapon ammo drops, with the weapon at value-1000.
                    GameData.drops[dropSlot][3] = (short)(keySlot + 1000);
                } else {
                    GameData.drops[dropSlot][3] = dropX;
                }
            } else if (dropRoll >= GameData.weaponDropChance && dropRoll < GameData.weaponDropChance + GameData.specialDropChance) {
                // special weapon ammo, if one is flagged for this level
                short upSlot = (short)HG.random(8);
                // The same search over special weapons 13-20. Their flags sit at index weapon-1.
                while ((GameData.weaponFlags[upSlot % 8 + 13 - 1] & 64) != 64 && upSlot < 50) {
                    upSlot++;
                }
                upSlot = (short)(upSlot % 8 + 13);
                if ((GameData.weaponFlags[upSlot - 1] & 64) == 64) {
                    GameData.drops[dropSlot][3] = (short)(upSlot + 1000);
                } else {
                    GameData.drops[dropSlot][3] = dropX;
                }
            } else {
                // score drop
                GameData.drops[dropSlot][3] = dropX;
            }
        }
    }

    // Tick drops: state timers, collection by the player, and replacement
    public static final void updateDrops() {
        for (short dropSlot = 0; dropSlot < GameData.dropCount; dropSlot++) {
            // Retired drops (6) keep their timer frozen.
            if (GameData.drops[dropSlot][2] != 6) {
                GameData.drops[dropSlot][1]--;
            }

            // during the tutorial timers do not run out
            if (GameData.drops[dropSlot][1] < 2 * GameData.tickScale && GameData.drops[dropSlot][2] != 1 && GameData.tutorialStep != 0) {
                // In the tutorial, any drop that is not appearing gets 10 extra ticks before it
                // runs out.
                GameData.drops[dropSlot][1] += 10;
            }

            // rising drop: collected when it reaches the top near the player
            if (GameData.drops[dropSlot][2] == 3) {
                // The height risen so far, from the time spent rising. The drop is collected once
                // it has risen above the view height while under the catcher.
                short rise = (short)((100 * GameData.tickScale - GameData.drops[dropSlot][1]) * speedMul / (speedDiv * GameData.tickScale));
                short playerCenterX = (short)(GameData.playerX + GameData.playerCenter * speedMul / speedDiv);
                short dx = (short)(GameData.drops[dropSlot][0] * GameData.cellWidth - playerCenterX);
                if (dx > GameData.worldWidth / 2) {
                    dx -= GameData.worldWidth;
                }
                if (dx < -GameData.worldWidth / 2) {
                    dx += GameData.worldWidth;
                }
                if (rise > GameData.viewHeight && dx < 12 * speedMul / speedDiv && dx > -(12 * speedMul / speedDiv)) {
                    HG.playSound(23);
                    GameData.drops[dropSlot][2] = 5;
                    GameData.drops[dropSlot][1] = 0;
                    if (GameData.tutorialStep == 20) {
                        GameData.tutorialProgress = 1;
                    }

                    if (GameData.drops[dropSlot][3] < 1000) {
                        // score drop
                        GameData.score += GameData.drops[dropSlot][3];
                        GameData.collectedValue += GameData.drops[dropSlot][3];
                    } else if (GameData.drops[dropSlot][3] < 2000) {
                        // ammo drop
                        if (GameData.drops[dropSlot][3] - 1000 >= 1 && GameData.drops[dropSlot][3] - 1000 <= 3) {
                            // Weapons 1-3 give 10 rounds, 4-6 give 8, 7-9 give 5, and specials
                            // give 1.
                            GameData.ammo[GameData.drops[dropSlot][3] - 1000] += 10;
                        }
                        if (GameData.drops[dropSlot][3] - 1000 >= 4 && GameData.drops[dropSlot][3] - 1000 <= 6) {
                            GameData.ammo[GameData.drops[dropSlot][3] - 1000] += 8;
                        }
                        if (GameData.drops[dropSlot][3] - 1000 >= 7 && GameData.drops[dropSlot][3] - 1000 <= 9) {
                            GameData.ammo[GameData.drops[dropSlot][3] - 1000] += 5;
                        }
                        if (GameData.drops[dropSlot][3] - 1000 >= 13) {
                            GameData.ammo[GameData.drops[dropSlot][3] - 1000]++;
                        }

                        // cancel a running type 2 warning
                        if (GameData.warningTimer < 120 * GameData.tickScale && GameData.warningTimer > 0 && GameData.frameCounter > 50 * GameData.tickScale && GameData.warningType == 2) {
                            GameData.warningTimer = 0;
                            GameData.warningType = 0;
                        }
                    }
                }
            }

            // timer ran out: advance the drop's state
            if (GameData.drops[dropSlot][1] <= 0) {
                // The drop state cycle is 1 (appearing) → 2 (resting for its lifetime) → 4
                // (expired), or 3 (rising) → 5 (collected). States 4 and 5 wait 16·tickScale
                // ticks, then restart on a new cell.
                if (GameData.drops[dropSlot][2] == 1) {
                    GameData.drops[dropSlot][2] = 2;
                    GameData.drops[dropSlot][1] = (short)((GameData.dropLifetime - 10 + HG.random(20)) * GameData.tickScale);
                } else if (GameData.drops[dropSlot][2] != 2 && GameData.drops[dropSlot][2] != 3) {
                    if (GameData.drops[dropSlot][2] == 4 || GameData.drops[dropSlot][2] == 5) {
                        GameData.cells[GameData.drops[dropSlot][0]] = (byte)(GameData.cells[GameData.drops[dropSlot][0]] & 48);
                        // Once the wave's budget is spent, collected drops retire (6). Expired
                        // drops still respawn.
                        if (GameData.dropsRemaining <= 0 && GameData.drops[dropSlot][2] != 4) {
                            GameData.drops[dropSlot][2] = 6;
                        } else {
                            // restart the drop on a new cell
                            GameData.drops[dropSlot][2] = 0;
                            spawnDrop();
                        }
                    }
                } else {
                    if (GameData.drops[dropSlot][2] == 2) {
                        GameData.drops[dropSlot][2] = 4;
                    }
                    if (GameData.drops[dropSlot][2] == 3) {
                        GameData.drops[dropSlot][2] = 5;
                    }
                    GameData.drops[dropSlot][1] = (short)(16 * GameData.tickScale);
                }
            }
        }
    }

    // Allocate weapon flag table
    public static final void allocKeys() {
        GameData.weaponFlags = new byte[21];
    }

    // Build the caption box with text for the given index
    public static final void showCaption(int slotIndex) {
        GameData.captionBox = null;
        GameData.captionBox = HudRenderer.createTextLayout(GameData.captionX, GameData.captionY, 5, 0, 0);
        HudRenderer.setScrollOffset(GameData.captionBox, 2 * speedMul / speedDiv, 0);

        if (slotIndex < GameData.captionCount) {
            // Indexes below captionCount use texts starting at 3. Any other index shows text 10 in
            // red.
            GameData.captionText = " " + HG.getText(3 + slotIndex) + " ";
            HudRenderer.addTextItem(GameData.captionBox, GameData.captionText, GameData.styleBlack);
            return;
        }
        GameData.captionText = " " + HG.getText(10) + " ";
        HudRenderer.addTextItem(GameData.captionBox, GameData.captionText, GameData.styleRed);
    }

    // Allocate bonus table and set its first row
    public static final void initSlotTable() {
        GameData.bonusTable = new short[6][6];
        GameData.bonusTable[0][0] = 400;
        GameData.bonusTable[0][1] = 20;
        GameData.bonusTable[0][2] = 25;
        GameData.bonusTable[0][5] = 10;
        GameData.bonusTable[0][3] = 15;
        GameData.bonusTable[0][4] = 50;
    }

    // Set speed, handling, catch goal and ammo cap for the stage's level
    public static final void loadLevelParams(short levelIndex) {
        short lvl = (short)lookupLevel(levelIndex);
        // stageParams holds three values per level: speed, ammo cap and catch goal. Example: 20
        // gives a top speed of 500, acceleration 33 and braking 500/(8+lvl).
        GameData.speedMax = (short)(GameData.stageParams[lvl * 3] * 5 + 400);
        GameData.speedAccel = (short)(GameData.speedMax / 15);
        GameData.speedBrake = (short)(GameData.speedMax / (8 + lvl));
        GameData.handling = (short)(20 + lvl * 10);
        GameData.catchGoal = (short)(GameData.stageParams[lvl * 3 + 2] + 50);
        GameData.ammoCap = (short)GameData.stageParams[lvl * 3 + 1];
        // Handling 20 gives level 4 and 30 gives level 3. Higher handling ends at 0.
        GameData.handlingLevel = (short)(4 - GameData.handling / 25);
        if (GameData.handlingLevel < 0) {
            GameData.handlingLevel = 0;
        }
    }

    // Map stage index to level number
    public static final byte lookupLevel(short stage) {
        return GameData.stageLevels[stage];
    }

    // Value of the stage's level
    public static final short lookupLevelValue(short levelIdx) {
        return (short)GameData.stageValues[lookupLevel(levelIdx)];
    }

    // Show the stage's sprite, plus the next one for stages 0, 4 and 8
    public static final void showMenuItem(short nodeIdx) {
        if (nodeIdx <= 8) {
            HG.spriteData[(144 + nodeIdx) * 12 + 11] = 1;
            if (nodeIdx == 0 || nodeIdx == 4 || nodeIdx == 8) {
                HG.spriteData[(144 + nodeIdx + 1) * 12 + 11] = 1;
            }
        }
    }

    // Write settings, progress and high scores to record 3
    public static final void saveProgress() {
        // The write order is the record format. loadProgress must read the same fields in the same
        // order and width.
        try {
            HG.openWriter();
            HG.dataOut.writeShort(GameData.soundSetting);
            HG.dataOut.writeByte(GameData.vibrationSetting);
            HG.dataOut.writeByte((byte)GameData.unlockedWorld);
            HG.dataOut.writeByte((byte)GameData.unlockedStage);
            HG.dataOut.writeInt(GameData.campaignScore);
            HG.dataOut.writeInt(GameData.campaignBonus);
            HG.dataOut.writeInt(GameData.totalKills);
            HG.dataOut.writeInt(GameData.totalShots);
            HG.dataOut.writeInt(GameData.totalGames);
            HG.dataOut.writeInt(GameData.bestScore);
            HG.dataOut.writeByte(GameData.bestStage);
            for (int highScoreIndex = 0; highScoreIndex < 7; highScoreIndex++) {
                HG.dataOut.writeInt(GameData.stageHighScores[highScoreIndex]);
            }
            HG.dataOut.writeByte(GameData.speedSetting);
            HG.writeRecord(3);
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
                HG.openReader(3);
                GameData.soundSetting = HG.dataIn.readShort();
                GameData.vibrationSetting = HG.dataIn.readByte();
                GameData.unlockedWorld = HG.dataIn.readByte();
                GameData.unlockedStage = HG.dataIn.readByte();
                GameData.campaignScore = HG.dataIn.readInt();
                GameData.campaignBonus = HG.dataIn.readInt();
                GameData.totalKills = HG.dataIn.readInt();
                GameData.totalShots = HG.dataIn.readInt();
                GameData.totalGames = HG.dataIn.readInt();
                GameData.bestScore = HG.dataIn.readInt();
                GameData.bestStage = HG.dataIn.readByte();
                for (int highScoreIndex = 0; highScoreIndex < 7; highScoreIndex++) {
                    GameData.stageHighScores[highScoreIndex] = HG.dataIn.readInt();
                }
                GameData.speedSetting = (short)HG.dataIn.readByte();
                HG.byteOut = null;
                HG.dataOut = null;
                HG.byteIn = null;
                HG.dataIn = null;
            } else {
                // defaults
                GameData.vibrationSetting = 0;
                GameData.speedSetting = 1;
                GameData.soundSetting = 1;
                GameData.unlockedWorld = 0;
                GameData.unlockedStage = 0;
                GameData.campaignScore = 0;
                GameData.campaignBonus = 0;
                GameData.totalKills = 0;
                GameData.totalShots = 0;
                GameData.totalGames = 0;
                GameData.bestScore = 0;
                GameData.bestStage = 0;
                for (int highScoreIndex = 0; highScoreIndex < 7; highScoreIndex++) {
                    GameData.stageHighScores[highScoreIndex] = 0;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Build the caption and label boxes; the label text depends on the variant
    public static final void showLabel(int textIndex, int variant) {
        GameData.captionBox = null;
        GameData.captionBox = HudRenderer.createTextLayout(GameData.captionX, GameData.captionY, 5, 0, 20);
        HudRenderer.setScrollOffset(GameData.captionBox, 2 * speedMul / speedDiv, 0);
        HudRenderer.setScrollOffset(GameData.captionBox, 2 * speedMul / speedDiv, 0);
        String caption = " " + HG.getText(60 + textIndex) + " ";
        HudRenderer.addTextItem(GameData.captionBox, caption, GameData.styleWhite);

        GameData.labelBox = null;
        GameData.labelBox = HudRenderer.createTextLayout(GameData.labelX, GameData.labelY, 5, 0, 20);
        HudRenderer.setScrollOffset(GameData.labelBox, 2 * speedMul / speedDiv, 0);

        GameData.labelStage = 0;
        // Variants 1 and 2 remember the unlocked stage; variant 0 shows text 56 in red instead of
        // the caption.
        if (variant == 1 || variant == 2) {
            GameData.labelStage = GameData.unlockedStage;
        }
        if (variant == 0) {
            String caption2 = " " + HG.getText(56) + " ";
            HudRenderer.addTextItem(GameData.labelBox, caption2, GameData.styleRed);
            return;
        }
        if (variant == 7) {
            caption = " " + HG.getText(55) + " ";
        }
        // Without variant 7, the label repeats the caption text.
        HudRenderer.addTextItem(GameData.labelBox, caption, GameData.styleBlack);
    }

    // Count entries in a sequence up to the -1 terminator
    public static final int countLaneEntries(int laneIdx) {
        int count = 0;
        // The sequence must end with -1, or the scan runs past its row.
        while (GameData.sequenceTable[laneIdx][count] != -1) {
            count++;
        }
        return count;
    }

    // Prepare a new game for the selected menu item
    public static final void checkLevelStart() {
        GameData.menuCursor = 0;
        GameData.menuScroll = 0;

        if (GameData.menuItems[GameData.menuSelection][2] == 2 || GameData.menuItems[GameData.menuSelection][2] == 1) {
            if (GameData.menuAction == 1 || GameData.menuAction == 8) {
                GameData.campaignScore = 0;
                GameData.campaignBonus = 0;
                GameData.continueAvailable = false;
            }
            if (GameData.menuAction == 2 || GameData.menuAction == 1) {
                // Five stages per world. Worlds count from 1.
                GameData.currentLevel = (byte)((GameData.unlockedWorld - 1) * 5 + GameData.unlockedStage);
                GameData.continueAvailable = false;
            }
            if (GameData.survivalMode) {
                GameData.continueAvailable = false;
                allocUpgrades();
                resetLaneState();
                allocKeys();
                initSlotTable();
                rollUpgradeCosts();
                GameData.resetRound((byte)1);
                GameData.playerShip = (short)GameData.menuSelection;
                GameData.setState(96);
            }
        }
    }

    // Define text styles and load the first three palettes
    public static final void initPalettes() {
        GameData.hudLayout = new short[5][6];
        GameData.styleWhite = new int[7];
        GameData.styleWhite[0] = 3;
        GameData.styleWhite[4] = 3;
        GameData.styleWhite[3] = 2;
        // The colours are packed 0xRRGGBB ints: 16777215 is white, 10485760 is 0xA00000.
        GameData.styleWhite[5] = 16777215;
        GameData.styleWhite[6] = 0;
        GameData.styleBlack = new int[7];
        GameData.styleBlack[0] = 3;
        GameData.styleBlack[4] = 3;
        GameData.styleBlack[3] = 2;
        GameData.styleBlack[5] = 0;
        GameData.styleBlack[6] = 16777215;
        GameData.styleRed = new int[7];
        GameData.styleRed[0] = 3;
        GameData.styleRed[4] = 3;
        GameData.styleRed[3] = 2;
        GameData.styleRed[5] = 10485760;
        GameData.styleRed[6] = 16777215;
        GameData.stylePlain = new int[7];
        GameData.stylePlain[0] = 1;
        GameData.stylePlain[4] = 0;
        GameData.stylePlain[3] = 2;
        GameData.stylePlain[5] = 0;
        GameData.stylePlain[6] = 0;
        GameData.styleOutlined = new int[7];
        GameData.styleOutlined[0] = 1;
        GameData.styleOutlined[4] = 3;
        GameData.styleOutlined[3] = 2;
        GameData.styleOutlined[5] = 0;
        GameData.styleOutlined[6] = 16777215;
        GameData.styleSmall = new int[6];
        GameData.styleSmall[0] = 1;
        GameData.styleSmall[3] = 0;
        GameData.styleSmall[4] = 0;

        GameData.palettes = new int[22][];
        GameData.palettes[0] = HG.loadPalette(0, 0, 62, 0);
        GameData.palettes[1] = HG.loadPalette(0, 0, 61, 0);
        GameData.palettes[2] = HG.loadPalette(0, 0, 60, 0);
        HG.applyPalette(GameData.palettes[0], 13);
        HG.applyPalette(GameData.palettes[1], 12);
        HG.applyPalette(GameData.palettes[2], 11);
    }

    // Append a line to the message text and record its color
    public static final void appendMessage(String text, int flashColor) {
        // newline separator between existing entries
        if (GameData.messagePending) {
            GameData.messageText = GameData.messageText + "\n";
        } else {
            GameData.messageText = "";
        }
        GameData.messageText = GameData.messageText + text;
        GameData.messagePending = true;
        // Colours go into one of two buffers chosen by messageBuffer parity, indexed by the line
        // count. The caller must reset messageCount before it exceeds the row length.
        GameData.messageColors[GameData.messageBuffer % 2][GameData.messageCount] = flashColor;
        GameData.messageCount++;
    }

    // Read the player ship part sizes from the sprite table
    public static final void loadPlayerStats() {
        GameData.shipSpriteHeight = HG.spriteData[(154 + GameData.playerShip * 2) * 12 + 5];
        GameData.shipSpriteWidth = HG.spriteData[(154 + GameData.playerShip * 2) * 12 + 4];
        // Fixed sprite records 62, 61 and 60 (index/12) hold the tractor, hook and cable sizes.
        GameData.tractorHeight = HG.spriteData[749];
        GameData.tractorWidth = HG.spriteData[748];
        GameData.hookHeight = HG.spriteData[737];
        GameData.hookWidth = HG.spriteData[736];
        GameData.cableHeight = HG.spriteData[725];
        GameData.cableWidth = HG.spriteData[724];
    }

    // Fill the tile variant buffer with random values avoiding equal neighbours
    public static final void fillLaneRandoms(int keyCount) {
        GameData.tileVariants = new byte[keyCount];
        for (int i = 0; i < keyCount; i++) {
            GameData.tileVariants[i] = (byte)HG.random(3);

            // The same no-repeat rule as the cells, including wrapping to the first entry. It
            // assumes keyCount ≥ 2 for the last-entry check.
            if (i > 0 && i < keyCount - 1) {
                if (GameData.tileVariants[i] == GameData.tileVariants[i - 1]) {
                    GameData.tileVariants[i] = (byte)((GameData.tileVariants[i] + 1) % 3);
                }
            }
            if (i == keyCount - 1) {
                if (GameData.tileVariants[i] == GameData.tileVariants[0]) {
                    GameData.tileVariants[i] = (byte)((GameData.tileVariants[i] + 1) % 3);
                    if (GameData.tileVariants[i] == GameData.tileVariants[i - 1]) {
                        GameData.tileVariants[i] = (byte)((GameData.tileVariants[i] + 1) % 3);
                    }
                }
            }
        }
    }

    // Hide all sprites of kind 9, then show the given ship's sprite
    public static final void selectStage(int stageIdx) {
        int cursorSlot = HG.spriteImages.length;
        while (--cursorSlot >= 0) {
            if (HG.spriteData[cursorSlot * 12 + 8] == 9) {
                HG.spriteData[cursorSlot * 12 + 11] = 0;
            }
        }
        HG.spriteData[(154 + stageIdx * 2) * 12 + 11] = 1;
    }

    // Show all sprites of kind 1
    public static final void showLayerOn() {
        int levelSlot = HG.spriteImages.length;
        while (--levelSlot >= 0) {
            if (HG.spriteData[levelSlot * 12 + 8] == 1) {
                HG.spriteData[levelSlot * 12 + 11] = 1;
            }
        }
    }

    // Show nine consecutive sprites
    public static final void showNodes() {
        // Records 214..222, entry 11 (visibility) of each.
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

    // Copy seven sprite values for the stage's level into the sprite table
    public static final void loadCellStats(int cellLevel) {
        byte scoreLevel = lookupLevel((short)cellLevel);
        // Seven stage-specific sprite fields are overwritten from the level's row.
        HG.spriteData[563] = (short)GameData.stageSpriteParams[scoreLevel][0];
        HG.spriteData[479] = (short)GameData.stageSpriteParams[scoreLevel][1];
        HG.spriteData[575] = (short)GameData.stageSpriteParams[scoreLevel][2];
        HG.spriteData[587] = (short)GameData.stageSpriteParams[scoreLevel][3];
        HG.spriteData[599] = (short)GameData.stageSpriteParams[scoreLevel][4];
        HG.spriteData[551] = (short)GameData.stageSpriteParams[scoreLevel][5];
        HG.spriteData[359] = (short)GameData.stageSpriteParams[scoreLevel][6];
    }

    // Update the level's high score, find the best overall, and save
    public static final void saveHighScore() {
        byte scoreSlot = GameData.stageLevels[GameData.selectedStage];
        int maxScore = 0;
        int hitSlot = 0;

        if (GameData.score > GameData.stageHighScores[scoreSlot]) {
            GameData.stageHighScores[scoreSlot] = GameData.score;
        }
        for (int comboSlot = 0; comboSlot < 7; comboSlot++) {
            // Using >= keeps the last slot among equal scores. With all scores 0 that is slot 6.
            if (GameData.stageHighScores[comboSlot] >= maxScore) {
                maxScore = GameData.stageHighScores[comboSlot];
                hitSlot = comboSlot;
            }
        }
        GameData.bestScore = maxScore;
        GameData.bestStage = (byte)hitSlot;
        saveProgress();
    }

    // Stop sounds, clear pending events and return to screen 0
    public static final void resetGame() {
        HG.stopSound();
        GameData.currentTrack = -1;
        HG.playSound(1);
        HG.eventQueue.removeAllElements();
        HG.setScreen(0);
        HG.restart();
    }

    // Animate meteor, floaters, sparkles, shaking and the mother ship
    public static final void updateWeather() {
        GameData.weatherClock--;
        if (GameData.weatherClock <= 0) {
            GameData.weatherClock = 20000;
        }
        GameData.meteorTimer--;
        if (GameData.meteorTimer <= 0) {
            GameData.meteorTimer = (short)((21 + HG.random(10)) * GameData.tickScale);
        }

        // launch a meteor from the mother ship
        if (GameData.meteorTimer == 20 * GameData.tickScale) {
            GameData.meteorX = (short)(GameData.motherX + HG.spriteData[88] / 2);
            GameData.meteorY = (short)(GameData.motherY + HG.spriteData[125]);
            GameData.meteorVx = (short)(HG.random(200) + 200);
            if (GameData.motherX > GameData.screenWidth / 2) {
                GameData.meteorVx *= -1;
            }
            // The upward throw is -1250..-503, with gravity 90 per tick pulling it back.
            GameData.meteorVy = (short)(HG.random(250) * 3 - 1250);
        }

        // meteor flight
        if (GameData.meteorTimer < 20 * GameData.tickScale && GameData.meteorTimer > 3 * GameData.tickScale) {
            GameData.meteorFracX += GameData.meteorVx * GameData.timeScaleNum / (GameData.timeScaleDen * GameData.tickScale);
            GameData.meteorFracY += GameData.meteorVy * GameData.timeScaleNum / (GameData.timeScaleDen * GameData.tickScale);
            while (GameData.meteorFracX >= 100) {
                GameData.meteorFracX -= 100;
                GameData.meteorX++;
            }
            while (GameData.meteorFracX <= -100) {
                GameData.meteorFracX += 100;
                GameData.meteorX--;
            }
            while (GameData.meteorFracY >= 100) {
                GameData.meteorFracY -= 100;
                GameData.meteorY++;
            }
            while (GameData.meteorFracY <= -100) {
                GameData.meteorFracY += 100;
                GameData.meteorY--;
            }
            if (GameData.weatherClock % GameData.tickScale == 0) {
                GameData.meteorVx = (short)((GameData.meteorVx * 98) / 100);
            }
            GameData.meteorVy += 90 / GameData.tickScale;
        }

        // meteor impact: shake whatever it hit
        if (GameData.meteorTimer == 3 * GameData.tickScale) {
            // Impacts are tested only at the end of flight, against the ground line, the mother
            // ship box and each floater box.
            if (GameData.meteorY > GameData.horizonY - HG.spriteData[137] - 6 * speedMul / speedDiv) {
                GameData.groundShake = 6;
            }
            if (GameData.meteorY >= GameData.motherY - 6 * speedMul / speedDiv && GameData.meteorX >= GameData.motherX - 6 * speedMul / speedDiv
                && GameData.meteorY <= GameData.motherY + 24 * speedMul / speedDiv && GameData.meteorX <= GameData.motherX + 32 * speedMul / speedDiv) {
                GameData.motherShake = 4;
            }
            for (int ent = 0; ent < GameData.floaterCount; ent++) {
                if (GameData.meteorY >= GameData.floaterY[ent] - 6 * speedMul / speedDiv && GameData.meteorX >= GameData.floaterX[ent] - 6 * speedMul / speedDiv
                    && GameData.meteorY <= GameData.floaterY[ent] + 20 * speedMul / speedDiv && GameData.meteorX <= GameData.floaterX[ent] + 24 * speedMul / speedDiv) {
                    GameData.floaterShake[ent] = 4;
                }
            }
        }

        // move floaters and bounce them off the area bounds
        for (int ent = 0; ent < GameData.floaterCount; ent++) {
            GameData.floaterFracX[ent] += GameData.floaterVx[ent] * GameData.timeScaleNum / (GameData.timeScaleDen * GameData.tickScale);
            GameData.floaterFracY[ent] += GameData.floaterVy[ent] * GameData.timeScaleNum / (GameData.timeScaleDen * GameData.tickScale);
            while (GameData.floaterFracX[ent] >= 100) {
                GameData.floaterFracX[ent] -= 100;
                GameData.floaterX[ent]++;
            }
            while (GameData.floaterFracX[ent] <= -100) {
                GameData.floaterFracX[ent] += 100;
                GameData.floaterX[ent]--;
            }
            while (GameData.floaterFracY[ent] >= 100) {
                GameData.floaterFracY[ent] -= 100;
                GameData.floaterY[ent]++;
            }
            while (GameData.floaterFracY[ent] <= -100) {
                GameData.floaterFracY[ent] += 100;
                GameData.floaterY[ent]--;
            }
            // Leaving the box re-rolls the speed, and the checks below force the direction back
            // inside.
            if (GameData.floaterX[ent] <= GameData.floaterMinX || GameData.floaterY[ent] <= GameData.floaterMinY || GameData.floaterX[ent] >= GameData.floaterMaxX || GameData.floaterY[ent] >= GameData.floaterMaxY) {
                GameData.floaterVx[ent] = HG.random(100) + 50;
                GameData.floaterVy[ent] = HG.random(100) + 50;
                if (HG.random(2) == 0) {
                    GameData.floaterVx[ent] *= -1;
                }
                if (HG.random(2) == 0) {
                    GameData.floaterVy[ent] *= -1;
                }
            }
            if (GameData.floaterX[ent] <= GameData.floaterMinX) {
                GameData.floaterVx[ent] = HG.random(100) + 50;
            }
            if (GameData.floaterY[ent] <= GameData.floaterMinY) {
                GameData.floaterVy[ent] = HG.random(100) + 50;
            }
            if (GameData.floaterX[ent] >= GameData.floaterMaxX) {
                GameData.floaterVx[ent] = -(HG.random(100) + 50);
            }
            if (GameData.floaterY[ent] >= GameData.floaterMaxY) {
                GameData.floaterVy[ent] = -(HG.random(100) + 50);
            }
        }

        // move expired sparkles to a new random spot
        for (int ent = 0; ent < GameData.sparkleCount; ent++) {
            GameData.sparkleTimer[ent]--;
            if (GameData.sparkleTimer[ent] <= 0) {
                // The x range reaches one floater-sprite width past the floater bound, and y stops
                // a sparkle height short.
                GameData.sparkleX[ent] = HG.random(GameData.floaterMaxX + HG.spriteData[112] - GameData.floaterMinX) + GameData.floaterMinX;
                GameData.sparkleY[ent] = HG.random(GameData.floaterMaxY - HG.spriteData[113] - GameData.floaterMinY) + GameData.floaterMinY;
                GameData.sparkleTimer[ent] = 25 * GameData.tickScale;
            }
        }

        // random shake offsets
        GameData.groundShakeX = (HG.random(3) - 1) * GameData.groundShake * speedMul / speedDiv;
        GameData.groundShakeY = HG.random(2) * GameData.groundShake * speedMul / speedDiv;
        GameData.motherShakeX = (HG.random(3) - 1) * GameData.motherShake * speedMul / speedDiv;
        GameData.motherShakeY = (HG.random(3) - 1) * GameData.motherShake * speedMul / speedDiv;
        for (int i = 0; i < GameData.floaterCount; i++) {
            GameData.floaterShakeX[i] = (HG.random(3) - 1) * GameData.floaterShake[i] * speedMul / speedDiv;
            GameData.floaterShakeY[i] = (HG.random(3) - 1) * GameData.floaterShake[i] * speedMul / speedDiv;
        }

        // shaking fades out
        if (GameData.weatherClock % GameData.tickScale == 0) {
            // Shake loses one step per tickScale frames, so it lasts the same time at any
            // tickScale.
            if (GameData.groundShake > 0) {
                GameData.groundShake--;
            }
            if (GameData.motherShake > 0) {
                GameData.motherShake--;
            }
            for (int i = 0; i < GameData.floaterCount; i++) {
                if (GameData.floaterShake[i] > 0) {
                    GameData.floaterShake[i]--;
                }
            }
        }

        // mother ship moves back and forth and bobs along the wave table
        GameData.motherX += GameData.motherVx * GameData.timeScaleNum / (GameData.timeScaleDen * GameData.tickScale);
        // The mother ship turns around when half off either screen edge.
        if (GameData.motherX > GameData.screenWidth - HG.spriteData[88] / 2) {
            GameData.motherVx = -2;
        }
        if (GameData.motherX < -HG.spriteData[88] / 2) {
            GameData.motherVx = 2;
        }
        GameData.motherY = (short)(GameData.horizonY - HG.spriteData[137] - HG.spriteData[89]);
        // The 64-entry wave table, read at double speed, bobs the ship. Values are scaled down by
        // 200.
        GameData.motherY += GameData.waveTable[GameData.weatherClock * 2 % 64][0] * speedMul / (speedDiv * 200);
    }

    // Allocate floater and sparkle arrays and scatter them
    public static final void initBoss() {
        GameData.floaterCount = 2;
        GameData.sparkleCount = 25;
        GameData.floaterFracX = new int[GameData.floaterCount];
        GameData.floaterFracY = new int[GameData.floaterCount];
        GameData.floaterY = new int[GameData.floaterCount];
        GameData.floaterX = new int[GameData.floaterCount];
        GameData.floaterVx = new int[GameData.floaterCount];
        GameData.floaterVy = new int[GameData.floaterCount];
        GameData.floaterShake = new int[GameData.floaterCount];
        GameData.floaterShakeX = new int[GameData.floaterCount];
        GameData.floaterShakeY = new int[GameData.floaterCount];
        GameData.sparkleX = new int[GameData.sparkleCount];
        GameData.sparkleY = new int[GameData.sparkleCount];
        GameData.sparkleTimer = new int[GameData.sparkleCount];

        // bounds of the floater area
        GameData.floaterMaxY = GameData.horizonY - HG.spriteData[137] / 2 - HG.spriteData[149] - HG.spriteData[161] + GameData.floaterYOffset;
        GameData.floaterMinY = 0;
        GameData.floaterMaxX = GameData.screenWidth - HG.spriteData[112];
        GameData.floaterMinX = 0;
        for (int i = 0; i < GameData.floaterCount; i++) {
            GameData.floaterX[i] = HG.random(GameData.floaterMaxX - GameData.floaterMinX) + GameData.floaterMinX;
            GameData.floaterY[i] = HG.random(GameData.floaterMaxY - GameData.floaterMinY) + GameData.floaterMinY;
            GameData.floaterVx[i] = HG.random(100) + 50;
            GameData.floaterVy[i] = HG.random(100) + 50;
            if (HG.random(2) == 0) {
                GameData.floaterVx[i] *= -1;
            }
            if (HG.random(2) == 0) {
                GameData.floaterVy[i] *= -1;
            }
        }
        for (int i = 0; i < GameData.sparkleCount; i++) {
            GameData.sparkleX[i] = HG.random(GameData.floaterMaxX + HG.spriteData[112] - GameData.floaterMinX) + GameData.floaterMinX;
            GameData.sparkleY[i] = HG.random(GameData.floaterMaxY - HG.spriteData[113] - GameData.floaterMinY) + GameData.floaterMinY;
            GameData.sparkleTimer[i] = HG.random(25 * GameData.tickScale);
        }
    }

    // Update the aim, and the beam (weapon 17) and pull (weapon 16) special weapons
    public static final void updateBoss() {
        // weapons 10-12 swing the aim back and forth; others charge it up to the maximum
        if (GameData.currentWeapon >= 10 && GameData.currentWeapon <= 12) {
            // Weapons 10-12 sweep the aim between ±maxAim one step per tick.
            GameData.aimAngle += GameData.aimStep;
            if (GameData.aimAngle >= GameData.maxAim) {
                GameData.aimStep = -1;
            }
            if (GameData.aimAngle <= -GameData.maxAim) {
                GameData.aimStep = 1;
            }
            if (GameData.aimAngle > 0) {
                GameData.aimSide = 1;
            } else {
                GameData.aimSide = 0;
            }
        } else {
            if (GameData.aimAngle < GameData.maxAim) {
                // Other weapons charge 1 unit per tick. Weapons 1-9 charge at 2 and weapons 16 and
                // 17 at 0.25, carried in thousandths.
                GameData.aimFrac += 1000;
            }
            if (GameData.aimAngle < GameData.maxAim && GameData.currentWeapon == 17) {
                GameData.aimFrac -= 750;
            }
            if (GameData.aimAngle < GameData.maxAim && GameData.currentWeapon == 16) {
                GameData.aimFrac -= 750;
            }
            if (GameData.aimAngle < GameData.maxAim && GameData.currentWeapon >= 1 && GameData.currentWeapon <= 9) {
                GameData.aimFrac += 1000;
            }
            GameData.aimAngle += GameData.aimFrac / 1000;
            GameData.aimFrac %= 1000;
            if (GameData.aimAngle >= GameData.maxAim) {
                GameData.aimAngle = (short)GameData.maxAim;
            }
        }

        // weapons 16 and 17 end when fully charged
        if ((GameData.currentWeapon == 16 || GameData.currentWeapon == 17) && GameData.aimAngle == GameData.maxAim) {
            GameData.weaponCooldown = (short)(6 * GameData.tickScale);
            GameData.ammo[GameData.currentWeapon]--;
            GameData.currentWeapon = (byte)GameData.lastStandardWeapon;
            GameData.firing = false;
            GameData.setState(16);
        }
        if (GameData.currentWeapon == 17) {
            if (GameData.aimAngle % 2 == 0 && HG.random(3) == 0) {
                HG.playSound(25);
            }
            short futureX = GameData.surfaceY;
            if (HG.random(5 * GameData.tickScale) == 0) {
                // The beam's wander range grows with depth. Example: 10 below the surface gives
                // ±600, doubled to ±1200.
                GameData.beamVx = HG.random(800 + (GameData.beamY - GameData.surfaceY) * 20) - (400 + (GameData.beamY - GameData.surfaceY) * 10);
                GameData.beamVx *= 2;
            }
            if (GameData.beamY > futureX) {
                // beam under water: damage enemies around its tip
                GameData.beamVy = (short)((GameData.surfaceY + GameData.viewHeight / 2 - GameData.beamY) * 8);
                GameData.beamFrame++;
                if (GameData.beamFrame / GameData.tickScale >= 3) {
                    GameData.beamFrame = 0;
                }
                GameData.beamKills += hitEnemiesInArea(GameData.playerX + (GameData.playerCenter + 5) * speedMul / speedDiv + GameData.beamX + HG.spriteData[556] / 2, HG.spriteData[557] / 2 + GameData.beamY,
                    HG.spriteData[557], 0, 17, 1, false);
            } else {
                GameData.beamX = 0;
                GameData.beamVy = 400;
                GameData.beamVx = 0;
            }
            GameData.beamFracX += GameData.beamVx * speedMul / (speedDiv * GameData.tickScale);
            GameData.beamFracY += GameData.beamVy * speedMul / (speedDiv * GameData.tickScale);
            while (GameData.beamFracX > 100) {
                GameData.beamFracX -= 100;
                GameData.beamX++;
            }
            while (GameData.beamFracX < -100) {
                GameData.beamFracX += 100;
                GameData.beamX--;
            }
            while (GameData.beamFracY > 100) {
                GameData.beamFracY -= 100;
                GameData.beamY++;
            }
            while (GameData.beamFracY < -100) {
                GameData.beamFracY += 100;
                GameData.beamY--;
            }
            if (GameData.beamY > futureX) {
                // The beam's sideways reach is held within twice its depth, which forms a cone.
                if (GameData.beamX > (GameData.beamY - futureX) * 2 && GameData.beamVx > 0) {
                    GameData.beamVx *= -1;
                }
                if (-GameData.beamX > (GameData.beamY - futureX) * 2 && GameData.beamVx < 0) {
                    GameData.beamVx *= -1;
                }
            }

            // the beam's sideways swing changes the player's speed
            if (GameData.playerDirection == 1) {
                // A swing in the travel direction adds speed; a swing against it takes away a
                // quarter as much.
                if (GameData.beamX > 0) {
                    GameData.playerSpeed += Math.abs(2 * GameData.beamX * speedDiv) / (GameData.tickScale * speedMul);
                }
                if (GameData.beamX < 0) {
                    GameData.playerSpeed -= Math.abs(GameData.beamX * speedDiv) / (2 * GameData.tickScale * speedMul);
                }
            }
            if (GameData.playerDirection == 0) {
                if (GameData.beamX < 0) {
                    GameData.playerSpeed += Math.abs(2 * GameData.beamX * speedDiv) / (GameData.tickScale * speedMul);
                }
                if (GameData.beamX > 0) {
                    GameData.playerSpeed -= Math.abs(GameData.beamX * speedDiv) / (2 * GameData.tickScale * speedMul);
                }
            }
        }
        if (GameData.currentWeapon == 16) {
            if (GameData.aimAngle % 10 == 0) {
                HG.playSound(26);
            }
            // pull every active enemy toward the player
            for (short enemy = 0; enemy < GameData.enemyLimit; enemy++) {
                if (GameData.enemies[enemy][8] != 7 && GameData.enemies[enemy][4] != 0) {
                    short dx = (short)(GameData.playerX + GameData.playerCenter * speedMul / speedDiv - GameData.enemies[enemy][0]);
                    // Enemies are drawn toward the surface line (y 0) over the catcher.
                    short dy = (short)(0 * speedMul / speedDiv - GameData.enemies[enemy][1]);
                    if (dx > GameData.worldWidth / 2) {
                        dx -= GameData.worldWidth;
                    }
                    if (dx < -GameData.worldWidth / 2) {
                        dx += GameData.worldWidth;
                    }
                    short div1 = 1;
                    // The pull speed is capped at 4× the type's top speed, split into steps like
                    // the star AI.
                    if (dx > GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) {
                        div1 = (short)(dx / (GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) + 1);
                    }
                    if (dx < -GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) {
                        div1 = (short)((dx / (GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) - 1) * -1);
                    }
                    short stepX = (short)(dx / div1);
                    short stepY = (short)(dy / div1);
                    short div2 = 1;
                    if (stepY > GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) {
                        div2 = (short)(stepY / (GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) + 1);
                    }
                    if (stepY < -GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) {
                        div2 = (short)((stepY / (GameData.enemyTypes[GameData.enemies[enemy][4]][7] * 4) - 1) * -1);
                    }
                    short divX = (short)(stepX / div2);
                    short divY = (short)(stepY / div2);
                    // Pulled enemies become wanderers with a timer of 50-99·tickScale, so the AI
                    // leaves them alone meanwhile.
                    GameData.enemies[enemy][8] = 3;
                    GameData.enemies[enemy][10] = 2;
                    GameData.enemies[enemy][9] = (short)((50 + HG.random(50)) * GameData.tickScale);
                    GameData.enemies[enemy][5] = divX;
                    GameData.enemies[enemy][6] = divY;
                }
            }
            if (GameData.frameCounter % (2 * GameData.tickScale) == 0) {
                hitEnemiesInArea(GameData.playerX + GameData.playerCenter * speedMul / speedDiv, GameData.depthOffset - 15 * speedMul / speedDiv, 15 * speedMul / speedDiv, 15 * speedMul / speedDiv, 16, 1, false);
            }
        }
    }

    // Run the end-of-level countdown and leave the level when it is almost over
    public static final void updateGameState() {
        GameData.haltShips = true;
        GameData.haltEnemies = true;
        GameData.haltRockets = true;
        GameData.haltDrops = true;
        // An endTimer of 0 starts the countdown. Callers count it down elsewhere, and the
        // near-zero branch fires once it gets low.
        if (GameData.endTimer == 0) {
            GameData.endTimer = (short)(30 * GameData.tickScale);
            if (GameData.survivalMode) {
                GameData.endTimer = (short)(60 * GameData.tickScale);
                GameData.bannerTimer = (short)(50 * GameData.tickScale);
            }
            // Warning types 4 and 5 use the long timer and return before the survival banner.
            if (GameData.warningType == 4 || GameData.warningType == 5) {
                GameData.endTimer = (short)(60 * GameData.tickScale);
                return;
            }
        } else if (GameData.endTimer > 0 && GameData.endTimer < 3 * GameData.tickScale) {
            if (GameData.careerMode) {
                if (GameData.warningType < 4) {
                    GameData.levelTarget = GameData.waveScoreStep;
                }
                if (!GameData.continueAvailable) {
                    GameData.setState(48);
                } else {
                    GameData.setState(128);
                }
            }
            if (GameData.demoMode) {
                resetGame();
            }
            if (GameData.survivalMode) {
                saveHighScore();
                resetGame();
                return;
            }
        } else {
            // slow the player down
            if (GameData.playerSpeed > 0) {
                GameData.playerSpeed -= 15 / GameData.tickScale;
            }
            if (GameData.playerSpeed < 0) {
                GameData.playerSpeed = 0;
            }
        }
    }

    // Run the catch-goal sequence: scroll in, count down caught enemies, scroll out
    public static final void updateRecoil() {
        GameData.playerSpeed -= GameData.speedMax / 20;
        if (GameData.playerSpeed < 0) {
            GameData.playerSpeed = 0;
            GameData.playerDirection = 1;
        }

        // scroll in to the screen center
        if (GameData.goalStage == 1) {
            // The banner eases in at 1/20 of the remaining distance plus a minimum of 3 scaled
            // units per tick.
            int step = ((GameData.goalX - GameData.screenWidth / 2) / 20 + 3 * speedMul / speedDiv) / GameData.tickScale;
            GameData.goalX -= step;
            if (GameData.goalX < GameData.screenWidth / 2) {
                GameData.goalX = GameData.screenWidth / 2;
                GameData.goalStage = 2;
                GameData.drainFrac = 0;
            }
        }
        if (GameData.goalStage == 2) {
            // count the caught enemies down
            if (GameData.careerMode) {
                // Career mode drains the whole goal in 80·tickScale ticks and survival mode in 30,
                // with fractions carried in thousandths.
                GameData.drainFrac += GameData.catchGoal * 1000 / (80 * GameData.tickScale);
            }
            if (GameData.survivalMode) {
                GameData.drainFrac += GameData.catchGoal * 1000 / (30 * GameData.tickScale);
            }
            GameData.caughtEnemies -= GameData.drainFrac / 1000;
            GameData.drainFrac %= 1000;
            if (GameData.caughtEnemies <= 0) {
                GameData.caughtEnemies = 0;
                GameData.goalStage = 3;
            }
        }
        if (GameData.goalStage == 3) {
            // scroll out and resume the game
            int step = ((GameData.goalX - GameData.screenWidth / 2) / 20 + 4 * speedMul / speedDiv) / GameData.tickScale;
            GameData.goalX += step;
            if (GameData.goalX > GameData.screenWidth) {
                GameData.goalX = 0;
                GameData.goalStage = 4;
                GameData.goalSequence = false;
                GameData.haltShips = false;
                GameData.haltEnemies = false;
                GameData.haltRockets = false;
                GameData.haltDrops = false;
            }
        }
    }

    // Count down the time and advance to the next wave when the score threshold is reached
    public static final void advanceWave() {
        // Every 10·tickScale frames a time unit is used. At 5 or less a one-time type-3 warning
        // starts.
        if (GameData.frameCounter % (GameData.tickScale * 10) == 0) {
            if (GameData.timeLeft > 0) {
                GameData.timeLeft--;
            }
            if (GameData.timeLeft <= 5 && GameData.warningTimer == 0 && GameData.currentLevel != 0) {
                GameData.warningTimer = (short)(50 * GameData.tickScale);
                GameData.warningType = 3;
            }
        }
        // Passing the score threshold clears any end-of-level countdown and unhalts everything
        // unless the goal sequence is running.
        if (GameData.score > GameData.waveScoreStep + GameData.nextWaveScore) {
            GameData.warningTimer = 0;
            GameData.warningType = 0;
            GameData.endTimer = 0;
            if (!GameData.goalSequence) {
                GameData.haltShips = false;
                GameData.haltEnemies = false;
                GameData.haltRockets = false;
                GameData.haltDrops = false;
            }
            GameData.timeBonus = 0;

            // time bonus shrinks with the wave number
            if (GameData.waveNumber < 9) {
                // Bonus time is 60 at wave 0, minus 5 per wave, down to 20. Waves 0-2 get +15, +10
                // and +5.
                GameData.timeBonus += 60 - GameData.waveNumber * 5;
            } else {
                GameData.timeBonus += 20;
            }
            if (GameData.waveNumber == 0) {
                GameData.timeBonus += 15;
            }
            if (GameData.waveNumber == 1) {
                GameData.timeBonus += 10;
            }
            if (GameData.waveNumber == 2) {
                GameData.timeBonus += 5;
            }
            GameData.timeLeft += GameData.timeBonus;
            if (GameData.timeLeft > GameData.timeMax) {
                GameData.timeLeft = GameData.timeMax;
                GameData.timeMaxed = true;
            } else {
                GameData.timeMaxed = false;
            }

            // raise difficulty
            if (GameData.enemyLimit < 96 && GameData.waveNumber > 2) {
                // The enemy cap grows by 4 per wave after wave 2, up to 100.
                GameData.enemyLimit += 4;
            }
            if (GameData.respawnDelay > 0) {
                GameData.respawnDelay--;
            }
            if (GameData.shipDelayMin > 0) {
                GameData.shipDelayMin--;
            }
            if (GameData.shipDelayMax > 0) {
                GameData.shipDelayMax--;
            }
            if (GameData.waveNumber % 2 == 0) {
                if (GameData.shipCount < 10) {
                    GameData.shipCount++;
                }
                GameData.shipChargeRate++;
            }
            if (GameData.waveNumber > 2) {
                if (GameData.waveNumber % 3 == 2) {
                    // Every third wave the respawn delay jumps to twice the wave number; other
                    // waves spawn replacements at once.
                    GameData.respawnDelay = (short)(GameData.waveNumber * 2);
                } else {
                    GameData.respawnDelay = 0;
                }
            }

            GameData.waveNumber++;
            // Every fifth wave raises the score step and the drop values.
            if (GameData.waveNumber % 5 == 0) {
                GameData.waveScoreStep += 250;
                GameData.dropValueMin += 50;
                GameData.dropValueMax += 100;
            }
            GameData.waveBannerTimer = (short)(30 * GameData.tickScale);
            addLaneBonus(GameData.waveNumber);
            GameData.waveStartWeapon = (short)GameData.currentWeapon;
            GameData.waveMisses = 0;
            GameData.bannerTimer = (short)(50 * GameData.tickScale);
            GameData.dropsRemaining = GameData.dropsPerWave;
            // The first wave's budget is its own setting. Later waves always get 10.
            GameData.dropsPerWave = 10;
            GameData.nextWaveScore += GameData.waveScoreStep;
            if (GameData.dropLifetime > 50 * GameData.tickScale) {
                GameData.dropLifetime -= 10 * GameData.tickScale;
            }
            HG.playSound(24);
        }
    }

    // Keep the camera on the player and wrap coordinates; in demo mode also run the bonus fall
    public static final void updateCamera() {
        if (!GameData.demoMode) {
            // camera leads ahead of the player in the direction of travel
            GameData.cameraX = (short)(GameData.playerX - (GameData.screenWidth - HG.spriteData[(144 + GameData.selectedStage) * 12 + 4]) / 2);
            if (GameData.playerDirection == 0) {
                // The camera shifts toward the travel direction by up to half a screen less the
                // lead margin, in proportion to speed.
                GameData.cameraX -= (short)((GameData.screenWidth / 2 - GameData.cameraLead * speedMul / speedDiv) * GameData.playerSpeed / GameData.speedMax);
            }
            if (GameData.playerDirection == 1) {
                GameData.cameraX += (short)((GameData.screenWidth / 2 - GameData.cameraLead * speedMul / speedDiv) * GameData.playerSpeed / GameData.speedMax);
            }

            GameData.playerX = (short)((GameData.playerX + GameData.worldWidth) % GameData.worldWidth);
            GameData.cameraX = (short)((GameData.cameraX + GameData.worldWidth) % GameData.worldWidth);
            return;
        }
        GameData.cameraX = (short)(GameData.playerX - GameData.screenWidth / 2);
        // In demo mode speed drops by 20·tickScale per tick once it is above 20/tickScale.
        if (GameData.playerSpeed > 20 / GameData.tickScale) {
            GameData.playerSpeed -= 20 * GameData.tickScale;
        }
        GameData.playerX = (short)((GameData.playerX + GameData.worldWidth) % GameData.worldWidth);
        GameData.cameraX = (short)((GameData.cameraX + GameData.worldWidth) % GameData.worldWidth);
        if (GameData.bonusFall > 0) {
            // falling bonus accelerates; award it if it lands on target
            GameData.bonusFallSpeed += 30 * speedMul / (GameData.tickScale * speedDiv);
            GameData.bonusFallFrac += GameData.bonusFallSpeed;
            GameData.bonusFall += GameData.bonusFallFrac / 100;
            GameData.bonusFallFrac %= 100;
            if (GameData.bonusFall > GameData.bonusFallLimit) {
                GameData.bonusFall = 0;
                int dx = GameData.bonusX - GameData.bonusTargetX;
                if (dx > GameData.backgroundWidth / 2) dx -= GameData.backgroundWidth;
                if (dx < -GameData.backgroundWidth / 2) dx += GameData.backgroundWidth;

                // The bonus counts if the falling x lands within the target sprite's width plus a
                // 2-unit margin. The bar height then tracks the score over 2500.
                if (dx >= -(2 * speedMul / speedDiv) && dx <= HG.spriteData[GameData.bonusSprite * 12 + 4] + 2 * speedMul / speedDiv) {
                    GameData.score += 100;
                    GameData.bonusBarHeight = 2 * speedMul / speedDiv + HG.spriteData[GameData.bonusSprite * 12 + 5] * GameData.score / 2500;
                }
            }
        }
    }

    // Set per-slot enabled flag
    public static final void setTextVisible(int slotIdx, boolean slotAssigned) {
        if (slotAssigned) {
            // Each slot has 10 shorts: 0-3 are x, y, w, h; 4 is flags; 5 is enabled; 6-9 are extra
            // layout values.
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
    public static final void configureText(int slot, int slotX, int slotY, int x, int y, int align) {
        textSlots[slot * 10 + 0] = (short)slotX;
        textSlots[slot * 10 + 1] = (short)slotY;
        textSlots[slot * 10 + 2] = (short)x;
        textSlots[slot * 10 + 3] = (short)y;
        textSlots[slot * 10 + 4] = (short)align;
        setTextVisible(slot, true);
    }

    // Set a slot's horizontal and vertical scroll steps and reset its scroll offset
    public static final void setTextClip(int slot, int stepX, int stepY) {
        // Each slot has 5 clip shorts: x step, y step, current offset, a delay flag and a delay
        // counter.
        textClip[slot * 5 + 0] = (short)stepX;
        textClip[slot * 5 + 1] = (short)stepY;
        textClip[slot * 5 + 2] = 0;
    }

    // Draw a text string inside a slot, wrapping it when the slot asks for it
    public static final void drawText(String text, int slot, int font, Graphics g, int color, int shadowColor, int outlineColor) {
        if (textSlots[slot * 10 + 5] == 1) {
            short flags = textSlots[slot * 10 + 4];
            String[] lines;
            // Flag 0x20 wraps the text to the slot width. Otherwise the single shared array is
            // reused, so this method is not reentrant.
            if ((flags & 0x20) == 32) {
                lines = HG.wrapText(text, GameData.fonts[font], textSlots[slot * 10 + 2], 0);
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
            // The clip is horizontal only: the slot width plus 2 pixels each side, over the full
            // clip height.
            g.setClip(originX - 2, HG.clipTop, w + 4, HG.clipBottom - HG.clipTop);

            // vertical centering
            if ((flags & 8) == 8) {
                originY += (h - lineHeight) / 2;
            }

            int totalH = lines.length * lineHeight;
            int firstWidth = GameData.fonts[font].stringWidth(lines[0]);
            boolean alignLeft = (flags & 1) == 1;
            boolean alignRight = (flags & 2) == 2;
            boolean alignCenter = (flags & 4) == 4;
            boolean hScroll = (flags & 0x10) == 16;
            boolean clamped = (flags & 0x40) == 64;
            int lineX = 0;
            boolean horizontal = textClip[slot * 5 + 0] != 0;
            short stepX = textClip[slot * 5 + 0];
            short stepY = textClip[slot * 5 + 1];
            boolean overflow = false;
            int repeatGap = -1;

            if (!clamped) {
                // looping scroll: reset the offset once the text has gone round
                if (hScroll) {
                    // A looping horizontal scroll resets after moving two text widths less the
                    // slot width plus 40.
                    int wrapLimit = 2 * firstWidth - w + 40;
                    int offset = textClip[slot * 5 + 2];
                    if (offset < 0) {
                        offset = -offset;
                    }
                    if (firstWidth > w) {
                        overflow = true;
                        // While the delay flag (3) is set, the counter (4) counts down. The offset
                        // only advances once the counter reaches 0.
                        if (textClip[slot * 5 + 3] > 0 && textClip[slot * 5 + 4] >= 0) {
                            textClip[slot * 5 + 4]--;
                        }
                        // An overflowing line is drawn twice, 20 pixels apart, so the loop looks
                        // seamless.
                        repeatGap = firstWidth + 20;
                    } else if (stepY == 0) {
                        textClip[slot * 5 + 2] = 0;
                    }
                    if (stepY != 0 && totalH > h) {
                        overflow = true;
                        if (textClip[slot * 5 + 3] > 0 && textClip[slot * 5 + 4] >= 0) {
                            textClip[slot * 5 + 4]--;
                        }
                        if (totalH <= offset) {
                            textClip[slot * 5 + 2] = h;
                        }
                    } else {
                        if (stepX == 0) {
                            textClip[slot * 5 + 2] = 0;
                        }
                        if (offset >= wrapLimit) {
                            textClip[slot * 5 + 2] = 0;
                        }
                    }
                }
            } else if (hScroll) {
                if (firstWidth > w) {
                    overflow = true;
                } else if (stepY == 0) {
                    textClip[slot * 5 + 2] = 0;
                }
                if (totalH > h) {
                    overflow = true;
                } else if (stepX == 0) {
                    textClip[slot * 5 + 2] = 0;
                }
            }

            // clamped scroll: keep the offset in range and report which end was hit
            if (clamped && overflow) {
                short offset = textClip[slot * 5 + 2];
                // The clamped offset stays between h - totalH (bottom reached, flag 1) and 0 (top,
                // flag 2). Callers read scrollFlags to know which end was hit.
                int minOffset = h - totalH;
                scrollFlags[slot] = 0;
                if (offset < minOffset) {
                    textClip[slot * 5 + 2] = (short)minOffset;
                    scrollFlags[slot] = 1;
                }
                if (offset > 0) {
                    textClip[slot * 5 + 2] = 0;
                    scrollFlags[slot] = 2;
                }
            }

            for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                int lineWidth = GameData.fonts[font].stringWidth(lines[lineIdx]);
                if (alignLeft) {
                    lineX = originX;
                } else if (alignRight) {
                    lineX = originX + (w - lineWidth);
                } else if (alignCenter && (lineX = originX + (w - lineWidth >> 1)) < textSlots[slot * 10 + 0]) {
                    lineX = textSlots[slot * 10 + 0];
                }
                int drawOffY = originY;
                if (horizontal) {
                    if ((stepX = textClip[slot * 5 + 0]) != 0) {
                        lineX += textClip[slot * 5 + 2];
                        // This resets the loop once the second copy has moved past the slot's left
                        // edge.
                        if (lineWidth > w && lineX + repeatGap <= textSlots[slot * 10 + 0] && repeatGap != -1) {
                            textClip[slot * 5 + 2] = 0;
                        }
                    }
                } else {
                    drawOffY += textClip[slot * 5 + 2];
                }
                HG.drawString(g, lineX, drawOffY + lineIdx * lineHeight, lines[lineIdx], font, 0, color, shadowColor, outlineColor);
                // second copy for looping horizontal scroll
                if (repeatGap > 0) {
                    HG.drawString(g, lineX + repeatGap, drawOffY + lineIdx * lineHeight, lines[lineIdx], font, 0, color, shadowColor, outlineColor);
                }
            }

            // advance the scroll offset
            if (overflow) {
                GameData.fonts[font].stringWidth(lines[0]);
                // Clamped slots are scrolled by the caller; only free-running ones advance here.
                if (!clamped && textClip[slot * 5 + 4] <= 0) {
                    if (stepX != 0) {
                        textClip[slot * 5 + 2] += stepX;
                    } else {
                        textClip[slot * 5 + 2] += stepY;
                    }
                }
            }
        }
        HG.resetClip(g);
    }
}

#!/usr/bin/env python3
# Writes src/main/resources/leveltable, read by GameState.loadLevelTable():
# short levelCount, per level (short size, size bytes); short scriptCount, per script the same.
# All shorts big-endian. Record i is story mission i + 1 (mission = stage + (world - 1) * 5);
# GameState.loadLevel(n) reads record n - 1, columns 0..66 (names: GameState).
# Run from the repository root: python3 tools/leveltable.py
import struct

# One row per world 1..6, in the order of the names below.
WORLD_COLS = ("len", "dur", "wind", "spawn", "shipSpd", "charge", "fish", "ships", "dropMax",
              "hp", "reward", "cap", "delayMin", "delayMax", "special", "w1", "w2", "w3")
WORLDS = [
    # len dur wind spawn shipSpd charge fish ships dropMax hp reward cap delayMin delayMax special w1 w2 w3
    (20, 3, 20, 2, 12, 1, 12, 1, 8, 5, 10, 25, 60, 120, 0, 70, 20, 10),
    (25, 3, 31, 2, 13, 2, 13, 1, 9, 7, 12, 40, 45, 90, 0, 60, 25, 15),
    (30, 4, 42, 2, 14, 3, 14, 2, 10, 9, 14, 55, 40, 80, 5, 50, 30, 20),
    (35, 4, 52, 1, 15, 4, 15, 2, 11, 11, 16, 70, 35, 70, 10, 40, 35, 25),
    (40, 5, 63, 1, 16, 5, 16, 3, 12, 13, 18, 85, 30, 60, 15, 35, 35, 30),
    (45, 5, 64, 1, 17, 6, 17, 3, 13, 15, 20, 100, 25, 50, 20, 30, 35, 35),
]

# First mission in which each weapon is flagged. Weapons 1..9: available + droppable (0x60);
# throwables 10..12: available (0x20; drops never carry them); specials 13..15: droppable (0x40).
# The low 5 bits are the weapon's starting ammo in a story round (GameState state 32): 20 for
# weapons 1..9, 1 for a throwable (throwing uses none), 0 for the specials.
UNLOCK = {1: 1, 10: 2, 2: 3, 3: 5, 11: 6, 4: 8, 5: 11, 13: 11, 12: 12, 6: 14, 14: 16, 7: 17,
          8: 20, 15: 21, 9: 23}


def record(m):
    w, s = (m - 1) // 5, (m - 1) % 5
    W = dict(zip(WORLD_COLS, WORLDS[w]))
    r = [0] * 67
    r[0] = w               # world 0..5: skyline sprite 154 + 2w, sky colour, music 12 + w
    r[1] = W["len"]        # worldLength - 50: ground cells; tileCount = len / 5
    r[2] = W["dur"]        # levelDuration / 100; story timeLeft = 4x that in frames (x40 seconds)
    r[3] = W["wind"]       # tens d: wind d*25..d*35; units: gustiness (sign flips, gust period)
    r[4] = 3 + w + s // 3  # progressGoal / 100: score bar, never 0
    r[5] = W["spawn"]      # spawnInterval / 50 frames between extra off-screen spawns
    if s == 1:             # mission kind 32: catch r[7] fish of type r[6] & 15, reward r[17]
        r[6], r[7] = 32 + (2 if w % 2 == 0 else 3), 3 + w // 2
    if s == 3:             # mission kind 16: the 10*r[7]-th spawn is a type r[6] & 15 target fish
        r[6], r[7] = 16 + 1 + w % 3, 2
    r[8] = W["shipSpd"]    # shipSpeedBase / 10: ship cruise speed
    r[9] = W["charge"]     # shipChargeStep: ship charge gained per tick
    r[10] = W["fish"]      # enemySlots = enemySlotsBase: fish slots <= 100
    r[11] = W["ships"]     # shipSlots: ships flying, <= 10
    r[12] = 40             # seabedPropChance: % of ground cells with 1..3 seabed props
    r[13] = 1              # dropScoreMin / 5: lowest score drop
    r[14] = W["dropMax"]   # dropScoreMax / 5: highest score drop (< 1000)
    r[15] = 10             # enemyRespawnDelay: ticks between replacement spawns
    r[16] = W["hp"]        # missionEnemyHp: target fish hits, > 0
    r[17] = W["reward"]    # missionBonus / 10: score for a mission
    r[18], r[19] = 3, 6    # bonusCellsMin, bonusCellsMax: bonus ground cells
    # r[20], r[21]: read by nobody
    r[22] = 4              # bombCellsMax: most bomb ground cells
    r[23] = 0              # newShipCharge / 100: charge of a new ship
    r[24] = W["cap"]       # shipChargeCap / 100: <25 cruise, 25..75 grab, >=75 steal
    r[25] = 2              # bombCellsMin: fewest bomb ground cells
    r[26], r[27] = 1, 1    # dropsMin/Max / 10: 10 drops (cap 19)
    r[28] = 100            # freshSpawnChance: % of spawns placed fresh (others keep the slot's old data)
    r[29] = 50             # weaponAmmoChance: % of drops with weapon ammo
    r[30] = W["delayMin"]  # shipRespawnMin / 10, 127 = never: ship respawn ticks
    r[31] = W["delayMax"]  # shipRespawnMax / 10, 127 = never
    r[32] = W["special"]   # specialAmmoChance: % of drops with special ammo
    r[33:36] = W["w1"], W["w2"], W["w3"]  # spawn weights of fish types 1..3, sum 100;
    # r[36..43]: types 4..11 stay 0 (GameWorld.initEnemyTypes fills types 1..3 only)
    for weapon, first in UNLOCK.items():  # r[43 + weapon]: weaponFlags of weapons 1..20
        if m >= first:
            r[43 + weapon] = 0x60 | 20 if weapon <= 9 else 0x20 | 1 if weapon <= 12 else 0x40
    # r[64] achievementFailType: 0 = no fish type breaks achievement 8
    # r[65]: read by nobody
    # r[66] hitFilter: 0 = every fish can be hit (15 would protect them all)
    return bytes(r)


def main():
    levels = [record(m) for m in range(1, 31)]
    scripts = []  # no code reads levelScripts
    out = struct.pack(">h", len(levels))
    for rec in levels:
        out += struct.pack(">h", len(rec)) + rec
    out += struct.pack(">h", len(scripts))
    for rec in scripts:
        out += struct.pack(">h", len(rec)) + rec
    with open("src/main/resources/leveltable", "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Writes every resource the MIDlet reads into src/main/resources (the jar root).

Run by hand from the repository root: python3 tools/make_resources.py
The formats follow the code that reads them: TextResources.load (/1.dat), Widget.setupAll
(/2.dat), Game.loadMap (/3.dat), Game.restoreTiles (/4.dat-/42.dat) and Images (PNG, PLTE
palettes, MIDI). Art and sounds are blank placeholders: flat colours and empty tracks.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def shorts(*values):
    return struct.pack('>%dh' % len(values), *values)


# ---------------------------------------------------------------- texts (/1.dat)

NODES = ['Meadow', 'Orchard', 'Bridge', 'Quarry', 'Forest', 'Marsh', 'Caves', 'Tower', 'Summit']
TEXTS = {
    0: 'Starting', 106: 'Please wait', 107: 'Ready', 108: 'Loading',
    76: 'Controls', 77: 'Goal', 78: 'Hints',
    79: 'Left and right run, up jumps, down crouches. Hold a jump against a wall to climb off it.',
    80: 'Collect every item of a level to reveal its picture, then grab the bonus to go on.',
    81: 'Mind the pits. A chaser costs a life when it catches you.',
    105: 'Program\nVersion %U\nBuild %U\nDevice %U\nDate %U',
    110: 'Play', 112: 'Reset', 113: 'Sound', 114: 'Help', 115: 'About', 116: 'Exit',
    122: 'Yes', 123: 'No', 124: 'Select', 126: 'Help', 127: 'Back', 128: 'Menu',
    129: 'Continue', 130: 'Quit level', 132: 'Retry',
    133: 'Sound: on', 134: 'Vibration: on', 135: 'Sound: off', 136: 'Vibration: off',
    137: 'Progress cleared', 138: 'Clearing...', 139: '%U%',
    140: 'Clear all progress?', 141: 'Exit the game?', 142: 'Quit this level?',
    143: 'Game over. Try the level again?',
    153: 'A game by the Program team', 154: 'Code and levels', 155: 'Placeholder art',
    156: 'Thanks for playing',
}
for i, name in enumerate(NODES):
    TEXTS[1 + i] = 'Level %d: %s' % (i + 1, name)
    TEXTS[144 + i] = name
for i in range(17):
    TEXTS[29 + i] = 'Tip %d: look left and right before you jump.' % (i + 1)


def texts():
    return struct.pack('>i', 157) + b''.join(utf(TEXTS.get(i, '')) for i in range(157))


# ---------------------------------------------------------------- level map (/2.dat)

MAP_W, MAP_H, MARK = 160, 140, 8
# Nodes in a snake: row 0 left to right, row 1 right to left, row 2 left to right.
NODE_XY = [(30, 25), (80, 25), (130, 25), (130, 70), (80, 70), (30, 70), (30, 115), (80, 115), (130, 115)]
# Path i joins node i (endA) to node i + 1 (endB); the direction from endA gives its key.
PATH_DIR = ['right', 'right', 'down', 'left', 'left', 'down', 'right', 'right']
OPPOSITE = {'right': 'left', 'left': 'right', 'down': 'up', 'up': 'down'}


def level_map():
    edges = [dict() for _ in NODE_XY]
    for p, d in enumerate(PATH_DIR):
        edges[p][d] = p
        edges[p + 1][OPPOSITE[d]] = p
    out = struct.pack('>bbbhhbbbb', 3, 3, 1, MAP_W, MAP_H, MARK, MARK // 2, 0, len(NODE_XY))
    for n, (x, y) in enumerate(NODE_XY):
        e = edges[n]
        out += struct.pack('>bhhbbbb', n // 3, x, y, *[e.get(k, -1) for k in ('up', 'down', 'left', 'right')])
    out += struct.pack('>b', len(PATH_DIR))
    for p in range(len(PATH_DIR)):
        (ax, ay), (bx, by) = NODE_XY[p], NODE_XY[p + 1]
        out += struct.pack('>bbbb', p // 3, p, p + 1, 3)
        out += shorts(ax, ay, (ax + bx) // 2, (ay + by) // 2, bx, by)
    out += bytes(range(9)) + bytes(9)
    return out


# ---------------------------------------------------------------- tile map (/3.dat)

COLS, ROWS, FLOOR, PIT = 40, 20, 16, (3, 4)
EMPTY, SOLID = 0, 1
PICTURE = [2, 3, 4, 5]
DECOR = 6
TILE_FLAGS = [0, 15, 0, 0, 0, 0, 0]


def solid_at(r, c):
    if c in PIT and r >= FLOOR:
        return False
    return r == 0 or c == 0 or c == COLS - 1 or r >= FLOOR


def rle(cells):
    out = bytearray()
    i = 0
    while i < len(cells):
        j = i
        while j < len(cells) and cells[j] == cells[i] and j - i < 16383:
            j += 1
        n = j - i
        if n > 1:
            out.append(0x80 | (n & 0x7f))
            if n > 0x7f:
                out.append(0x80 | (n >> 7))
        out.append(cells[i])
        i = j
    return bytes(out)


def tile_map():
    picture = [PICTURE[(r // 4 + c // 4) % 4] for r in range(ROWS) for c in range(COLS)]
    decor = [DECOR if (r + c) % 7 == 0 else EMPTY for r in range(ROWS) for c in range(COLS)]
    solid = [SOLID if solid_at(r, c) else EMPTY for r in range(ROWS) for c in range(COLS)]
    out = struct.pack('>iiii', 4, COLS, ROWS, len(TILE_FLAGS)) + shorts(*TILE_FLAGS)
    for layer in (picture, decor, [EMPTY] * (ROWS * COLS), solid):
        out += rle(layer)
    return out


# ---------------------------------------------------------------- levels (/4.dat-/42.dat)

FIRST = [4, 7, 10, 13, 18, 23, 28, 33, 38]
GROUND = FLOOR * 16
PLAYER = (200, GROUND - 14)


def item(x, row, col, w, h):
    return shorts(x, GROUND - 8, 0, 0, 0) + b'\0\0' + shorts(0, 0, row, col, w, h)


def step(level, index, count):
    groups = [[] for _ in range(10)]
    groups[0].append(shorts(PLAYER[0], PLAYER[1], 0))
    if index == 0:
        # Items along the floor to the right reveal the hidden picture, the bonus ends the step;
        # to the left a tip, then the pit.
        for k in range(4):
            groups[7].append(item(260 + 50 * k, 1 + 3 * k, 10 + 6 * k, 6, 3))
        groups[9].append(shorts(480, GROUND - 8))
        groups[8].append(shorts(120, GROUND - 8, level))
    else:
        # Items to the right draw the overlay, one row of glyph cells each.
        for row in range(3):
            groups[7].append(item(260 + 60 * row, row, 0, 8, 1))
        extra = (level + index) % 4
        if extra == 0:
            groups[5].append(shorts(140, GROUND - 4, 0))
        elif extra == 1:
            groups[6].append(shorts(150, GROUND - 20, 1, 32, 0))
        elif extra == 2:
            groups[1].append(shorts(0, 0, 0, 2) + shorts(110, GROUND - 40, 1500, 500) + shorts(150, GROUND - 40, 1500, 500))
        else:
            groups[2].append(shorts(0, 1, 0, 0, 2) + shorts(100, GROUND - 56, 1000, 500) + shorts(150, GROUND - 56, 1000, 500))
    out = shorts(count, 10, *[len(g) for g in groups])
    for g in groups:
        out += b''.join(g)
    return out


# ---------------------------------------------------------------- images, palettes, sounds

PALETTE_SIZE = 32
BASE = [((i * 97) % 256, (i * 53 + 64) % 256, (i * 29 + 128) % 256) for i in range(PALETTE_SIZE)]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def plte(colours):
    return chunk(b'PLTE', b''.join(bytes(c) for c in colours))


def png(w, h, cells=1, first=0):
    """An 8-bit indexed image of `cells` equal cells side by side, each one flat palette index."""
    cw = w // cells
    row = bytes([0] + [(first + min(x // cw, cells - 1)) % PALETTE_SIZE for x in range(w)])
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + plte(BASE) + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


IMAGES = {
    1: (16, 16), 2: (100, 60), 3: (120, 80), 4: (120, 80),
    5: (64, 4), 6: (64, 5), 7: (64, 6), 8: (64, 7), 9: (64, 8),
    10: (60, 40), 11: (60, 40), 12: (160, 48), 13: (120, 24),
    14: (MARK, MARK), 15: (MARK, MARK), 16: (MARK, MARK), 17: (MARK, MARK), 18: (MARK, MARK),
    19: (MARK, MARK), 20: (MAP_W, MAP_H),
    22: (16, 16), 23: (16, 16), 24: (8, 8), 25: (8, 8), 26: (48, 8), 27: (16, 8), 28: (16, 8),
    29: (16, 16), 30: (8, 16), 31: (8, 16), 32: (12, 12), 33: (12, 12), 34: (12, 12),
    35: (8, 8), 36: (16, 16), 37: (16, 16), 38: (16, 16), 41: (120, 60),
}
SHEETS = {21: (25, 27, 18), 39: (16, 16, len(TILE_FLAGS)), 40: (16, 16, 24)}

MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def main():
    os.makedirs(OUT, exist_ok=True)
    write('1.dat', texts())
    write('2.dat', level_map())
    write('3.dat', tile_map())
    for level, first in enumerate(FIRST):
        count = 3 if level < 3 else 5
        for s in range(count):
            write('%d.dat' % (first + s), step(level, s, count))
    for i, (w, h) in IMAGES.items():
        write('%d.png' % i, png(w, h, 1, i))
    for i, (cw, ch, n) in SHEETS.items():
        write('%d.png' % i, png(cw * n, ch, n, 0 if i == 39 else i))
    for p in range(1, 12):
        write('%d.pal' % p, plte([BASE[(i + 3 * p) % PALETTE_SIZE] for i in range(PALETTE_SIZE)]))
    for s in range(1, 13):
        write('%d.mid' % s, MIDI)


if __name__ == '__main__':
    main()

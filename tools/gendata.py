#!/usr/bin/env python3
"""Writes the binary data of the game into src/main/resources: the archive (head.bfc, 0.bfc) and
the sound placeholders. Run from the project's root: python3 tools/gendata.py

All art is a blank placeholder of the right size: every image is one colour. The table data
(walls, grid, flippers, rails) and the sprite and step tables hold what the code needs.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
entries = {}


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def fx(v):
    """16.16 fixed point."""
    return int(round(v * 65536))


def mul(a, b):
    return (a * b) >> 16


# ---- images -------------------------------------------------------------------------------
# Palettes: flags (bit 0 adds a tRNS chunk that makes index 0 clear), entries - 1, PLTE CRC.
PALETTES = {
    'a': (1, [(0, 0, 0), (255, 255, 255)]),    # ball
    'b': (0, [(0, 0, 0), (0x20, 0x30, 0x60)]), # table maps
    'c': (1, [(0, 0, 0), (0xC0, 0xC0, 0xC0)]), # fonts
    'd': (1, [(0, 0, 0), (0xFF, 0xA0, 0x20)]), # sprite sheet
    'e': (0, [(0, 0, 0), (0x80, 0x10, 0x10)]), # logos and title
}
for letter, (flags, colours) in PALETTES.items():
    rgb = b''.join(bytes(c) for c in colours)
    entries[letter + '.ppl'] = be('BBI', flags, len(colours) - 1, zlib.crc32(b'PLTE' + rgb)) + rgb

TRNS = be('I', 1) + b'tRNS' + b'\0' + be('I', zlib.crc32(b'tRNS\0'))
IEND = be('I', 0) + b'IEND' + be('I', zlib.crc32(b'IEND'))
entries['pngDat.bin'] = (b'\x89PNG\r\n\x1a\n' + be('I', 13) + b'IHDR' + be('IIBBBBB', 0, 0, 8, 3, 0, 0, 0)
                         + TRNS + b'PLTE' + b'IDAT\x78\x01' + IEND)
assert len(entries['pngDat.bin']) == 64


def sums(width, height, filtered):
    """The three sums SpriteEncoder writes: IHDR CRC, IDAT CRC, Adler-32 of the rows."""
    limit = 32767 - 32767 % (width + 1)
    blocks = -(-len(filtered) // limit)
    data = b'\x78\x01'
    written = 0
    for _ in range(blocks):
        last = written + limit >= len(filtered)
        n = len(filtered) - written if last else limit
        data += bytes([1 if last else 0]) + struct.pack('<HH', n, n ^ 0xFFFF) + filtered[written:written + n]
        written += n
    adler = zlib.adler32(filtered)
    ihdr = zlib.crc32(b'IHDR' + be('IIBBBBB', width, height, 8, 3, 0, 0, 0))
    idat = zlib.crc32(b'IDAT' + data + be('I', adler))
    return ihdr, idat, adler


def image(name, palette, width, height):
    """Mode 0: the rows' palette indices, all 1."""
    filtered = (b'\0' + b'\1' * width) * height
    entries[name] = be('BBhh', 0, ord(palette), width, height) + be('III', *sums(width, height, filtered)) \
        + b'\1' * (width * height)


# Frame sources for mode 2: a mode 1 pixel layer (.pir) and its frame file (.pts).
for letter in 'bd':
    entries[letter + '.pir'] = be('BBhh', 1, ord(letter), 8, 8) + b'\1' * 64
    entries[letter + '.pts'] = be('BBhh', 0, ord(letter), 1, 0) + be('I', (0 << 23) | (0 << 14) | (8 << 7) | 8)


def framed(name, frames, width, height):
    """Mode 2: a grid filled with index 1, with frame 0 drawn at its top left corner."""
    filtered = (b'\0' + b'\1' * width) * height
    command = (0 << 23) | (0 << 14) | (0 << 5)
    entries[name] = be('BBhh', 2, ord(frames), width, height) + be('III', *sums(width, height, filtered)) \
        + be('BBh', 1, ord(frames), 1) + be('I', command)


for logo in ('universal.pim', 'if_logo.pim', 'PMlogo.pim'):
    image(logo, 'e', 64, 32)
image('fam.pim', 'e', 100, 32)
image('MunstersLogo.pim', 'e', 100, 26)
image('ball.pim', 'a', 6, 6)
image('font.pim', 'c', 5, 6 * 33)
image('fonthalf.pim', 'c', 5, 6 * 33)
image('smlfont.pim', 'c', 4, 6 * 33)
framed('obj.ptd', 'd', 64, 64)
MAP_SIZES = [(114, 250), (114, 110), (114, 110)]
for table, map_name in enumerate(('main.ptd', 'asub.ptd', 'bsub.ptd')):
    framed(map_name, 'b', *MAP_SIZES[table])


# ---- sprite and step tables (shorts) ------------------------------------------------------
def shorts(name, values):
    entries[name] = b''.join(be('h', v) for v in values)


def records(count, width, height):
    """Sprite records of 7: state, map x, map y, sheet x, sheet y, width, height."""
    out = []
    for r in range(count):
        out += [0, 4 + (r * 13) % (width - 10), 12 + (r * 29) % (height - 20), (r % 8) * 8, (r // 8 % 5) * 8, 6, 6]
    return out


pending0 = records(92, *MAP_SIZES[0])
pending0[51 * 7:52 * 7] = [0, 106, 180, 56, 40, 7, 19]  # the plunger that updateSpecial moves
shorts('animations0.bin', pending0)
shorts('animations1.bin', records(16, *MAP_SIZES[1]))
shorts('animations2.bin', records(32, *MAP_SIZES[2]))
shorts('overlay0.bin', [v for r in range(46) for v in records(46, *MAP_SIZES[0])[r * 7 + 1:r * 7 + 7]])
shorts('overlay2.bin', [v for r in range(15) for v in records(15, *MAP_SIZES[2])[r * 7 + 1:r * 7 + 7]])
# step sequences: 37 runs of two (sprite, mode) pairs, sprite 0 to 11 (valid on every table)
shorts('la', [v for k in range(37) for v in (k % 12, 1, k % 12, 0)])
# step records: repeat, time slot, index, interval, length, start
shorts('lac', [v for k in range(17) for v in (0, k, 0, 150, 4, 4 * k)])


# ---- tables -------------------------------------------------------------------------------
class Table:
    def __init__(self, width, height):
        self.width, self.height = width, height
        self.walls = []      # (x1, y1, x2, y2, type)
        self.flippers = []   # (pivot x, pivot y, length, kind)
        self.rails = []

    def wall(self, x1, y1, x2, y2, kind=0):
        """The normal is (dy, -dx): a wall walked left to right faces up."""
        self.walls.append((x1, y1, x2, y2, kind))

    def chain(self, points, kind=0, double=False):
        for (x1, y1), (x2, y2) in zip(points, points[1:]):
            self.wall(x1, y1, x2, y2, kind)
            if double:
                # a second wall 20 units behind, so a fast ball can't pass between two steps
                length = math.hypot(x2 - x1, y2 - y1)
                ox, oy = -(y2 - y1) / length * 20, (x2 - x1) / length * 20
                self.wall(round(x1 + ox), round(y1 + oy), round(x2 + ox), round(y2 + oy), kind)

    def block(self, cx, cy, r, kind):
        """A diamond with outward faces."""
        self.chain([(cx, cy - r), (cx + r, cy), (cx, cy + r), (cx - r, cy), (cx, cy - r)], kind)

    def shell(self, bottom):
        self.chain([(30, bottom), (1027, bottom), (1027, 200), (850, 30), (150, 30), (30, 150), (30, bottom)], double=True)

    def flipper_poses(self, px, py, length, kind):
        poses = []
        for k in range(10):
            a = math.radians(30 - k * 60 / 9)
            side = -1 if kind == 1 else 1
            tx, ty = px + side * length * math.cos(a), py + length * math.sin(a)
            nx, ny = (-math.sin(a), -math.cos(a)) if kind == 1 else (math.sin(a), -math.cos(a))
            poses.append((px, py, round(tx), round(ty), fx(nx), fx(ny)))
        return poses


def wall_record(x1, y1, x2, y2, kind):
    length = math.hypot(x2 - x1, y2 - y1)
    nx, ny = fx((y2 - y1) / length), fx(-(x2 - x1) / length)
    return nx, ny, mul(x2 << 16, nx) + mul(y2 << 16, ny)


def write_table(index, t):
    out = be('HBBHH', len(t.walls), 1, 0, t.width, t.height)
    for x1, y1, x2, y2, kind in t.walls:
        nx, ny, offset = wall_record(x1, y1, x2, y2, kind)
        out += be('hhhhiiiB', x1, y1, x2, y2, offset, nx, ny, kind)
    entries['tcm%d.bin' % index] = out
    # grid: cells of 50 units, 22 to a row; a cell lists each wall whose box, widened by 30,
    # meets the ball centres it holds (the ball is looked up from its corner, 25 units up-left)
    boxes = [(min(w[0], w[2]), min(w[1], w[3]), max(w[0], w[2]), max(w[1], w[3]), i) for i, w in enumerate(t.walls)]
    for f, (px, py, length, kind) in enumerate(t.flippers):
        poses = t.flipper_poses(px, py, length, kind)
        xs = [p[0] for p in poses] + [p[2] for p in poses]
        ys = [p[1] for p in poses] + [p[3] for p in poses]
        boxes.append((min(xs), min(ys), max(xs), max(ys), 200 + 10 * f))
    rows = t.height // 50 + 1
    cells = []
    for cy in range(rows):
        for cx in range(22):
            x0, y0 = cx * 50 + 25, cy * 50 + 25
            cells.append([i for (a, b, c, d, i) in boxes
                          if a - 30 <= x0 + 50 and c + 30 >= x0 and b - 30 <= y0 + 50 and d + 30 >= y0])
    packed = sum(len(c) // 4 + 1 for c in cells)
    entries['tcm%d_.grid' % index] = be('HH', packed, len(cells)) + b''.join(bytes([len(c)] + c) for c in cells)
    out = bytes([len(t.flippers)])
    for px, py, length, kind in t.flippers:
        out += be('iiB', px << 16, py << 16, kind)
        for x1, y1, x2, y2, nx, ny in t.flipper_poses(px, py, length, kind):
            out += be('hhhhii', x1, y1, x2, y2, nx, ny)
        out += b'\0' * 4
    entries['flip%d.bin' % index] = out
    for j, rail in enumerate(t.rails):
        entries['rail%d%d.bin' % (index, j)] = be('H', len(rail)) + b''.join(be('hh', x, y) for x, y in rail)


def lower_field(t, flipper_y, drain_y, left=30, right=1027):
    """Inlane slopes down to two flippers, the drain line below them."""
    t.wall(left, flipper_y - 250, 320, flipper_y - 10)
    t.wall(650, flipper_y - 10, right, flipper_y - 250)
    t.flippers += [(330, flipper_y, 130, 0), (640, flipper_y, 130, 1)]
    t.wall(30, drain_y, 1027, drain_y, 2)


# table 0: the main table, with the plunger lane at x = 1000 on the right
main = Table(1050, 2300)
main.shell(2250)
lower_field(main, 2000, 2150, right=968)
main.chain([(968, 1750), (968, 400), (973, 400), (973, 1700)])           # lane divider
main.wall(973, 1700, 1027, 1700, 1)                                       # launch
main.flippers.insert(1, (40, 1100, 100, 2))                               # the third flipper
main.chain([(130, 1450), (260, 1740)], 4)                                 # slingshots
main.chain([(260, 1740), (130, 1650), (130, 1450)])
main.chain([(710, 1740), (840, 1450)], 5)
main.chain([(840, 1450), (840, 1650), (710, 1740)])
main.wall(350, 300, 200, 300, 6)                                          # ramps
main.wall(250, 1150, 330, 1230, 7)
main.rails = [[(275, 300), (100, 200), (60, 600), (60, 1400), (100, 1650)],
              [(290, 1190), (150, 900), (200, 400), (500, 150), (700, 180)]]
for i in range(4):
    main.wall(36, 500 + 80 * i, 36, 560 + 80 * i, 8 + i)                  # targets
for i in range(3):
    main.wall(962, 660 + 80 * i, 962, 600 + 80 * i, 12 + i)
main.wall(550, 36, 450, 36, 16)                                           # hole
main.wall(962, 510, 962, 450, 28)                                         # free-spin hole
for i in range(4):
    main.wall(380 + 120 * i, 120, 300 + 120 * i, 120, 20 + i)             # lanes
for i, x in enumerate((40, 880, 420, 520)):
    main.wall(x, 1600 if i < 2 else 1300, x + 80 if i < 2 else x + 60, 1600 if i < 2 else 1300, 24 + i)  # lights
for i in range(8):
    main.wall(200 + 70 * i, 900, 250 + 70 * i, 900, 29 + i)               # push zones
    main.wall(200 + 70 * i, 1400, 250 + 70 * i, 1400, 37 + i)
for i, (x, y) in enumerate(((380, 450), (620, 450), (500, 620), (350, 1050), (650, 1050))):
    main.block(x, y, 45, 100 + i)                                         # bumpers
write_table(0, main)

# table 1: the bat table
bats = Table(1050, 1010)
bats.shell(980)
lower_field(bats, 800, 900)
bats.chain([(130, 460), (230, 620)], 4)
bats.chain([(230, 620), (130, 560), (130, 460)])
bats.chain([(820, 620), (920, 460)], 5)
bats.chain([(920, 460), (920, 560), (820, 620)])
bats.wall(350, 300, 200, 300, 6)
for i, (x, y) in enumerate(((350, 600), (650, 600), (500, 450))):
    bats.block(x, y, 40, 100 + i)
bats.rails = [[(275, 300), (100, 200), (150, 80), (500, 100)]]
write_table(1, bats)

# table 2: the grid table, 16 cells in four rows; row i at y = 184 + 67 i, column k at x = 450 + 70 k
grid = Table(1050, 1010)
grid.shell(980)
lower_field(grid, 800, 900, left=95)
grid.chain([(30, 850), (95, 850), (95, 550)])                            # the start lane at x = 60
grid.wall(700, 36, 300, 36, 8)
grid.wall(36, 500, 36, 600, 6)
for i in range(4):
    for k in range(4):
        y = 184 + 67 * i
        grid.wall(450 + 70 * k, y - 20, 450 + 70 * k, y + 20, 30 + 4 * i + k)
grid.rails = [[(60, 760), (60, 150), (200, 60), (500, 120)]]
write_table(2, grid)



# flipper sprites (fd): each flipper's box on its map, lowered (pose 0) and raised (pose 9), in the
# order drawSprites pairs them in: records 0-3 table 0 (left, right, third, right) and
# 4-7 the same raised, 8-9 table 1 (left, right) and 10-11 raised, 12-15 table 2 likewise
def flipper_sprite(t, map_size, flipper, pose, sheet_x):
    x1, y1, x2, y2 = t.flipper_poses(*flipper)[pose][:4]
    sx, sy = map_size[0] / t.width, map_size[1] / t.height
    left, top = int(min(x1, x2) * sx), int(min(y1, y2) * sy)
    return [0, left, top, sheet_x, 48, int(max(x1, x2) * sx) - left + 1, int(max(y1, y2) * sy) - top + 1]


fd = []
for table, t, order in ((0, main, (0, 2, 1, 2)), (1, bats, (0, 1)), (2, grid, (0, 1))):
    for pose, sheet_x in ((0, 0), (9, 16)):
        fd += [v for f in order for v in flipper_sprite(t, MAP_SIZES[table], t.flippers[f], pose, sheet_x)]
shorts('fd', fd)

# ---- the archive --------------------------------------------------------------------------
os.makedirs(OUT, exist_ok=True)
index = be('H', len(entries))
data = b''
for name in sorted(entries):
    assert len(name) <= 16
    index += name.encode().ljust(16, b'\0') + be('iHH', len(data), 0, 0)
    data += entries[name]
with open(os.path.join(OUT, 'head.bfc'), 'wb') as f:
    f.write(index)
with open(os.path.join(OUT, '0.bfc'), 'wb') as f:
    f.write(data)

# ---- sounds: silent placeholders ----------------------------------------------------------
for name, size in (('main', 214), ('slingshot', 28), ('hit', 22), ('drain', 74)):
    with open(os.path.join(OUT, name + '.ott'), 'wb') as f:
        f.write(bytes(size))
with open(os.path.join(OUT, 'pinball-tester.mid'), 'wb') as f:
    f.write(b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', 4) + b'\x00\xff\x2f\x00')

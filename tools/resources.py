#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: blank one-colour placeholder images,
the frame tables (.sid), the unit files (.sfb, layout in Stage.java), the maps (.m10, layout in
GameCanvas.loadMap) with their .pixels sheets. Run from the project folder: python3 tools/resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgb):
    """A plain one-colour PNG."""
    row = b"\0" + bytes(rgb) * w
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def logos():
    png("logo_1.png", 100, 60, (200, 40, 40))
    png("logo_2.png", 100, 60, (40, 160, 40))
    png("logo_3.png", 100, 60, (40, 40, 200))
    png("logo_4.png", 40, 20, (230, 180, 0))
    png("logo_cs.png", 100, 56, (120, 60, 160))


def le(*values):
    return b"".join(struct.pack("<h", v) for v in values)


def sid(name, rows):
    """Frame table: a count byte, then per row an unused byte and x, y, w, h as little-endian shorts."""
    write(name, bytes([len(rows)]) + b"".join(b"\0" + le(*row) for row in rows))


def sheets():
    png("daoju.png", 132, 12, (230, 200, 40))
    sid("0.sid", [(i * 12, 0, 12, 12) for i in range(11)])
    png("zhujiao_jl.png", 80, 32, (40, 90, 220))
    png("zhujiao_jl1.png", 20, 30, (40, 60, 160))
    sid("1.sid", [(20 + i * 12, 0, 12, 12) for i in range(4)])
    sid("3.sid", [(20, 16, 8, 8), (28, 16, 8, 8), (36, 16, 8, 4), (44, 16, 8, 4)])
    png("jiguan1.png", 96, 16, (150, 90, 40))
    sid("5.sid", [(i * 16, 0, 16, 16) for i in range(6)])
    png("di_1.png", 20, 20, (220, 40, 40))
    png("di_2.png", 20, 30, (180, 40, 120))
    png("di_3.png", 16, 20, (240, 120, 40))
    png("effect.png", 16, 16, (255, 255, 200))


def sfb(name, sheet_names, tables):
    """Unit file, layout in Stage.java. tables: three dicts motion number -> list of frames."""
    out = bytes([len(sheet_names)])
    for sheet in sheet_names:
        out += struct.pack(">H", len(sheet)) + sheet.encode()
    for table in tables:
        count = max(table) + 1 if table else 0
        out += bytes([count])
        for m in range(count):
            frames = table.get(m, [])
            out += bytes([len(frames)])
            for f in frames:
                out += bytes([f[0]]) + struct.pack(">6h", *f[1:])
    write(name, out)


def units():
    body, back = (0, 0, 0, 20, 30, -10, -36), (1, 0, 0, 20, 30, -10, -36)
    hero_a = {m: [back] * 3 for m in list(range(24, 48)) + [55, 56]}
    hero_b = {m: [body] * 4 for m in range(24)}
    hero_b[48] = [body] * 2
    sfb("zhujiao.sfb", ["/zhujiao_jl.png", "/zhujiao_jl1.png"], [hero_a, hero_b, {}])
    fly = (0, 0, 0, 20, 20, -10, -26)
    sfb("di_1.sfb", ["/di_1.png"], [{}, {m: [fly] * 2 for m in range(6)}, {6: [fly] * 3, 7: [fly] * 3}])
    regular = (0, 0, 0, 20, 30, -10, -36)
    sfb("di_2.sfb", ["/di_2.png"], [{}, {m: [regular] * 2 for m in range(8)}, {19: [regular] * 3, 20: [regular] * 3}])
    minion = (0, 0, 0, 16, 20, -8, -26)
    sfb("di_3.sfb", ["/di_3.png"], [{}, {m: [minion] * 2 for m in range(6)}, {17: [minion] * 3, 18: [minion] * 3}])
    effect = (0, 0, 0, 16, 16, -8, -16)
    sfb("effect.sfb", ["/effect.png"], [{}, {}, {m: [effect] * 3 for m in range(4)}])


# Map sheets: plain one-colour 16 x 16 tiles (444) and one 16 x 48 ladder rect (4444).
TILES = ["sky", "back", "front", "ladder", "thorn", "mech_a", "mech_b"]
TILE_COLOURS = [0x8CF, 0x864, 0x5A3, 0xA73, 0xC22, 0x0CC, 0xC0C]
ROWS = 8
BACK, FRONT = 5, 7  # floor rows of side 0 and side 1


def pixels(name, w, h, colour):
    write(name + ".pixels", le(w, h) + le(*([colour - 0x10000 if colour > 0x7FFF else colour] * (w * h))))


def level(number, cols, flying=(), regular=(), columns=(), ladders=(), thorns=(), mechs=()):
    """Side 0 stands on row 5, side 1 on row 7; a ladder (rows 5 to 7) joins them. Monsters,
    thorns and mechanisms are (column, side); columns are (column, side, flags from the bottom up)."""
    flags = [[0] * cols for _ in range(ROWS)]
    tiles = [[0] * cols for _ in range(ROWS)]
    floor = {0: BACK, 1: FRONT}
    for c in range(cols):
        flags[BACK][c] |= 1 << 0
        flags[FRONT][c] |= 1 << 1
        tiles[BACK][c] = tiles[BACK + 1][c] = 1
        tiles[FRONT][c] = 2
    for c in ladders:
        for r in (BACK, BACK + 1, FRONT):
            flags[r][c] |= 1 << 2
        tiles[BACK + 1][c] = 3
    for c, side in flying:
        flags[floor[side]][c] |= 1 << 3
    for c, side in regular:
        flags[floor[side]][c] |= 1 << 4
    for c, side, cells in columns:
        for i, flag in enumerate(cells):
            flags[floor[side] - 1 - i][c] |= 1 << flag
    for c, side in thorns:
        flags[floor[side]][c] |= 1 << 13
        tiles[floor[side]][c] = 4
    for c, side, flag in mechs:
        flags[floor[side]][c] |= 1 << flag
        tiles[floor[side]][c] = 5 if flag == 11 else 6
    names = ["tile_" + t for t in TILES] + ["rect_ladder"]
    info = [(0, 0), (16, 16), (ROWS, cols), (cols * 16, ROWS * 16), (16, 48)]
    info += [(c * 16, BACK * 16) for c in ladders]
    out = bytes(10) + bytes([len(names)])
    for name in names:
        out += bytes([0, len(name)]) + bytes(6) + le(*[ord(ch) for ch in name])
    out += le(len(info)) + b"".join(le(a, b) for a, b in info) + b"\0"
    out += bytes([0x20]) + le(0, 1, 2) + le(ROWS * cols)
    out += b"".join(bytes([0, tiles[r][c]]) + le(0) for r in range(ROWS) for c in range(cols))
    out += bytes([0x40]) + le(0, 3) + le(len(ladders))
    out += b"".join(bytes([0, len(TILES)]) + le(5 + i, 0, 4) for i in range(len(ladders)))
    for bit in range(14):
        out += bytes([0x20]) + le(0, 1, 2) + le(ROWS * cols)
        out += b"".join(bytes([0, 0 if flags[r][c] >> bit & 1 else 255]) + le(0)
                        for r in range(ROWS) for c in range(cols))
    write("%d.m10" % number, out)


def levels():
    for name, colour in zip(TILES, TILE_COLOURS):
        pixels("tile_" + name, 16, 16, colour)
    pixels("rect_ladder", 16, 48, 0x8FFF)
    level(1, 30, flying=[(14, 0), (27, 0)], regular=[(11, 1)], columns=[(5, 0, [6, 7]), (19, 0, [6, 7])], ladders=[3])
    level(2, 30, regular=[(25, 1)], columns=[(5, 0, [8]), (7, 0, [9])], ladders=[21],
          thorns=[(2, 0)], mechs=[(10, 0, 11), (13, 0, 12)])
    level(3, 30, flying=[(25, 1)], columns=[(4, 0, [8]), (11, 0, [10, 10]), (14, 0, [9])], ladders=[21],
          mechs=[(8, 0, 11), (17, 0, 12)])
    level(4, 28, flying=[(14, 1)], regular=[(10, 0), (18, 0)], ladders=[6])
    level(5, 28, flying=[(20, 1)], regular=[(12, 0), (16, 1)], ladders=[8])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    logos()
    sheets()
    units()
    levels()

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


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    logos()

#!/usr/bin/env python3
"""Writes a placeholder PNG: one solid shape in one colour on a transparent ground.
  png.py OUT.png SIZE COLOR [circle|square|bar]   e.g. png.py res/drawable/ic_x.png 48 1E88E5 circle
"""
import sys, zlib, struct
out, size, color = sys.argv[1], int(sys.argv[2]), sys.argv[3]
shape = sys.argv[4] if len(sys.argv) > 4 else 'circle'
r, g, b = int(color[0:2], 16), int(color[2:4], 16), int(color[4:6], 16)
rows = []
for y in range(size):
    row = bytearray([0])
    for x in range(size):
        c = size / 2 - 0.5
        inside = {'circle': (x - c) ** 2 + (y - c) ** 2 <= (size / 2 - 1) ** 2,
                  'square': size // 8 <= x < size - size // 8 and size // 8 <= y < size - size // 8,
                  'bar': size * 3 // 8 <= y < size * 5 // 8 and size // 8 <= x < size - size // 8}[shape]
        row += bytes([r, g, b, 255 if inside else 0])
    rows.append(bytes(row))
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) \
    + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
open(out, 'wb').write(png)

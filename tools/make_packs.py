#!/usr/bin/env python3
"""Makes the blank placeholder art and sound: src/main/resources/sprites.bin (one Sprite2 entry
per sprite id, plain coloured shapes) and s_g.bin (25 silent clips: wav for the preloaded ids,
midi for the others). Both packs are a little-endian count of entries and count + 1 offsets."""
import struct, os

def pack(entries):
    head = 2 + 4 * (len(entries) + 1)
    offsets, at = [], head
    for e in entries:
        offsets.append(at)
        at += len(e)
    offsets.append(at)
    return struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)

def shape(w, h, idx, round_=False):
    """A w x h frame of palette entry idx, an ellipse when round_."""
    px = []
    for y in range(h):
        for x in range(w):
            inside = not round_ or ((x + 0.5 - w / 2) / (w / 2)) ** 2 + ((y + 0.5 - h / 2) / (h / 2)) ** 2 <= 1
            px.append(idx if inside else 0)
    return px

def runs(px, longest):
    out, i = [], 0
    while i < len(px):
        n = 1
        while i + n < len(px) and px[i + n] == px[i] and n < longest:
            n += 1
        out.append((px[i], n))
        i += n
    return out

def encode(px, fmt, columns):
    if fmt == 0x64f0:
        shift = (columns - 1).bit_length()
        return bytes(v | (n - 1) << shift for v, n in runs(px, 256 >> shift))
    if fmt == 0x27f1:
        return b''.join(bytes([v]) if n == 1 else bytes([0x80 + n, v]) for v, n in runs(px, 127))
    return b''.join(bytes([n, v]) for v, n in runs(px, 127))

def sprite(frames, segments, anims, rows=(), fmt=0x64f0, alphas=()):
    """frames: ('rect', argb, w, h) or ('pix', w, h, pixels); segments: lists of (frame, dx, dy);
    anims: lists of (segment, duration)."""
    flags = 0x100 | 0x10000 | (0x1000000 if rows else 0)
    out = bytearray(b'\0\0') + struct.pack('<IH', flags, len(frames))
    for f in frames:
        out += bytes([0xfe]) + struct.pack('<I', f[1]) + bytes(f[2:4]) if f[0] == 'rect' else bytes([0, f[1], f[2]])
    parts = [p for seg in segments for p in seg]
    out += struct.pack('<H', len(parts)) + b''.join(struct.pack('<Bbbb', f, x, y, 0) for f, x, y in parts)
    out += struct.pack('<H', len(segments))
    at = 0
    for seg in segments:
        out += struct.pack('<BBH', len(seg), 0, at)
        at += len(seg)
    subs = [s for a in anims for s in a]
    out += struct.pack('<H', len(subs)) + b''.join(struct.pack('<BBbbB', s, d, 0, 0, 0) for s, d in subs)
    out += struct.pack('<H', len(anims))
    at = 0
    for a in anims:
        out += struct.pack('<BBH', len(a), 0, at)
        at += len(a)
    if rows:
        out += struct.pack('<HBB', 0x8888, len(rows), len(rows[0])) + b''.join(struct.pack('<I', c) for r in rows for c in r)
        out += struct.pack('<H', fmt)
        for f in frames:
            data = encode(f[3], fmt, len(rows[0])) if f[0] == 'pix' else b''
            out += struct.pack('<H', len(data)) + data
        out += bytes([len(alphas)]) + b''.join(bytes(a) for a in alphas)
    return bytes(out)

def anim_table(count, default, special):
    return [special.get(i, default) for i in range(count)]

# Players: palette row 0 the human team, row 1 the CPU team; frame 6 is the hand marker.
players = sprite(
    [('pix', 6, 6, shape(6, 6, 2, True)), ('pix', 10, 13, shape(10, 13, 1)),
     ('pix', 10, 12, [3 if x in (1, 2, 3, 6, 7, 8) else 0 for y in range(12) for x in range(10)]),
     ('pix', 12, 12, [3 if x in (y // 3, y // 3 + 1, 10 - y // 3, 11 - y // 3) else 0 for y in range(12) for x in range(12)]),
     ('pix', 3, 11, shape(3, 11, 2)), ('pix', 3, 13, shape(3, 13, 2)), ('pix', 0, 0, [])],
    [[(2, -5, -12), (1, -5, -25), (0, -3, -31), (4, 5, -24), (6, 6, -14)],
     [(3, -6, -12), (1, -5, -25), (0, -3, -31), (4, 5, -23), (6, 6, -13)],
     [(2, -5, -12), (1, -5, -25), (0, -3, -31), (5, 4, -37), (6, 2, -45)],
     [(2, -5, -12), (1, -5, -25), (0, -3, -31), (5, 6, -38), (6, 6, -46)]],
    anim_table(117, [(0, 4)], {1: [(0, 3), (1, 3)], 2: [(2, 4)], 104: [(2, 4)], 116: [(3, 4)]}),
    rows=[[0, 0xff2060e0, 0xffd09060, 0xff303030], [0, 0xffe02020, 0xffd09060, 0xff303030]])

# The ball: frames 0 and 4 are drawn in the hand, segment 10 is its shadow, anims 4 and 5 the dust.
ball = sprite(
    [('pix', 8, 8, shape(8, 8, 1, True)), ('pix', 10, 4, shape(10, 4, 3, True)),
     ('rect', 0xffffffff, 4, 4), ('pix', 0, 0, []), ('pix', 8, 8, shape(8, 8, 2, True))],
    [[(0, -4, -4)], [(2, -2, -2)], [(4, -4, -4)]] + [[(0, -4, -4)]] * 7 + [[(1, -5, -2)]],
    anim_table(13, [(0, 1)], {4: [(1, 1)] * 3, 5: [(1, 1)] * 3, 12: [(2, 1)]}),
    rows=[[0, 0xffe07020, 0xff602000, 0x60000000]], fmt=0x27f1, alphas=[(2, 128)])

# The basket, drawn for the right end and flipped for the left, 40 pixels above its point (Game
# raises it); frame 4 is the rim marker.
basket = sprite(
    [('rect', 0xff808080, 4, 106), ('rect', 0xfff0f0f0, 4, 34), ('rect', 0xffff6000, 16, 3),
     ('rect', 0xffe0e0e0, 12, 10), ('rect', 0, 0, 0), ('rect', 0xffffffff, 10, 14), ('rect', 0xffff6000, 16, 3)],
    [[(0, 20, -66), (1, 16, -100), (2, -3, -83), (3, -1, -80), (4, 0, -83)],
     [(0, 20, -66), (1, 16, -100), (2, -3, -83), (5, 0, -80), (4, 0, -83)],
     [(0, 20, -66), (1, 16, -100), (6, -3, -85), (3, -1, -80), (4, 0, -83)]],
    anim_table(27, [(0, 3)], dict([(0, [(0, 0)])] + [(a, [(1, 3), (0, 3)]) for a in (1, 3, 8, 10, 12, 14, 16, 25)]
                                  + [(a, [(2, 2), (0, 2), (2, 2)]) for a in (5, 6)])))

def side(stripe):
    return sprite(
        [('rect', 0xff202040, 40, 20), ('rect', 0xffffd000, 40, 20), ('rect', stripe, 40, 4)],
        [[(0, -20, -20), (2, -20, -4)], [(1, -20, -20), (2, -20, -4)]],
        anim_table(9, [(0, 0)], {4: [(1, 3), (0, 3)] * 2}))

effects = sprite(
    [('pix', 6, 6, shape(6, 6, 2, True)), ('pix', 12, 12, shape(12, 12, 1, True)), ('rect', 0xffffffff, 16, 16)],
    [[(0, -3, -3)], [(1, -6, -6)], [(2, -8, -8)]],
    anim_table(14, [(0, 1)], {10: [(0, 1), (1, 1), (2, 1), (1, 1), (0, 1)], 13: [(2, 1), (1, 1), (0, 1)]}),
    rows=[[0, 0xffffffff, 0xffffff00, 0xffff8000]], fmt=0x56f2, alphas=[(2, 100)])

entries = [b''] * 36
entries[0], entries[16], entries[17], entries[18], entries[19], entries[35] = players, ball, basket, side(0xffe02020), side(0xff2060e0), effects

def wav():
    data = b'\x80' * 800
    return b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data

def midi():
    track = b'\x00\xc0\x00\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

sounds = [wav() if i in (12, 14, 17, 20, 23) else midi() for i in range(25)]
here = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
open(os.path.join(here, 'sprites.bin'), 'wb').write(pack(entries))
open(os.path.join(here, 's_g.bin'), 'wb').write(pack(sounds))

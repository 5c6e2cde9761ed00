#!/usr/bin/env python3
"""Builds the game's resource pack from the readable sources in res/ (run: python3 res/build.py).

res/pack*.txt list the pack: one entry a line, `GROUP ENTRY KIND ARGS...` (ENTRY may be a range
A-B: the same data in each entry). The game reads /i (a group count, then for each group an entry
count and that many big-endian (offset, length) int pairs) and one file a group, /0, /1, ...
named by its number. Kinds:
  strings FILE        one string a line (ISO-8859-1), each ended by '^'; \\n is a newline byte
  bytes FILE          whitespace-separated integers -128..255, '#' starts a comment
  identity            the 256 bytes 0..255
  sprite N W H [anims=A frames=F] [sizes=WxH,...]
                      a blank sprite in BitmapSprite.load's layout, no picture: N cells of WxH,
                      N frames of one cell each, A animations of F frames
  font W H            a blank bitmap font: cell 0 is WxH, frame 0 holds 256 glyphs of that cell
  png W H             a blank (black) PNG
  wav MS              a silent 8 kHz 8-bit mono WAV
Blank placeholders stand for art and sound that the project does not have.
"""
import os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def le16(v):
    return struct.pack('<H', v & 0xFFFF)


def strings(path):
    out = bytearray()
    with open(os.path.join(HERE, path), encoding='utf-8') as f:
        lines = f.read().split('\n')
    if lines[-1] == '':
        lines.pop()
    for line in lines:
        out += line.replace('\\n', '\n').encode('iso-8859-1') + b'^'
    return bytes(out)


def numbers(path):
    out = bytearray()
    with open(os.path.join(HERE, path)) as f:
        for line in f:
            for tok in line.split('#')[0].split():
                out.append(int(tok, 0) & 0xFF)
    return bytes(out)


def sprite(n, w, h, anims=0, frames=0, sizes=None):
    cells = [(w, h)] * n
    if sizes:
        for i, s in enumerate(sizes.split(',')):
            cw, ch = s.split('x')
            cells[i] = (int(cw), int(ch))
    out = bytearray(b'\0\0') + struct.pack('<I', 0) + le16(n)
    for cw, ch in cells:
        out += bytes([cw & 0xFF, ch & 0xFF])
    out += le16(n)                      # sub-cells: one per cell
    for i in range(n):
        out += bytes([i, 0, 0, 0])
    out += le16(n)                      # frames: one sub-cell each
    for i in range(n):
        out += bytes([1, 0]) + le16(i)
    out += bytes(4 * n)
    out += le16(anims * frames)         # animation parts
    for a in range(anims):
        for f in range(frames):
            out += bytes([(a * frames + f) % n, 2, 0, 0, 0])
    out += le16(anims)                  # animations
    for a in range(anims):
        out += bytes([frames, 0]) + le16(a * frames)
    return bytes(out)


def font(w, h):
    out = bytearray(b'\0\0') + struct.pack('<I', 0) + le16(1) + bytes([w, h])
    out += le16(256) + bytes([0, 0, 0, 0]) * 256
    out += le16(1) + bytes([0, 0]) + le16(0) + bytes(4)
    out += le16(0) + le16(0)
    return bytes(out)


def png(w, h):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + bytes(3 * w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def wav(ms):
    data = bytes([128]) * (8 * ms)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


def entry(kind, args):
    kw = dict(a.split('=', 1) for a in args if '=' in a)
    pos = [a for a in args if '=' not in a]
    if kind == 'strings':
        return strings(pos[0])
    if kind == 'bytes':
        return numbers(pos[0])
    if kind == 'identity':
        return bytes(range(256))
    if kind == 'sprite':
        return sprite(int(pos[0]), int(pos[1]), int(pos[2]), int(kw.get('anims', 0)), int(kw.get('frames', 0)), kw.get('sizes'))
    if kind == 'font':
        return font(int(pos[0]), int(pos[1]))
    if kind == 'png':
        return png(int(pos[0]), int(pos[1]))
    if kind == 'wav':
        return wav(int(pos[0]))
    raise ValueError('unknown kind ' + kind)


def main():
    groups = {}
    for name in sorted(n for n in os.listdir(HERE) if n.startswith('pack') and n.endswith('.txt')):
        with open(os.path.join(HERE, name)) as f:
            lines = f.readlines()
        for no, line in enumerate(lines, 1):
            words = line.split('#')[0].split()
            if not words:
                continue
            group, entries, kind, args = int(words[0]), words[1], words[2], words[3:]
            a, _, b = entries.partition('-')
            data = entry(kind, args)
            for e in range(int(a), int(b or a) + 1):
                if e in groups.setdefault(group, {}):
                    sys.exit('%s:%d: group %d entry %d given twice' % (name, no, group, e))
                groups[group][e] = data
    os.makedirs(OUT, exist_ok=True)
    index = bytearray(struct.pack('>I', max(groups) + 1))
    for g in range(max(groups) + 1):
        entries = groups.get(g, {})
        count = max(entries) + 1 if entries else 0
        index += struct.pack('>I', count)
        blob = bytearray()
        for e in range(count):
            data = entries.get(e, b'')
            index += struct.pack('>II', len(blob), len(data))
            blob += data
        if entries:
            with open(os.path.join(OUT, str(g)), 'wb') as f:
                f.write(blob)
    with open(os.path.join(OUT, 'i'), 'wb') as f:
        f.write(index)
    for name in ('splash.png', 'splash_EN.png'):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(png(640, 360))


main()

"""Media files of the ComfyUI stand-in (server.py): plain-colour PNGs with a tEXt "prompt" chunk,
and short MP4 files whose moov carries the duration (mvhd), a minimal video track (size, frame count
and rate) and the prompt JSON in moov/udta/meta (handler "mdta", keys + ilst, as ffmpeg writes with
-movflags use_metadata_tags). Also reads back the size of a PNG or JPEG and the size/frames/fps of an MP4."""
import struct
import zlib


def _chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, rgb, text=None):
    """A width x height PNG filled with one colour; text: {keyword: value} stored as tEXt chunks."""
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height, 6)
    out = b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    for key, value in (text or {}).items():
        out += _chunk(b"tEXt", key.encode("latin-1") + b"\x00" + value.encode("latin-1", "replace"))
    return out + _chunk(b"IDAT", raw) + _chunk(b"IEND", b"")


def image_size(data):
    """(width, height) of a PNG or JPEG, else None."""
    if data[:8] == b"\x89PNG\r\n\x1a\n" and data[12:16] == b"IHDR":
        return struct.unpack(">II", data[16:24])
    i = 2 if data[:2] == b"\xff\xd8" else len(data)
    while i + 9 < len(data) and data[i] == 0xFF:
        marker, length = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    return None


def _box(kind, *parts):
    body = b"".join(parts)
    return struct.pack(">I", 8 + len(body)) + kind + body


def _full(kind, version_flags, *parts):
    return _box(kind, struct.pack(">I", version_flags), *parts)


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def mp4(width, height, frames, fps, rgb, metadata):
    """An MP4 of frames/fps seconds; metadata: {key: text} written as mdta keys with UTF-8 data items."""
    duration_ms = int(round(frames * 1000 / fps))
    scale = int(round(fps * 1000))  # media time scale: one frame lasts 1000 units
    mvhd = _full(b"mvhd", 0, struct.pack(">IIII", 0, 0, 1000, duration_ms), struct.pack(">IH10x", 0x10000, 0x100),
                 MATRIX, bytes(24), struct.pack(">I", 2))
    tkhd = _full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, duration_ms), bytes(8), struct.pack(">hhH2x", 0, 0, 0),
                 MATRIX, struct.pack(">II", width << 16, height << 16))
    mdhd = _full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, scale, frames * 1000, 0x55C4, 0))
    hdlr = _full(b"hdlr", 0, struct.pack(">I", 0), b"vide", bytes(12), b"VideoHandler\x00")
    stbl = _box(b"stbl", _full(b"stsd", 0, struct.pack(">I", 0)),
                _full(b"stts", 0, struct.pack(">III", 1, frames, 1000)),
                _full(b"stsc", 0, struct.pack(">I", 0)), _full(b"stsz", 0, struct.pack(">II", 0, 0)),
                _full(b"stco", 0, struct.pack(">I", 0)))
    dinf = _box(b"dinf", _full(b"dref", 0, struct.pack(">I", 1), _full(b"url ", 1)))
    minf = _box(b"minf", _full(b"vmhd", 1, bytes(8)), dinf, stbl)
    trak = _box(b"trak", tkhd, _box(b"mdia", mdhd, hdlr, minf))
    keys = list(metadata)
    meta = _full(b"meta", 0,
                 _full(b"hdlr", 0, struct.pack(">I", 0), b"mdta", bytes(12), b"\x00"),
                 _full(b"keys", 0, struct.pack(">I", len(keys)),
                       *[struct.pack(">I", 8 + len(k.encode())) + b"mdta" + k.encode() for k in keys]),
                 _box(b"ilst", *[_box(struct.pack(">I", i + 1),
                                      _box(b"data", struct.pack(">II", 1, 0), metadata[k].encode("utf-8")))
                                 for i, k in enumerate(keys)]))
    moov = _box(b"moov", mvhd, trak, _box(b"udta", meta))
    ftyp = _box(b"ftyp", b"isom", struct.pack(">I", 512), b"isomiso2mp41")
    return ftyp + moov + _box(b"mdat", bytes(rgb) * frames)


def _boxes(data, start, end):
    while start + 8 <= end:
        size, kind = struct.unpack(">I4s", data[start:start + 8])
        if size < 8 or start + size > end:
            return
        yield kind, start + 8, start + size
        start += size


def mp4_info(data):
    """(width, height, frames, fps) of an MP4 written by mp4(), or None."""
    found = {}

    def walk(start, end):
        for kind, body, stop in _boxes(data, start, end):
            if kind in (b"moov", b"trak", b"mdia", b"minf", b"stbl"):
                walk(body, stop)
            elif kind == b"tkhd":
                found["size"] = (data[stop - 8:stop - 6], data[stop - 4:stop - 2])
            elif kind == b"mdhd":
                found["scale"] = struct.unpack(">I", data[body + 12:body + 16])[0]
            elif kind == b"stts" and struct.unpack(">I", data[body + 4:body + 8])[0]:
                found["frames"], found["delta"] = struct.unpack(">II", data[body + 8:body + 16])
    walk(0, len(data))
    if not {"size", "scale", "frames"} <= found.keys() or not found["delta"]:
        return None
    width, height = (int.from_bytes(v, "big") for v in found["size"])
    return width, height, found["frames"], found["scale"] / found["delta"]

#!/usr/bin/env python3
"""Writes the bundled tracks: short sine tones as 16-bit mono WAV under src/main/assets/<screen>/."""
import math, os, struct, wave

RATE = 8000
TRACKS = {
    'Audio314260': [('tone_a.wav', 440), ('tone_c.wav', 523), ('tone_e.wav', 659)],
    'Audio314290': [('tone_g.wav', 392), ('tone_b.wav', 494)],
    'Audio314306': [('tone_d.wav', 587), ('tone_f.wav', 698)],
}

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
for folder, tracks in TRACKS.items():
    os.makedirs(os.path.join(root, folder), exist_ok=True)
    for name, freq in tracks:
        with wave.open(os.path.join(root, folder, name), 'wb') as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(RATE)
            w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / RATE)))
                                   for i in range(RATE // 2)))

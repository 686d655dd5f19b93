#!/usr/bin/env python3
"""Builds the offline dictionary src/main/assets/dictionary.db from build/dictionary/words.tsv.

Schema read by unnamed.ExternalDbHelper:
  words(word TEXT PRIMARY KEY COLLATE NOCASE, explain TEXT)
The search history table is created by the app on first use.
"""
import os, sqlite3, sys
here = os.path.dirname(os.path.abspath(__file__))
root = os.path.dirname(os.path.dirname(here))
src = os.path.join(here, 'words.tsv')
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'src/main/assets/dictionary.db')
os.makedirs(os.path.dirname(out), exist_ok=True)
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.execute('CREATE TABLE android_metadata (locale TEXT)')
db.execute("INSERT INTO android_metadata VALUES ('en_US')")
db.execute('CREATE TABLE words (word TEXT PRIMARY KEY COLLATE NOCASE, explain TEXT)')
with open(src, encoding='utf-8') as f:
    for line in f:
        line = line.rstrip('\n')
        if not line or line.startswith('#'):
            continue
        word, explain = line.split('\t', 1)
        db.execute('INSERT INTO words (word, explain) VALUES (?, ?)', (word, explain))
db.commit()
db.execute('VACUUM')
db.close()

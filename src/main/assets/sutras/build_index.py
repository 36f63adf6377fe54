#!/usr/bin/env python3
"""Writes SutraCatalog.json and SutraSearchAndroid.sqlite from the book texts beside this file.

Run after editing a text or the BOOKS list: python3 build_index.py
Sections are the "## " headings of each text; line_start/line_end are 1-based and inclusive.
Tokens follow SutraLibraryService.search: NFKC + lower case, CJK runs as overlapping bigrams
(a single character stays one token), latin/digit words; title, author and category also carry
single characters so a one-character query can match them.
"""
import json, os, re, sqlite3, unicodedata

HERE = os.path.dirname(os.path.abspath(__file__))
CATEGORIES = ["易经", "八字", "中医", "综合"]
BOOKS = [  # id, category, title, author, file
    ("zhouyi", "易经", "周易", "姬昌", "zhouyi.md"),
    ("ditiansui", "八字", "滴天髓", "京图", "ditiansui.md"),
    ("suwen", "中医", "黄帝内经·素问", "佚名", "suwen.md"),
    ("daodejing", "综合", "道德经", "老子", "daodejing.md"),
]
CJK = re.compile("[\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff]+")
LATIN = re.compile("[a-z0-9]+")


def tokens(text, unigrams=False):
    text = unicodedata.normalize("NFKC", text).lower()
    out = []
    for run in CJK.findall(text):
        out += [run] if len(run) == 1 else [run[i:i + 2] for i in range(len(run) - 1)]
        if unigrams and len(run) > 1:
            out += list(run)
    out += LATIN.findall(text)
    return " ".join(out)


books, rows = [], []
for book_id, category, title, author, name in BOOKS:
    lines = open(os.path.join(HERE, name), encoding="utf-8").read().splitlines()
    heads = [i for i, line in enumerate(lines) if line.startswith("## ")]
    sections = []
    for n, start in enumerate(heads):
        end = heads[n + 1] if n + 1 < len(heads) else len(lines)
        section = {"id": f"{book_id}-{n + 1:02d}", "heading": lines[start][3:].strip(), "level": 2,
                   "line_start": start + 1, "line_end": end}
        sections.append(section)
        rows.append((section["id"], book_id, title, author, category, "\n".join(lines[start:end])))
    books.append({"id": book_id, "category_id": category, "title": title, "author": author,
                  "cover_title": title, "relative_path": name,
                  "character_count": sum(len(run) for line in lines for run in CJK.findall(line)),
                  "sections": sections})

catalog = {"schema_version": 1, "book_count": len(books), "category_count": len(CATEGORIES),
           "section_count": len(rows), "categories": CATEGORIES, "books": books}
with open(os.path.join(HERE, "SutraCatalog.json"), "w", encoding="utf-8") as f:
    json.dump(catalog, f, ensure_ascii=False, indent=1)
    f.write("\n")

path = os.path.join(HERE, "SutraSearchAndroid.sqlite")
if os.path.exists(path):
    os.remove(path)
db = sqlite3.connect(path)
db.executescript("""
CREATE TABLE books(id TEXT PRIMARY KEY, title TEXT, author TEXT, category TEXT);
CREATE TABLE sections(id INTEGER PRIMARY KEY, section_id TEXT UNIQUE, book_id TEXT);
CREATE VIRTUAL TABLE sutra_fts USING fts4(title_tokens, author_tokens, category_tokens, body_tokens);
""")
db.executemany("INSERT INTO books VALUES(?,?,?,?)", [(b[0], b[2], b[3], b[1]) for b in BOOKS])
for rowid, (section_id, book_id, title, author, category, body) in enumerate(rows, start=1):
    db.execute("INSERT INTO sections VALUES(?,?,?)", (rowid, section_id, book_id))
    db.execute("INSERT INTO sutra_fts(docid, title_tokens, author_tokens, category_tokens, body_tokens) VALUES(?,?,?,?,?)",
               (rowid, tokens(title, True), tokens(author, True), tokens(category, True), tokens(body)))
db.commit()
db.execute("VACUUM")
db.close()

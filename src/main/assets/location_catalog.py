#!/usr/bin/env python3
"""Builds location_catalog.db (SQLite: countries, locations, FTS4 location_search) and
location_catalog.json ({"sha256": <digest of the db>}) for CityCatalog. Run from this folder."""
import hashlib, json, os, sqlite3, unicodedata

COUNTRIES = [("CN", "中国"), ("JP", "日本"), ("US", "美国"), ("GB", "英国")]
# id, name, region, lon, lat, timezone, country, parent, has_children, aliases
PLACES = [
    ("CN-11", "北京", "中国", 116.4074, 39.9042, "Asia/Shanghai", "CN", "CN", 0, ["北京", "北京市", "Beijing", "110000"]),
    ("CN-31", "上海", "中国", 121.4737, 31.2304, "Asia/Shanghai", "CN", "CN", 0, ["上海", "上海市", "Shanghai", "310000"]),
    ("CN-44", "广东省", "中国", 113.2644, 23.1291, "Asia/Shanghai", "CN", "CN", 1, ["广东", "广东省", "Guangdong", "440000"]),
    ("CN-4401", "广州", "广东省", 113.2644, 23.1291, "Asia/Shanghai", "CN", "CN-44", 0, ["广州", "广州市", "Guangzhou", "440100"]),
    ("CN-4403", "深圳", "广东省", 114.0579, 22.5431, "Asia/Shanghai", "CN", "CN-44", 0, ["深圳", "深圳市", "Shenzhen", "440300"]),
    ("CN-51", "四川省", "中国", 104.0665, 30.5723, "Asia/Shanghai", "CN", "CN", 1, ["四川", "四川省", "Sichuan", "510000"]),
    ("CN-5101", "成都", "四川省", 104.0665, 30.5723, "Asia/Shanghai", "CN", "CN-51", 0, ["成都", "成都市", "Chengdu", "510100"]),
    ("CN-65", "乌鲁木齐", "新疆", 87.6168, 43.8256, "Asia/Urumqi", "CN", "CN", 0, ["乌鲁木齐", "Urumqi", "650100"]),
    ("JP-13", "东京", "日本", 139.6917, 35.6895, "Asia/Tokyo", "JP", "JP", 0, ["东京", "東京", "Tokyo", "JP-13"]),
    ("JP-27", "大阪", "日本", 135.5023, 34.6937, "Asia/Tokyo", "JP", "JP", 0, ["大阪", "Osaka", "JP-27"]),
    ("US-NY", "纽约", "美国", -74.0060, 40.7128, "America/New_York", "US", "US", 0, ["纽约", "New York", "US-NY"]),
    ("US-CA", "洛杉矶", "美国", -118.2437, 34.0522, "America/Los_Angeles", "US", "US", 0, ["洛杉矶", "Los Angeles", "US-CA"]),
    ("GB-LND", "伦敦", "英国", -0.1276, 51.5072, "Europe/London", "GB", "GB", 0, ["伦敦", "London", "GB-LND"]),
]


def tokens(value):
    """Same as LocationSearch.tokens: u<hex> per code point, b<hex>x<hex> per adjacent pair."""
    code = [ord(c) for c in unicodedata.normalize("NFKC", value).lower()]
    units = {}
    for p in code:
        if not chr(p).isspace(): units["u%x" % p] = None
    for a, b in zip(code, code[1:]):
        if not chr(a).isspace() and not chr(b).isspace(): units["b%xx%x" % (a, b)] = None
    return " ".join(units)


here = os.path.dirname(os.path.abspath(__file__))
db_path = os.path.join(here, "location_catalog.db")
if os.path.exists(db_path): os.remove(db_path)
db = sqlite3.connect(db_path)
db.executescript("""
CREATE TABLE countries(code TEXT PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE locations(id TEXT NOT NULL UNIQUE, name TEXT NOT NULL, region TEXT NOT NULL, longitude REAL NOT NULL,
  latitude REAL NOT NULL, timezone TEXT NOT NULL, country TEXT NOT NULL, path TEXT NOT NULL, timezone_source TEXT NOT NULL,
  has_children INTEGER NOT NULL, selectable INTEGER NOT NULL, parent TEXT NOT NULL, aliases TEXT NOT NULL);
CREATE INDEX locations_parent ON locations(parent);
CREATE VIRTUAL TABLE location_search USING fts4(tokens);
""")
db.executemany("INSERT INTO countries VALUES (?,?)", COUNTRIES)
names = {c: n for c, n in COUNTRIES}
for (pid, name, region, lon, lat, tz, country, parent, children, aliases) in PLACES:
    path = names[country] + ("" if parent == country else " › " + region) + " › " + name
    cur = db.execute("INSERT INTO locations VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                     (pid, name, region, lon, lat, tz, country, path, "iana", children, 1, parent, "\n".join(aliases)))
    db.execute("INSERT INTO location_search(docid, tokens) VALUES (?,?)",
               (cur.lastrowid, " ".join(tokens(a) for a in aliases)))
db.commit()
db.execute("VACUUM")
db.close()
digest = hashlib.sha256(open(db_path, "rb").read()).hexdigest()
json.dump({"sha256": digest}, open(os.path.join(here, "location_catalog.json"), "w"))
print(digest)

#!/usr/bin/env python3
"""Writes src/main/assets/eclipsisV2.db, stubs/catalog/catalegAmpliatV1.db and the class-path
resources (hip_25.bin, Vsop87 *_J2000_bar.bin) from the files that make.sh gathers in WORKDIR.
Usage: build_db.py WORKDIR REPO. Column layout: the README's data section and db-spec.md."""
import json, math, os, shutil, sqlite3, struct, sys

W, REPO = sys.argv[1], sys.argv[2]
HERE = os.path.dirname(os.path.abspath(__file__))
LANGS = ['en', 'ca', 'es', 'da', 'pt', 'pl', 'th']
EPS = math.radians(23.4392911)  # mean obliquity J2000


def ecliptic(ra, dec):
    ra, dec = math.radians(ra), math.radians(dec)
    lon = math.atan2(math.sin(ra) * math.cos(EPS) + math.tan(dec) * math.sin(EPS), math.cos(ra))
    lat = math.asin(math.sin(dec) * math.cos(EPS) - math.cos(dec) * math.sin(EPS) * math.sin(ra))
    return math.degrees(lon) % 360, math.degrees(lat)


def stars():
    d = W + '/d3/package/data/'
    names = json.load(open(d + 'starnames.json', encoding='utf-8'))
    for f in json.load(open(d + 'stars.6.json'))['features']:
        n = names.get(str(f['id']), {})
        ra, dec = f['geometry']['coordinates']
        bv = float(f['properties']['bv']) if f['properties'].get('bv') not in (None, '') else 0.0
        yield (f['id'], f['properties']['mag'], ra % 360, dec, bv, n.get('flam', ''), n.get('bayer', ''),
               n.get('c', ''), n.get('name', ''))


# Every value is stored as TEXT: the app reads with Cursor.getString() and parses, and Android's
# CursorWindow turns a REAL into text with "%g" (6 digits). Only LonEcl/LatEcl (numeric WHERE) are REAL.
CAT = {  # table: columns after _id
    'cataleg_sol': 'DJ Tipus Saros SarosNum SarosTotal Gamma Magnitud DeltaT DeltaT_default Lon Lat AltSol AzSol '
                   'DJconj p1 p4 u1 u2 u3 u4 p2 p3 Durada Amplada',
    'cataleg_lluna': 'DJ Tipus Saros SarosNum SarosTotal Gamma MagPenombra MagOmbra F1 F2 DeltaT DeltaT_default '
                     'p1 u1 u2 u3 u4 p4',
    'cataleg_mercuri': 'DJ Tipus Separacio Semidiametre DeltaT DeltaT_default AngleP p1 p4 u1 u2 u3 u4',
    'linies_sol': ' '.join(['DJMAX', 'CentralT0', 'CentralT1', 'CentralLat0', 'CentralLat1', 'CentralLon0', 'CentralLon1']
                           + [f'{q}{i}' for q in ['PenT', 'PenLat', 'PenLon', 'UmbT', 'UmbLat', 'UmbLon'] for i in range(4)]
                           + ['ContT0', 'ContT1', 'ContLat0', 'ContLat1', 'ContLon0', 'ContLon1']),
}
CAT['cataleg_venus'] = CAT['cataleg_mercuri']
BESSEL = 'DJ t0 dT ' + ' '.join(f'b{k}_{i}' for k in range(14) for i in range(5))
SETS = [('sol', 'cataleg_sol', 'bessel_sol'), ('lluna', 'cataleg_lluna', 'bessel_lluna'),
        ('mercuri', 'cataleg_mercuri', 'bessel_mercuri'), ('venus', 'cataleg_venus', 'bessel_venus')]


def table(db, name, cols, rows):
    cols = [c if ' ' in c else c + ' TEXT' for c in (cols.split(', ') if ',' in cols else cols.split())]
    db.execute(f'CREATE TABLE {name} (_id INTEGER PRIMARY KEY, {", ".join(cols)})')
    db.executemany(f'INSERT INTO {name} VALUES (NULL{", ?" * len(cols)})',
                   [[v if isinstance(v, str) else repr(v) for v in r] for r in rows])


def catalogues(db, ev):
    for k, cat, bes in SETS:
        table(db, cat, CAT[cat], [e['cat'] for e in ev[k]])
    for k, cat, bes in SETS:
        table(db, bes, BESSEL, [e['bes'] for e in ev[k]])
    table(db, 'linies_sol', CAT['linies_sol'], [e['lin'] for e in ev['sol']])


def new_db(path):
    if os.path.exists(path):
        os.remove(path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE android_metadata (locale TEXT)')  # first table: LocationDbHelper skips it
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    return db


# --- eclipsisV2.db
db = new_db(REPO + '/src/main/assets/eclipsisV2.db')
countries = {}
langs = {l: json.load(open(f'{W}/i18n/package/langs/{l}.json', encoding='utf-8'))['countries'] for l in LANGS}
one = lambda v: v[0] if isinstance(v, list) else v
# The names LocationDbHelper.migrateRows gives the rows of older versions, so that they meet these.
NAMES = {'GL': 'Greenland (DK)', 'FO': 'Faroe Islands (DK)', 'CI': 'Ivory Coast', 'CK': 'Cook Islands (NZ)',
         ('YE', 'Sanaa'): 'Sanà'}
en = lambda c: NAMES.get(c, one(langs['en'][c]))
cities = [l.rstrip('\n').split('\t') for l in open(W + '/cities.tsv', encoding='utf-8')]
have = sorted({c[0] for c in cities} & set(langs['en']))
table(db, 'Pais', 'pais_en pais_short ' + ' '.join(f'pais_{l}' for l in LANGS[1:]),
      [[en(c), c] + [one(langs[l][c]) for l in LANGS[1:]] for c in have])
seen, loc = set(), []
for cc, name, lat, lon, pop, fcode in cities:
    if cc in have and (cc, name) not in seen:
        seen.add((cc, name))
        loc.append([NAMES.get((cc, name), name), float(lat), float(lon), en(cc), 0])
table(db, 'Localitats', 'Ciutat Latitud Longitud pais_en Modificat', loc)
table(db, 'craters', 'NOM DIAMETRE LON LAT ' + ' '.join(f'ORIGEN_{l.upper()}' for l in LANGS),
      [[n, float(dm), float(lon), float(lat)] + [''] * 7 for n, lat, lon, dm in
       (l.rstrip('\n').split('\t') for l in open(HERE + '/moon_craters.tsv', encoding='utf-8'))])
ecl = []
for hip, v, ra, dec, bv, flam, bayer, con, name in stars():
    lon, lat = ecliptic(ra, dec)
    if abs(lat) <= 10:
        ecl.append([hip, round(ra, 4), round(dec, 4), round(lon, 4), round(lat, 4), 0.0, 0.0, v, bv, bv,
                    flam, bayer, con, name])
table(db, 'estrellesEcliptica', 'HIP TEXT, RA TEXT, DEC TEXT, LonEcl REAL, LatEcl REAL, pmRA TEXT, pmDEC TEXT, '
      'Vmag TEXT, BV TEXT, VI TEXT, Flamsteed TEXT, Bayer TEXT, Constel TEXT, Nom TEXT', ecl)
# Limb: one smooth (zero-height) profile of 1440 values, served for every libration Lon/Lat by a view
db.execute('CREATE TABLE LimbProfile (' + ', '.join(f'h{i} INTEGER' for i in range(1440)) + ')')
db.execute(f'INSERT INTO LimbProfile VALUES ({", ".join(["0"] * 1440)})')
db.execute("CREATE VIEW Limb AS WITH RECURSIVE g(i) AS (SELECT -120 UNION ALL SELECT i + 1 FROM g WHERE i < 120) "
           "SELECT (a.i + 120) * 241 + b.i + 121 AS _id, printf('%.1f', a.i / 10.0) AS Lon, "
           "printf('%.1f', b.i / 10.0) AS Lat, p.* FROM g a, g b, LimbProfile p")
catalogues(db, json.load(open(W + '/base.json')))
db.execute('PRAGMA user_version = 8')
db.commit()
db.execute('VACUUM')
db.close()

# --- catalegAmpliatV1.db (what the catalogue download serves)
db = new_db(REPO + '/stubs/catalog/catalegAmpliatV1.db')
catalogues(db, json.load(open(W + '/ampl.json')))
db.commit()
db.execute('VACUUM')
db.close()

# --- class-path resources
res = REPO + '/src/main/resources/resources/data/'
os.makedirs(res + 'Vsop87', exist_ok=True)
os.makedirs(res + 'Catalegs', exist_ok=True)
shutil.copy(W + '/EARTH_J2000_bar.bin', res + 'Vsop87/EARTH_J2000_bar.bin')
open(res + 'Vsop87/SUN_J2000_bar.bin', 'wb').write(bytes(72))  # heliocentric frame: the Sun at the origin
utf = lambda s: struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8')  # ASCII/BMP: = writeUTF
with open(res + 'Catalegs/hip_25.bin', 'wb') as f:
    for hip, v, ra, dec, bv, flam, bayer, con, name in sorted(stars(), key=lambda s: s[1]):
        if v <= 2.5:
            f.write(utf(f'HIP {hip}') + struct.pack('>5f', v, ra, dec, bv, bv) + utf(bayer) + utf(con)
                    + utf(name or f'{bayer} {con}') + struct.pack('>i', hip))

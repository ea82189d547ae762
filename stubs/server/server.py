#!/usr/bin/env python3
"""Stands in for the app's server (pl.peltanor.navi), written from the app's callers only:
every endpoint under api/ that the app calls, plus /privacy.html and /pobierz/*.
Python 3 standard library only. Listens on 127.0.0.1. Usage: server.py --port 8765
Data: data/ next to this file (regions.json, files/ to download, nocleg/<region>.json + photos,
pobierz/, privacy.html). Runtime state (gitignored): data/accounts.json (hashed passwords and
tokens; created with demo@advtrip.pl / demo1234), data/state.json (what was posted),
data/crash/ (crash reports), data/uploads/ (posted photos)."""
import argparse, email.parser, email.policy, email.utils, glob, hashlib, json, math, os, secrets
import threading, time, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
LOCK = threading.Lock()

def path(*p):
    return os.path.join(DATA, *p)

def load(name, default=None):
    try:
        with open(path(name), encoding='utf-8') as f:
            return json.load(f)
    except FileNotFoundError:
        return default

def save(name, obj):
    with open(path(name + '.tmp'), 'w', encoding='utf-8') as f:
        json.dump(obj, f, ensure_ascii=False, indent=1)
    os.replace(path(name + '.tmp'), path(name))

def pw_hash(password, salt):
    return hashlib.pbkdf2_hmac('sha256', password.encode(), bytes.fromhex(salt), 100_000).hex()

def new_account(password):
    salt = secrets.token_hex(16)
    return {'salt': salt, 'hash': pw_hash(password, salt), 'utworzono': int(time.time())}

ACC = load('accounts.json') or {'konta': {'demo@advtrip.pl': new_account('demo1234')}, 'tokeny': {}}
save('accounts.json', ACC)
STATE = load('state.json') or {'oceny': {}, 'propozycje': [], 'zgloszenia': [], 'miejsca': [],
                                'ratings': [], 'resety': []}

def give_token(e):
    tok = secrets.token_urlsafe(32)
    ACC['tokeny'][tok] = e
    save('accounts.json', ACC)
    return tok

def keep(key, item):
    with LOCK:
        STATE[key].append(item)
        save('state.json', STATE)

def save_upload(data, prefix):
    os.makedirs(path('uploads'), exist_ok=True)
    name = f'{prefix}-{int(time.time() * 1000)}-{secrets.token_hex(3)}.jpg'
    with open(path('uploads', name), 'wb') as f:
        f.write(data)
    return name

def norm(s):
    s = unicodedata.normalize('NFKD', s.lower().replace('ł', 'l'))
    return ''.join(c for c in s if not unicodedata.combining(c))

# ---- Nocleg data: data/nocleg/<region>.json {miejsca, usuniete, karty}; photos nocleg/zdj-<id>.jpg

def nocleg(region):
    return load(os.path.join('nocleg', region + '.json')) if region.isalnum() else None

def find_place(app_id):
    for f in sorted(glob.glob(path('nocleg', '*.json'))):
        region = os.path.basename(f)[:-5]
        d = nocleg(region)
        for m in d['miejsca']:
            if m['id'] == app_id:
                return region, m, d.get('karty', {}).get(app_id, {})
    return None

def wersja(d):
    czas = max(x['czas'] for x in d['miejsca'] + d.get('usuniete', []))
    return hashlib.sha1(json.dumps(d['miejsca'], sort_keys=True).encode()).hexdigest()[:12], czas

# ---- Route: the BRouter stand-in's straight-line track, formatted as its FormatJson does.
# Points are BRouter's integer micro-degrees shifted by 180/90 degrees.

def dist(a, b):
    la1, la2 = math.radians((a[1] - 90e6) / 1e6), math.radians((b[1] - 90e6) / 1e6)
    dla, dlo = la2 - la1, math.radians((b[0] - a[0]) / 1e6)
    x = math.sin(dla / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin(dlo / 2) ** 2
    return 6371000.0 * 2 * math.atan2(math.sqrt(x), math.sqrt(1 - x))

def bearing(a, b):
    c = math.cos(math.radians((a[1] - 90e6) / 1e6))
    return math.degrees(math.atan2((b[0] - a[0]) * c, b[1] - a[1]))

def route_geojson(pts):
    nodes, total = [pts[0]], 0.0
    for a, b in zip(pts, pts[1:]):
        d = dist(a, b)
        if d == 0:
            continue
        total += d
        n = math.ceil(d / 25.0)
        nodes += [(a[0] + round((b[0] - a[0]) * k / n), a[1] + round((b[1] - a[1]) * k / n))
                  for k in range(1, n + 1)]
    if len(nodes) < 2:
        return None
    cum, msgs = [0.0], [['Longitude', 'Latitude', 'Elevation', 'Distance', 'WayTags']]
    for p, q in zip(nodes, nodes[1:]):
        d = dist(p, q)
        cum.append(cum[-1] + d)
        msgs.append([str(q[0] - 180000000), str(q[1] - 90000000), '0', str(round(d)), 'highway=road'])
    hints, last = [], None  # [index, command, exit, distance to the next hint, angle]
    for i in range(1, len(nodes) - 1):
        turn = (bearing(nodes[i], nodes[i + 1]) - bearing(nodes[i - 1], nodes[i]) + 540) % 360 - 180
        if abs(turn) <= 30:
            continue
        if last is not None:
            hints.append([last[0], last[1], 0, round(cum[i] - cum[last[0]]), round(last[2])])
        last = (i, (4 if turn < -135 else 2) if turn < 0 else (7 if turn > 135 else 5), turn)
    if last is not None:
        hints.append([last[0], last[1], 0, round(cum[-1] - cum[last[0]]), round(last[2])])
    coords = [[(x - 180000000) / 1e6, (y - 90000000) / 1e6] for x, y in nodes]
    return {'type': 'FeatureCollection', 'features': [{'type': 'Feature', 'properties': {
        'track-length': str(round(total)), 'messages': msgs, 'voicehints': hints},
        'geometry': {'type': 'LineString', 'coordinates': coords}}]}

# ---- Endpoints: each takes the request handler h (h.q query, h.body, h.email when authed)

def register(h):
    b = h.jbody() or {}
    e, p = str(b.get('email', '')).strip().lower(), str(b.get('password', ''))
    if '@' not in e or '.' not in e.split('@')[-1]:
        return h.json(400, {'error': 'Podaj poprawny adres e-mail'})
    if len(p) < 6:
        return h.json(400, {'error': 'Hasło musi mieć co najmniej 6 znaków'})
    with LOCK:
        if e in ACC['konta']:
            return h.json(409, {'error': 'Konto już istnieje'})
        ACC['konta'][e] = new_account(p)
        tok = give_token(e)
    h.json(200, {'token': tok, 'email': e})

def login(h):
    b = h.jbody() or {}
    e, p = str(b.get('email', '')).strip().lower(), str(b.get('password', ''))
    with LOCK:
        k = ACC['konta'].get(e)
    # hasło liczone poza blokadą: inne żądania nie czekają na pbkdf2
    if not k or not secrets.compare_digest(k['hash'], pw_hash(p, k['salt'])):
        return h.json(401, {'error': 'Nieprawidłowy e-mail lub hasło'})
    with LOCK:
        tok = give_token(e)
    h.json(200, {'token': tok, 'email': e})

def password_reset(h):
    e = str((h.jbody() or {}).get('email', '')).strip().lower()
    if '@' not in e:
        return h.json(400, {'error': 'Podaj poprawny adres e-mail'})
    if e in ACC['konta']:
        keep('resety', {'email': e, 'kod': secrets.token_urlsafe(16), 'czas': int(time.time())})
    h.json(200, {'message': f'Jeśli konto {e} istnieje, wysłaliśmy na ten adres link do zmiany hasła.'})

def account_delete(h):
    p = str((h.jbody() or {}).get('password', ''))
    with LOCK:
        k = ACC['konta'][h.email]
        if not secrets.compare_digest(k['hash'], pw_hash(p, k['salt'])):
            return h.json(403, {'error': 'Nieprawidłowe hasło'})
        del ACC['konta'][h.email]
        ACC['tokeny'] = {t: e for t, e in ACC['tokeny'].items() if e != h.email}
        save('accounts.json', ACC)
    h.json(200, {'ok': True})

def size_mb(keys):
    return math.ceil(sum(os.path.getsize(path('files', k)) for k in keys) / 2 ** 20)

def regions(h):
    r = load('regions.json')
    for g in r['regions']:
        g['sizeMB'] = size_mb([k for k in [g['pmtiles'], *g['rd5'], g.get('places'), g.get('lasy'),
                                           g.get('lasyMeta')] if k])
    r['polandLite']['sizeMB'] = size_mb([r['polandLite']['key']])
    h.json(200, r)

def download(h):
    f = h.q.get('f', '')
    if f not in os.listdir(path('files')):
        return h.json(404, {'error': 'Nie ma takiego pliku'})
    h.file(path('files', f))

def geocode(h):
    q = norm(h.q.get('q', '').strip())
    if len(q) < 3:
        return h.json(200, [])
    try:
        limit = int(h.q.get('limit', 8))
        near = (float(h.q['lat']), float(h.q['lon'])) if 'lat' in h.q and 'lon' in h.q else None
    except ValueError:
        return h.json(400, {'error': 'Nieprawidłowe parametry'})
    found = []
    for f in glob.glob(path('files', 'places-*.json')):
        found += [(p['name'], p['lat'], p['lon']) for p in load(f)]
    for f in glob.glob(path('nocleg', '*.json')):
        found += [(m['nazwa'], m['lat'], m['lng']) for m in load(f)['miejsca']]
    hits = [p for p in found if q in norm(p[0])]
    hits.sort(key=lambda p: (not norm(p[0]).startswith(q),
                             (p[1] - near[0]) ** 2 + ((p[2] - near[1]) * 0.64) ** 2 if near else 0))
    h.json(200, [{'name': n, 'lat': la, 'lon': lo} for n, la, lo in hits[:limit]])

def nocleg_api(h):
    d, what, pid = nocleg(h.q.get('region', '')), h.q.get('what', ''), h.q.get('id', '')
    if d is None:
        return h.json(404, {'error': 'Nieznany region'})
    w, czas = wersja(d)
    place = next((m for m in d['miejsca'] if m['id'] == pid), None)
    if what == 'places':
        h.json(200, d['miejsca'])
    elif what == 'wersja':
        h.json(200, {'wersja': w, 'czas': czas})
    elif what == 'zmiany':
        try:
            od = int(h.q.get('od', ''))
        except ValueError:
            return h.json(400, {'error': 'Brak parametru od'})
        h.json(200, {'zmienione': [m for m in d['miejsca'] if m['czas'] > od],
                     'usuniete': [u['id'] for u in d.get('usuniete', []) if u['czas'] > od],
                     'miejsc': len(d['miejsca']), 'do': czas, 'pelny': od <= 0})
    elif what in ('photo', 'galeria'):
        zid = (place or {}).get('zdjecie', '') if what == 'photo' else pid
        f = path('nocleg', f'zdj-{zid}.jpg')
        if not zid.isdigit() or not os.path.isfile(f):
            return h.json(404, {'error': 'Brak zdjęcia'})
        h.file(f, 'image/jpeg')
    elif what == 'info':
        if place is None:
            return h.json(404, {'error': 'Nie ma takiego miejsca'})
        h.json(200, {**place, **d.get('karty', {}).get(pid, {})})
    else:
        h.json(400, {'error': 'Nieznany parametr what'})

def karta(h):
    found = find_place(h.q.get('app_id', ''))
    if not found:
        return h.json(404, {'error': 'Nie ma takiego miejsca'})
    region, m, extra = found
    with LOCK:
        oc = dict(STATE['oceny'].get(m['id'], {}))
        moje = [{'pole': p['pole'], 'wartosc': p['wartosc'], 'czas': p['czas']}
                for p in STATE['propozycje'] if p['app_id'] == m['id'] and p['email'] == h.email]
    vals = [o['ocena'] for o in oc.values()]
    ostatnie = sorted((o for o in oc.values() if o['komentarz']), key=lambda o: -o['czas'])[:5]
    h.json(200, {'app_id': m['id'], 'region': region, 'nazwa': m['nazwa'], 'opis': m['opis'], **extra,
                 'oceny': {'ile': len(vals), 'srednia': round(sum(vals) / len(vals), 1) if vals else None,
                           'moja': oc.get(h.email),
                           'ostatnie': [{'ocena': o['ocena'], 'komentarz': o['komentarz']} for o in ostatnie]},
                 'moje_propozycje': moje})

def ocena(h):
    b = h.jbody() or {}
    if not find_place(str(b.get('app_id', ''))):
        return h.json(404, {'error': 'Nie ma takiego miejsca'})
    if b.get('ocena') not in (1, 2, 3, 4, 5):
        return h.json(400, {'error': 'Ocena musi być od 1 do 5'})
    with LOCK:
        STATE['oceny'].setdefault(b['app_id'], {})[h.email] = {
            'ocena': b['ocena'], 'komentarz': str(b.get('komentarz') or '').strip(), 'czas': time.time()}
        save('state.json', STATE)
    h.json(200, {'ok': True})

def propozycja(h):
    fields, files = h.multipart()
    b = fields if fields or files else (h.jbody() or {})
    aid = str(b.get('app_id', ''))
    if not find_place(aid):
        return h.json(404, {'error': 'Nie ma takiego miejsca'})
    pola = {'zdjecie': save_upload(files['plik'], 'propozycja')} if 'plik' in files else b.get('pola')
    if not isinstance(pola, dict) or not pola:
        return h.json(400, {'error': 'Brak zmian do zgłoszenia'})
    for k, v in pola.items():
        keep('propozycje', {'app_id': aid, 'email': h.email, 'pole': k, 'wartosc': str(v),
                            'komentarz': str(b.get('komentarz') or ''), 'czas': int(time.time())})
    h.json(200, {'ok': True})

def zglos(h):
    b = h.jbody() or {}
    if not find_place(str(b.get('appId', ''))):
        return h.json(404, {'error': 'Nie ma takiego miejsca'})
    keep('zgloszenia', {'appId': b['appId'], 'powod': str(b.get('powod') or ''), 'email': h.email,
                        'czas': int(time.time())})
    h.json(200, {'ok': True})

def miejsce(h):
    f, files = h.multipart()
    try:
        lat, lng = float(f.get('lat', '')), float(f.get('lng', ''))
        stamp = int(f.get('stamp', ''))
        if not (f.get('nazwa', '').strip() and math.isfinite(lat) and math.isfinite(lng)):
            raise ValueError
    except ValueError:
        return h.json(400, {'error': 'Brak nazwy lub położenia miejsca'})
    with LOCK:
        for m in STATE['miejsca']:
            if m['email'] == h.email and m['stamp'] == stamp:  # ponowione wysłanie z kolejki
                return h.json(200, {'ok': True, 'id': m['id']})
        m = {k: f.get(k, '') for k in ('region', 'kategoria', 'nazwa', 'opis', 'acc')}
        m.update(id=f'z{len(STATE["miejsca"]) + 1}', stamp=stamp, lat=lat, lng=lng, email=h.email,
                 czas=int(time.time()), zdjecie=save_upload(files['plik'], 'miejsce') if 'plik' in files else '')
        STATE['miejsca'].append(m)
        save('state.json', STATE)
    h.json(200, {'ok': True, 'id': m['id']})

def ratings(h):
    dane = h.jbody()
    if dane is None:
        return h.json(400, {'error': 'Nieprawidłowy JSON'})
    keep('ratings', {'email': h.email, 'czas': int(time.time()), 'dane': dane})
    h.json(200, {'ok': True, 'przyjeto': len(dane) if isinstance(dane, (list, dict)) else 1})

def crash(h):
    os.makedirs(path('crash'), exist_ok=True)
    with open(path('crash', f'crash-{int(time.time() * 1000)}-{secrets.token_hex(3)}.txt'), 'wb') as f:
        f.write(h.body)
    h.json(200, {'ok': True})

def route(h):
    b = h.jbody()
    try:
        pts = [tuple(float(x) for x in p.split(',')) for p in str(b['lonlats']).split('|')]
        if len(pts) < 2 or not all(len(p) == 2 and -180 <= p[0] <= 180 and -90 <= p[1] <= 90 for p in pts):
            raise ValueError
    except (TypeError, KeyError, ValueError):
        return h.json(400, {'error': 'Nieprawidłowe lonlats: oczekiwano "lon,lat|lon,lat"'})
    geo = route_geojson([(round((lo + 180) * 1e6), round((la + 90) * 1e6)) for lo, la in pts])
    if geo is None:
        return h.json(400, {'error': 'Punkty trasy się pokrywają'})
    h.json(200, geo)

def static(name, ctype):
    return lambda h: h.file(path(name), ctype)

ROUTES = {  # path: (function, needs a token)
    '/api/register.php': (register, False), '/api/login.php': (login, False),
    '/api/password-reset.php': (password_reset, False), '/api/account-delete.php': (account_delete, True),
    '/api/regions.php': (regions, True), '/api/download.php': (download, True),
    '/api/tile.php': (download, True), '/api/geocode.php': (geocode, True),
    '/api/nocleg.php': (nocleg_api, True), '/api/miejsce-karta.php': (karta, True),
    '/api/miejsce-ocena.php': (ocena, True), '/api/miejsce-propozycja.php': (propozycja, True),
    '/api/miejsce-zglos.php': (zglos, True), '/api/miejsce.php': (miejsce, True),
    '/api/ratings.php': (ratings, True), '/api/route.php': (route, True), '/api/crash.php': (crash, False),
    '/privacy.html': (static('privacy.html', 'text/html; charset=utf-8'), False),
    '/pobierz/version.json': (static('pobierz/version.json', 'application/json'), False),
    '/pobierz/advtrip.apk': (static('pobierz/advtrip.apk', 'application/vnd.android.package-archive'), False),
}

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlsplit(self.path)
        self.q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n else b''
        fn, authed = ROUTES.get(u.path, (None, False))
        if fn is None:
            return self.json(404, {'error': 'Nie znaleziono'})
        auth = self.headers.get('Authorization', '')
        tok = auth[7:] if auth.startswith('Bearer ') else self.q.get('token', '')
        with LOCK:
            self.email = ACC['tokeny'].get(tok)
            if authed and self.email not in ACC['konta']:
                return self.json(401, {'error': 'Sesja wygasła — zaloguj się ponownie'})
        try:
            fn(self)
        except (AttributeError, TypeError, KeyError, ValueError):  # np. JSON innego kształtu niż oczekiwany
            self.json(400, {'error': 'Nieprawidłowe żądanie'})

    do_POST = do_GET

    def send(self, code, data, ctype, headers=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def json(self, code, obj):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode(), 'application/json; charset=utf-8')

    def file(self, fp, ctype='application/octet-stream'):
        """Bytes with Content-Length and Last-Modified; If-Modified-Since -> 304; one Range -> 206."""
        mtime = os.path.getmtime(fp)
        try:
            if int(mtime) <= email.utils.parsedate_to_datetime(self.headers['If-Modified-Since']).timestamp():
                return self.send(304, b'', ctype)
        except (TypeError, ValueError):
            pass
        with open(fp, 'rb') as f:
            data = f.read()
        code, hdr = 200, [('Last-Modified', email.utils.formatdate(mtime, usegmt=True)), ('Accept-Ranges', 'bytes')]
        rng = self.headers.get('Range', '')
        if rng.startswith('bytes='):
            a, _, b = rng[6:].split(',')[0].partition('-')
            start, end = (int(a), int(b) if b else len(data) - 1) if a else (len(data) - int(b), len(data) - 1)
            start, end = max(start, 0), min(end, len(data) - 1)
            if start > end:
                return self.send(416, b'', ctype, [('Content-Range', f'bytes */{len(data)}')])
            code, data = 206, data[start:end + 1]
            hdr.append(('Content-Range', f'bytes {start}-{end}/{os.path.getsize(fp)}'))
        self.send(code, data, ctype, hdr)

    def jbody(self):
        try:
            return json.loads(self.body or b'null')
        except ValueError:
            return None

    def multipart(self):
        """Form fields (str) and files (bytes) of a multipart/form-data body; empty for other bodies."""
        ctype = self.headers.get('Content-Type', '')
        if not ctype.startswith('multipart/'):
            return {}, {}
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + self.body)
        fields, files = {}, {}
        for part in msg.iter_parts():
            name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
            if part.get_filename():
                files[name] = data
            else:
                fields[name] = data.decode('utf-8')
        return fields, files

if __name__ == '__main__':
    ap = argparse.ArgumentParser(description='Stand-in for the app\'s server')
    ap.add_argument('--port', type=int, default=8765)
    port = ap.parse_args().port
    print(f'server stand-in on http://127.0.0.1:{port}/', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()

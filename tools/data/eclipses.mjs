// Computes the eclipse and transit catalogues of the app (tables cataleg_*, bessel_*, linies_sol)
// from published theory: VSOP87B (Sun, planets), ELP/MPP02 fitted to DE405 (Moon), IAU 1980
// nutation and the ΔT of the npm package astronomia 4.3.0. Layout and conventions:
// db-spec.md (the table spec kept with the project notes). Usage: node eclipses.mjs FROM TO [FROM TO ...] > out.json
import { solar, elp, planetposition, nutation, deltat, sidereal, moonphase, eclipse, precess, coord, apparent, base } from 'astronomia'
import vEarth from 'astronomia/data/vsop87Bearth'
import vMercury from 'astronomia/data/vsop87Bmercury'
import vVenus from 'astronomia/data/vsop87Bvenus'
import elpData from 'astronomia/data/elpMppDe'

const D = Math.PI / 180, AU = 149597870.7, AE = 6378.14, C_KMD = 299792.458 * 86400
const OMF = 0.9966471868221031, E2 = 1 - OMF * OMF, SQ = Math.sqrt(1 - E2)
const RSUN = 696000 / AE, K1 = 0.2725076, K2 = 0.2722810, NONE = 9999999.0
const earth = new planetposition.Planet(vEarth), moon = new elp.Moon(elpData)
const planets = { M: [new planetposition.Planet(vMercury), 2439.7], V: [new planetposition.Planet(vVenus), 6051.9] }
const year = jd => 2000 + (jd - 2451545) / 365.25
const dT = jd => Math.round(deltat.deltaT(year(jd)) * 10) / 10
const r5 = x => Math.round(x * 1e5) / 1e5, r4 = x => Math.round(x * 1e4) / 1e4
const key = jd => { const s = String(r5(jd)); return s.includes('.') ? s : s + '.0' }  // Java Double.toString

// ---- apparent geocentric places, true equator and equinox of date: [ra rad, dec rad, dist Earth radii]
function trueEq(lon, lat, jd) {
  const [dpsi, deps] = nutation.nutation(jd)
  const q = new coord.Ecliptic(lon + dpsi, lat).toEquatorial(nutation.meanObliquity(jd) + deps)
  return [q.ra, q.dec]
}
function sunApp(jd) {
  const c = solar.apparentEquatorialVSOP87(earth, jd)
  return [c.ra, c.dec, c.range * AU / AE]
}
function moonApp(jd) {        // geocentric position at t - light time (aberration cancels, ES)
  let p = moon.positionXYZ(jd), r = Math.hypot(p.x, p.y, p.z)
  p = moon.positionXYZ(jd - r / C_KMD); r = Math.hypot(p.x, p.y, p.z)
  const e = precess.eclipticPosition(new coord.Ecliptic(Math.atan2(p.y, p.x), Math.asin(p.z / r)), 2000, base.JDEToJulianYear(jd))
  return [...trueEq(e.lon, e.lat, jd), r / AE]
}
function planetApp(pl, jd) {  // Meeus ch. 33: light time, FK5, aberration, nutation
  const xyz = c => [c.range * Math.cos(c.lat) * Math.cos(c.lon), c.range * Math.cos(c.lat) * Math.sin(c.lon), c.range * Math.sin(c.lat)]
  const e = xyz(earth.position(jd))
  let tau = 0, v
  for (let i = 0; i < 3; i++) { const p = xyz(pl.position(jd - tau)); v = p.map((q, j) => q - e[j]); tau = base.lightTime(Math.hypot(...v)) }
  const r = Math.hypot(...v), f = planetposition.toFK5(Math.atan2(v[1], v[0]), Math.asin(v[2] / r), jd)
  const [dl, db] = apparent.eclipticAberration(f.lon, f.lat, jd)
  return [...trueEq(f.lon + dl, f.lat + db, jd), r * AU / AE]
}
const vec = (ra, dec, r) => [r * Math.cos(dec) * Math.cos(ra), r * Math.cos(dec) * Math.sin(ra), r * Math.sin(dec)]
const gast = jd => sidereal.apparent(jd) / 240        // degrees, TT used as UT1 (ephemeris hour angle)

// ---- Besselian elements (Explanatory Supplement): occulter o (Moon or planet) of radii k1/k2 Earth radii
function bessel(jd, o, k1, k2) {
  const s = sunApp(jd), S = vec(...s), O = vec(...o), G = S.map((q, i) => q - O[i]), g = Math.hypot(...G)
  const a = Math.atan2(G[1], G[0]), d = Math.asin(G[2] / g)
  const [ra, dec, r] = o, ha = ra - a
  const x = r * Math.cos(dec) * Math.sin(ha)
  const y = r * (Math.sin(dec) * Math.cos(d) - Math.cos(dec) * Math.sin(d) * Math.cos(ha))
  const z = r * (Math.sin(dec) * Math.sin(d) + Math.cos(dec) * Math.cos(d) * Math.cos(ha))
  const sf1 = (RSUN + k1) / g, sf2 = (RSUN - k2) / g
  const tf1 = sf1 / Math.sqrt(1 - sf1 * sf1), tf2 = sf2 / Math.sqrt(1 - sf2 * sf2)
  const l1 = z * tf1 + k1 / Math.sqrt(1 - sf1 * sf1), l2 = z * tf2 - k2 / Math.sqrt(1 - sf2 * sf2)
  return [x, y, d / D, l1, l2, gast(jd) - a / D, tf1, tf2, s[0] / D, s[1] / D, s[2], ra / D, dec / D, r]
}
function lunarElems(jd) {     // Moon from the shadow axis (antisolar point), shadow radii by Danjon's rule
  const s = sunApp(jd), m = moonApp(jd), aA = s[0] + Math.PI, dA = -s[1]
  const dra = Math.atan2(Math.sin(m[0] - aA), Math.cos(m[0] - aA))
  const piM = Math.asin(1 / m[2]), piS = Math.asin(1 / s[2]), sS = Math.asin(RSUN / s[2]), sM = Math.asin(K1 / m[2])
  const f1 = 1.01 * piM + sS + piS, f2 = 1.01 * piM - sS + piS, as = 3600 / D
  return [dra * Math.cos(m[1]), m[1] - dA, sM * as, f1 * as, f2 * as, piM * as, sS * as, piS * as, s[0] / D, s[1] / D, s[2], m[0] / D, m[1] / D, m[2]]
}

// ---- least-squares cubic in hours from t0 over ±w hours, sampled every 10 min; RA and μ unwrapped
function fit(fn, t0, w) {
  const hs = [], rows = []
  for (let h = -w; h <= w + 1e-9; h += 1 / 6) { hs.push(h); rows.push(fn(t0 + h / 24)) }
  const n = rows[0].length, polys = [], res = []
  for (let k = 0; k < n; k++) {
    const v = rows.map(r => r[k])
    if ([5, 8, 11].includes(k)) for (let i = 1; i < v.length; i++) v[i] += 360 * Math.round((v[i - 1] - v[i]) / 360)
    const A = [[0, 0, 0, 0], [0, 0, 0, 0], [0, 0, 0, 0], [0, 0, 0, 0]], b = [0, 0, 0, 0]
    hs.forEach((h, i) => { for (let p = 0; p < 4; p++) { b[p] += v[i] * h ** p; for (let q = 0; q < 4; q++) A[p][q] += h ** (p + q) } })
    for (let p = 0; p < 4; p++) for (let q = p + 1; q < 4; q++) { const f = A[q][p] / A[p][p]; for (let j = p; j < 4; j++) A[q][j] -= f * A[p][j]; b[q] -= f * b[p] }
    const c = [0, 0, 0, 0]
    for (let p = 3; p >= 0; p--) { let s = b[p]; for (let j = p + 1; j < 4; j++) s -= A[p][j] * c[j]; c[p] = s / A[p][p] }
    polys.push(c); res.push(Math.max(...hs.map((h, i) => Math.abs(c[0] + c[1] * h + c[2] * h * h + c[3] * h ** 3 - v[i]))))
    if ([5, 8, 11].includes(k)) c[0] = ((c[0] % 360) + 360) % 360
  }
  return { t0, polys, res }
}
const P = (E, k, t) => { const h = (t - E.t0) * 24, c = E.polys[k]; return c[0] + h * (c[1] + h * (c[2] + h * c[3])) }
const dP = (E, k, t) => { const h = (t - E.t0) * 24, c = E.polys[k]; return c[1] + h * (2 * c[2] + 3 * h * c[3]) }

// ---- root finding helpers
function bisect(f, a, b, fa) {
  fa = fa ?? f(a)
  for (let i = 0; i < 60 && b - a > 1e-8; i++) { const m = (a + b) / 2, fm = f(m); if ((fm > 0) === (fa > 0)) { a = m; fa = fm } else b = m }
  return (a + b) / 2
}
function crossings(f, a, b, step) {     // times where f changes sign, f as a boolean/number predicate
  const out = []; let t = a, ft = f(t)
  for (let u = a + step; u <= b + 1e-12; u += step) { const fu = f(u); if ((fu > 0) !== (ft > 0)) out.push(bisect(f, t, u, ft)); t = u; ft = fu }
  return out
}
function minimize(f, a, b, step) {
  let best = a, fb = f(a)
  for (let t = a; t <= b; t += step) { const v = f(t); if (v < fb) { fb = v; best = t } }
  let lo = best - step, hi = best + step
  for (let i = 0; i < 80; i++) { const m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3; if (f(m1) < f(m2)) hi = m2; else lo = m1 }
  return (lo + hi) / 2
}

// ---- Earth's limb on the fundamental plane: ellipse (cos θ, ρ1 sin θ); distances from the shadow centre
function limbDist(x, y, rho1) {
  let dmin = Infinity, dmax = 0, tb = 0
  for (let i = 0; i < 720; i++) { const th = i * Math.PI / 360, dd = Math.hypot(x - Math.cos(th), y - rho1 * Math.sin(th)); if (dd < dmin) { dmin = dd; tb = th }; if (dd > dmax) dmax = dd }
  let lo = tb - 0.01, hi = tb + 0.01
  for (let i = 0; i < 40; i++) { const m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3; if (Math.hypot(x - Math.cos(m1), y - rho1 * Math.sin(m1)) < Math.hypot(x - Math.cos(m2), y - rho1 * Math.sin(m2))) hi = m2; else lo = m1 }
  return [Math.hypot(x - Math.cos(lo), y - rho1 * Math.sin(lo)), dmax, x * x + y * y / (rho1 * rho1) < 1]
}
const rho1 = (E, t) => Math.sqrt(1 - E2 * Math.cos(P(E, 2, t) * D) ** 2)
// contacts of a shadow circle of radius |l(t)| with the Earth: [first external, first internal, last internal, last external]
function contacts(E, k, a, b) {
  const st = t => { const [dn, dx, ins] = limbDist(P(E, 0, t), P(E, 1, t), rho1(E, t)), R = Math.abs(P(E, k, t)); return [ins || dn < R, (ins && dn >= R) || dx <= R] }
  const ov = crossings(t => st(t)[0] ? 1 : -1, a, b, 1 / 1440), co = crossings(t => st(t)[1] ? 1 : -1, a, b, 1 / 1440)
  return [ov[0], co[0], co[co.length - 1], ov[ov.length - 1]].map(t => t ?? NONE)
}

// ---- observer geometry (ephemeris longitude λ east, geodetic φ, degrees)
function xyzObs(E, t, lon, lat) {
  const u = Math.atan(OMF * Math.tan(lat * D)), rs = OMF * Math.sin(u), rc = Math.cos(u)
  const H = (P(E, 5, t) + lon) * D, d = P(E, 2, t) * D
  return [rc * Math.sin(H), rs * Math.cos(d) - rc * Math.cos(H) * Math.sin(d), rs * Math.sin(d) + rc * Math.cos(H) * Math.cos(d)]
}
function local(E, t, lon, lat) {        // [Δ, L1', L2']
  const [xi, eta, zeta] = xyzObs(E, t, lon, lat)
  return [Math.hypot(P(E, 0, t) - xi, P(E, 1, t) - eta), P(E, 3, t) - zeta * P(E, 6, t), P(E, 4, t) - zeta * P(E, 7, t)]
}
const norm180 = l => { while (l > 180) l -= 360; while (l <= -180) l += 360; return l }
function centralPoint(E, t, onLimb) {   // ShadowTrackBuilder.positionAt (onLimb: nearest limb point)
  const d = P(E, 2, t) * D, d1 = Math.atan2(Math.sin(d), SQ * Math.cos(d)), r1 = rho1(E, t)
  let X = P(E, 0, t), Q = P(E, 1, t) / r1, s = 1 - X * X - Q * Q
  if (onLimb) { const n = Math.hypot(X, Q); X /= n; Q /= n; s = 0 } else if (s < 0) return null
  const r = Math.sqrt(s), asc = Math.atan2(X, -Q * Math.sin(d1) + Math.cos(d1) * r)
  const lat = Math.atan(Math.tan(Math.asin(Q * Math.cos(d1) + r * Math.sin(d1))) / SQ) / D
  return [norm180(asc / D - P(E, 5, t)), lat]
}
// Chauvenet limit point, a port of ShadowTrackBuilder.solveLimitPoint/solveAngle and BaseEphemeris.computeVelocity*
function limitPoint(E, t, umbra, mode) {
  const x = P(E, 0, t), y = P(E, 1, t), d = P(E, 2, t) * D, l = P(E, umbra ? 4 : 3, t), f = P(E, umbra ? 7 : 6, t)
  const dx = dP(E, 0, t), dy = dP(E, 1, t), dd = dP(E, 2, t) * D, dl = dP(E, umbra ? 4 : 3, t), dmu = dP(E, 5, t) * D
  const VX = -dl - dmu * x * Math.cos(d) * f + y * dd * f, VY = -dy + dmu * x * Math.sin(d) + l * dd * f
  const VZ = dx + dmu * y * Math.sin(d) + l * dmu * Math.cos(d) * f
  const c0 = Math.sqrt(1 - E2 * Math.cos(d) ** 2), c1 = Math.sqrt(1 - E2 * Math.sin(d) ** 2)
  const scf = E2 * Math.sin(d) * Math.cos(d) / (c0 * c1), lf = SQ / (c0 * c1), d1 = Math.atan2(Math.sin(d), SQ * Math.cos(d))
  const angle = rho => {
    const h2 = f * f + 1; let fz = Math.PI / 2, v = 0, sec = 0
    for (let i = 0; i < 200 && Math.abs(v - fz) > 1e-12; i++) {
      fz = v; const tn = (VY - dd * rho * h2 - VX * sec) / (VZ - dmu * rho * h2 * Math.cos(d)), q = mode / Math.sqrt(tn * tn + 1)
      v = Math.atan2(tn * q, q); sec = 1 / q
    }
    return v
  }
  let U = 0, U0 = 99, X, Y, Z
  for (let i = 0; i < 50 && Math.abs(U - U0) > 1e-6; i++) {
    const h = angle(U), rad = l - f * U
    X = x - Math.sin(h) * rad; Y = (y - rad * Math.cos(h)) / c0; Z = Math.sqrt(1 - X * X - Y * Y); U0 = U; U = (Z * lf - Y * scf) * c1
  }
  const W = Y * Math.cos(d1) + Z * Math.sin(d1)
  if (!(Math.abs(W) <= 1)) return null
  return [norm180(Math.atan2(X, -Y * Math.sin(d1) + Math.cos(d1) * Z) / D - P(E, 5, t)), Math.atan(Math.tan(Math.asin(W)) / SQ) / D]
}
// first and last point of a limit line on the Earth: [t0, lat0, lon0, t1, lat1, lon1] (times 0 if none)
function limitEnds(E, a, b, umbra, modeAt) {
  const ok = t => limitPoint(E, t, umbra, modeAt(t)) ? 1 : -1
  const ts = []; for (let t = a; t <= b; t += 1 / 1440) if (ok(t) > 0) ts.push(t)
  if (!ts.length) return [0, 0, 0, 0, 0, 0]
  const t0 = ts[0] > a ? bisect(ok, ts[0] - 1 / 1440, ts[0]) : ts[0], t1 = ts[ts.length - 1] < b ? bisect(ok, ts[ts.length - 1], ts[ts.length - 1] + 1 / 1440) : ts[ts.length - 1]
  const pt = t => limitPoint(E, t, umbra, modeAt(t)) || limitPoint(E, t + (t < (t0 + t1) / 2 ? 1e-7 : -1e-7), umbra, modeAt(t))
  const p0 = pt(t0 + 1e-9), p1 = pt(t1 - 1e-9)
  return [t0, p0[1], p0[0], t1, p1[1], p1[0]]
}
const ecef = (lon, lat) => { const N = 1 / Math.sqrt(1 - E2 * Math.sin(lat * D) ** 2); return [N * Math.cos(lat * D) * Math.cos(lon * D), N * Math.cos(lat * D) * Math.sin(lon * D), N * (1 - E2) * Math.sin(lat * D)] }
const dist = (p, q) => { const a = ecef(...p), b = ecef(...q); return Math.hypot(a[0] - b[0], a[1] - b[1], a[2] - b[2]) * AE }

// ---- solar eclipse near new moon jd -> row set or null
function solarEvent(jd0) {
  let E = fit(t => bessel(t, moonApp(t), K1, K2), Math.round(jd0 * 24) / 24, 4)
  const tm = minimize(t => P(E, 0, t) ** 2 + P(E, 1, t) ** 2, E.t0 - 3 / 24, E.t0 + 3 / 24, 1 / 1440)
  if (Math.abs(tm - E.t0) > 0.5 / 24) E = fit(t => bessel(t, moonApp(t), K1, K2), Math.round(tm * 24) / 24, 4)
  const t0 = E.t0, a = t0 - 4 / 24, b = t0 + 4 / 24
  const tmax = minimize(t => P(E, 0, t) ** 2 + P(E, 1, t) ** 2, a + 1 / 24, b - 1 / 24, 1 / 1440)
  const [p1, p2, p3, p4] = contacts(E, 3, a, b)
  if (p1 === NONE) return null
  const [u1, u2, u3, u4] = contacts(E, 4, a, b)
  const inside = t => { const r = rho1(E, t); return P(E, 0, t) ** 2 + (P(E, 1, t) / r) ** 2 < 1 ? 1 : -1 }
  const cc = crossings(inside, a, b, 1 / 1440), central = cc.length >= 2
  const c1 = central ? cc[0] : 0, c2 = central ? cc[cc.length - 1] : 0
  const cpt = t => centralPoint(E, t, false) || centralPoint(E, t, true)
  // total / annular along the central line, hybrid contacts
  const L2c = t => { const [lon, lat] = cpt(t); return local(E, t, lon, lat)[2] }
  let kind = 'P', hy = null
  if (central) {
    const flips = crossings(L2c, c1 + 1e-7, c2 - 1e-7, 1 / 1440), s0 = L2c(c1 + 1e-7), s1 = L2c(c2 - 1e-7)
    if (!flips.length) kind = s0 < 0 ? 'T' : 'A'
    else { kind = 'A/T'; const ta = s0 < 0 ? c1 : flips[0], tb = s1 < 0 ? c2 : flips[flips.length - 1]; hy = [ta, tb].map(t => [t, ...cpt(t)]) }
  } else if (u1 !== NONE) kind = P(E, 4, tmax) < 0 ? 'T*' : 'A*'
  // limit lines: penumbra north mode -1; umbra north mode -sign(L2) with ShadowTrackBuilder's A/T swap
  const pen = [limitEnds(E, a, b, false, () => -1), limitEnds(E, a, b, false, () => 1)]
  const uMode = north => t => { let m = kind.startsWith('T') ? 1 : -1; if (hy && t > hy[0][0] && t < hy[1][0]) m = -m; return north ? m : -m }
  const umb = kind === 'P' ? [[0, 0, 0, 0, 0, 0], [0, 0, 0, 0, 0, 0]] : [limitEnds(E, a, b, true, uMode(true)), limitEnds(E, a, b, true, uMode(false))]
  if (central && kind !== 'A/T' && (!umb[0][0] || !umb[1][0])) kind += '-'
  // greatest eclipse point, magnitude, Sun altitude/azimuth, duration, width
  const g = cpt(tmax), [Dl, L1, L2] = local(E, tmax, g[0], g[1])
  const mag = Dl < Math.abs(L2) ? (L1 - L2) / (L1 + L2) : (L1 - Dl) / (L1 + L2)
  const H = (P(E, 5, tmax) + g[0]) * D, dd = P(E, 2, tmax) * D, f = g[1] * D
  const alt = Math.asin(Math.sin(f) * Math.sin(dd) + Math.cos(f) * Math.cos(dd) * Math.cos(H)) / D
  const az = (Math.atan2(-Math.cos(dd) * Math.sin(H), Math.sin(dd) * Math.cos(f) - Math.cos(dd) * Math.sin(f) * Math.cos(H)) / D + 360) % 360
  let dur = 0, width = 0
  if (central && !kind.includes('*')) {
    const inU = t => { const [dl, , l2] = local(E, t, g[0], g[1]); return Math.abs(l2) - dl }
    const ta = bisect(inU, tmax - 20 / 1440, tmax), tb = bisect(inU, tmax, tmax + 20 / 1440)
    dur = (tb - ta) * 86400
    const side = north => { let m = Infinity; for (let t = tmax - 30 / 1440; t <= tmax + 30 / 1440; t += 10 / 86400) { const p = limitPoint(E, t, true, uMode(north)(t)); if (p) m = Math.min(m, dist(p, g)) } return m }
    width = side(true) + side(false); if (!isFinite(width)) width = 0
  }
  const conj = crossings(t => norm180(P(E, 11, t) - P(E, 8, t)), a, b, 1 / 144)[0] ?? tmax
  const gam = Math.sign(P(E, 1, tmax)) * Math.hypot(P(E, 0, tmax), P(E, 1, tmax)), dt = dT(tmax)
  const cat = [key(tmax), kind, 0, 0, 0, r4(gam), r4(mag), dt, dt, r4(g[0]), r4(g[1]), r4(alt), r4(az), r5(conj),
    r5(p1), r5(p4), ...[u1, u2, u3, u4, p2, p3].map(r5), Math.round(dur * 10) / 10, Math.round(width)]
  if (kind === 'P' || kind.includes('*')) { cat[22] = 0; cat[23] = 0 }
  const cl = central ? [c1, c2].map(t => [t, ...cpt(t)]) : [[0, 0, 0], [0, 0, 0]]
  const four = (L, i) => [L[0][i], L[1][i], L[0][i + 3], L[1][i + 3]]
  const lin = [key(tmax), cl[0][0], cl[1][0], cl[0][2], cl[1][2], cl[0][1], cl[1][1],
    ...four(pen, 0), ...four(pen, 1), ...four(pen, 2), ...four(umb, 0), ...four(umb, 1), ...four(umb, 2),
    ...(hy ? [hy[0][0], hy[1][0], hy[0][2], hy[1][2], hy[0][1], hy[1][1]] : [0, 0, 0, 0, 0, 0])].map((v, i) => i ? r5(v) : v)
  return { tmax, kind, cat, bes: [key(tmax), t0, dt, ...E.polys.flatMap(c => [...c, 0])], lin, res: E.res }
}

// ---- lunar eclipse near full moon jd
function lunarEvent(jd0) {
  let E = fit(lunarElems, Math.round(jd0 * 24) / 24, 5)
  const dist2 = t => P(E, 0, t) ** 2 + P(E, 1, t) ** 2
  let tm = minimize(dist2, E.t0 - 4 / 24, E.t0 + 4 / 24, 1 / 1440)
  if (Math.abs(tm - E.t0) > 0.5 / 24) { E = fit(lunarElems, Math.round(tm * 24) / 24, 5); tm = minimize(dist2, E.t0 - 4 / 24, E.t0 + 4 / 24, 1 / 1440) }
  const a = E.t0 - 5 / 24, b = E.t0 + 5 / 24, as = Math.PI / 648000
  const Dl = t => Math.sqrt(dist2(t)) / as, sM = t => P(E, 2, t)
  const magP = (P(E, 3, tm) + sM(tm) - Dl(tm)) / (2 * sM(tm)), magU = (P(E, 4, tm) + sM(tm) - Dl(tm)) / (2 * sM(tm))
  if (magP <= 0) return null
  const pair = f => { const c = crossings(f, a, b, 1 / 1440); return c.length >= 2 ? [c[0], c[c.length - 1]] : [NONE, NONE] }
  const [p1, p4] = pair(t => P(E, 3, t) + sM(t) - Dl(t)), [u1, u4] = pair(t => P(E, 4, t) + sM(t) - Dl(t)), [u2, u3] = pair(t => P(E, 4, t) - sM(t) - Dl(t))
  const kind = magU >= 1 ? 'T' : magU > 0 ? 'P' : 'N', dt = dT(tm)
  const gam = Math.sign(P(E, 1, tm)) * Math.sin(Math.sqrt(dist2(tm))) * P(E, 13, tm)
  const cat = [key(tm), kind, 0, 0, 0, r4(gam), r4(magP), r4(magU), r4(P(E, 3, tm) / 3600), r4(P(E, 4, tm) / 3600), dt, dt, ...[p1, u1, u2, u3, u4, p4].map(r5)]
  return { tmax: tm, kind, cat, bes: [key(tm), E.t0, dt, ...E.polys.flatMap(c => [...c, 0])], res: E.res }
}

// ---- transit of planet id ('M'/'V') near inferior conjunction jd
function transitEvent(id, jd0) {
  const [pl, rad] = planets[id], k = rad / AE, fn = t => bessel(t, planetApp(pl, t), k, k)
  const sep = (E, t) => { const a = P(E, 8, t) * D, b = P(E, 9, t) * D, c = P(E, 11, t) * D, e = P(E, 12, t) * D; return Math.acos(Math.min(1, Math.sin(b) * Math.sin(e) + Math.cos(b) * Math.cos(e) * Math.cos(c - a))) }
  let E = fit(fn, Math.round(jd0 * 24) / 24, 7)
  let tm = minimize(t => sep(E, t), E.t0 - 6 / 24, E.t0 + 6 / 24, 1 / 1440)
  if (Math.abs(tm - E.t0) > 0.5 / 24) { E = fit(fn, Math.round(tm * 24) / 24, 7); tm = minimize(t => sep(E, t), E.t0 - 6 / 24, E.t0 + 6 / 24, 1 / 1440) }
  const sS = Math.asin(RSUN / P(E, 10, tm)), sP = Math.asin(k / P(E, 13, tm)), s = sep(E, tm)
  if (s >= sS + sP) return null
  const [p1, , , p4] = contacts(E, 3, E.t0 - 7 / 24, E.t0 + 7 / 24)
  const [u1, u2, u3, u4] = contacts(E, 4, E.t0 - 7 / 24, E.t0 + 7 / 24)
  const a = P(E, 8, tm) * D, b = P(E, 9, tm) * D, c = P(E, 11, tm) * D, e = P(E, 12, tm) * D
  const pa = (Math.atan2(Math.cos(e) * Math.sin(c - a), Math.cos(b) * Math.sin(e) - Math.sin(b) * Math.cos(e) * Math.cos(c - a)) / D + 360) % 360
  const kind = s < sS - sP ? 'A*' : 'P', dt = dT(tm), as = 648000 / Math.PI
  const cat = [key(tm), kind, r4(s * as), r4(sP * as), dt, dt, r4(pa), ...[p1, p4, u1, u2, u3, u4].map(r5)]
  return { tmax: tm, kind, cat, bes: [key(tm), E.t0, dt, ...E.polys.flatMap(c => [...c, 0])], res: E.res }
}
function conjunctions(id, y0, y1) {   // inferior conjunctions in ecliptic longitude
  const [pl] = planets[id], out = [], t0 = base.JulianYearToJDE(y0), t1 = base.JulianYearToJDE(y1 + 1)
  const lon = t => { const p = planetApp(pl, t), s = sunApp(t); return [Math.atan2(Math.sin(p[0] - s[0]), Math.cos(p[0] - s[0])), p[2] < s[2], Math.abs(p[1] - s[1])] }
  let prev = lon(t0)
  for (let t = t0 + 2; t < t1; t += 2) {
    const cur = lon(t)
    if (cur[1] && prev[0] * cur[0] < 0 && Math.abs(cur[0]) < 0.5 && cur[2] < 2 * D) out.push(bisect(u => lon(u)[0], t - 2, t))
    prev = cur
  }
  return out
}

// ---- saros: lattice Δk = 223·Δmember + 358·Δseries, anchored with Kvaalen's formula; members by Meeus's test
function kvaalen(jd) {
  const y = year(jd), idx = Math.floor((y + 2882.55) * 2.1074515 + 0.5)
  const n5 = Math.floor(idx / 7.62269 + 1.071 - (idx / 2.1074515 / 16650) ** 2 - (idx / 2.1074515 / 25000) ** 3 + 0.064 * Math.sin((idx - 0.78) / 0.335427))
  return 5 * idx - 38 * n5
}
const kOf = jd => Math.round((jd - 2451550.1) / moonphase.meanLunarMonth)
let anchor = null
function sarosOf(k, an = anchor) {  // solar series of (integer) lunation k
  return an.s + ((38 * (k - an.k)) % 223 + 223 + 111) % 223 - 111
}
const series = new Map()
function members(k, lunar) {
  const has = j => { const kk = k + 223 * j, e = lunar ? eclipse.lunar(2000 + (kk + 0.5) / 12.3685) : eclipse.solar(2000 + kk / 12.3685); return e.type !== eclipse.TYPE.None }
  let lo = 0, hi = 0
  while (has(lo - 1)) lo--
  while (has(hi + 1)) hi++
  return [1 - lo, hi - lo + 1]
}
function sarosFields(ev, lunar) {
  const k = kOf(ev.tmax - (lunar ? moonphase.meanLunarMonth / 2 : 0))
  const s = lunar ? sarosOf(k + 112) - 7 : sarosOf(k), id = (lunar ? 'L' : 'S') + s
  if (!series.has(id)) series.set(id, { k, m: members(k, lunar) })
  const se = series.get(id), [m0, n] = se.m
  return [s, m0 + Math.round((k - se.k) / 223), n]
}

// ---- main: year ranges from argv
const votes = new Map()
for (let k = -150; k <= 150; k++) {
  const e = eclipse.solar(2000 + k / 12.3685)
  if (e.type === eclipse.TYPE.None) continue
  const s0 = kvaalen(e.jdeMax) - sarosOf(k, { k: 0, s: 0 }); votes.set(s0, (votes.get(s0) || 0) + 1)
}
anchor = { k: 0, s: [...votes].sort((p, q) => q[1] - p[1])[0][0] }
const ranges = []; for (let i = 2; i + 1 < process.argv.length; i += 2) ranges.push([+process.argv[i], +process.argv[i + 1]])
const out = { sol: [], lluna: [], mercuri: [], venus: [] }
for (const [y0, y1] of ranges) {
  for (let k = Math.floor((y0 - 2000.1) * 12.3685); k <= (y1 + 1.1 - 2000) * 12.3685; k++) {
    for (const lunar of [false, true]) {
      const kk = k + (lunar ? 0.5 : 0), jd = lunar ? moonphase.full(2000 + kk / 12.3685) : moonphase.newMoon(2000 + kk / 12.3685)
      if (year(jd) < y0 || year(jd) >= y1 + 1 || Math.abs(Math.sin((160.7108 + 390.67050284 * kk) * D)) > 0.4) continue
      const ev = lunar ? lunarEvent(jd) : solarEvent(jd)
      if (!ev || year(ev.tmax) < y0 || year(ev.tmax) >= y1 + 1) continue
      ev.cat.splice(2, 3, ...sarosFields(ev, lunar))
      ;(lunar ? out.lluna : out.sol).push(ev)
    }
  }
  for (const id of ['M', 'V']) for (const c of conjunctions(id, y0, y1)) {
    const ev = transitEvent(id, c)
    if (ev && year(ev.tmax) >= y0 && year(ev.tmax) < y1 + 1) out[id === 'M' ? 'mercuri' : 'venus'].push(ev)
  }
}
for (const l of Object.values(out)) l.sort((p, q) => p.tmax - q.tmax)
process.stdout.write(JSON.stringify(out))

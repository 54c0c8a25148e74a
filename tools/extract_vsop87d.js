// Builds src/main/resources/resources/data/Vsop87/<PLANET>_VSOP87D.bin (ephemeris.PlanetEphemeris) from
// npm astronomia@4.3.0 data/vsop87D<planet>.js (VSOP87D: heliocentric L, B, R, equinox of date; MIT).
// Layout as the VSOP87A files: big-endian 18 int32 counts (L0..L5, B0..B5, R0..R5), then per term
// f64 A, B, C (term = A*cos(B + C*t), t in Julian millennia from J2000). A term whose numbers are NaN
// (four in 4.3.0's Uranus and Neptune series) is left out, as one would make its whole series NaN.
// usage: node tools/extract_vsop87d.js <astronomia package dir> <planet> <out.bin>
const fs = require('fs'), path = require('path');
const [dir, planet, out] = process.argv.slice(2);
const src = fs.readFileSync(path.resolve(dir, 'data', 'vsop87D' + planet + '.js'), 'utf8');
const d = new Function(src.replace(/export default m;?/, 'return m;'))();
const groups = [];
for (const c of ['L', 'B', 'R']) for (let k = 0; k < 6; k++) groups.push((d[c][String(k)] || []).filter(t => !t.some(isNaN)));
const n = groups.reduce((a, g) => a + g.length, 0);
const buf = Buffer.alloc(18 * 4 + n * 24);
let p = 0;
for (const g of groups) { buf.writeInt32BE(g.length, p); p += 4; }
for (const g of groups) for (const [A, B, C] of g) { buf.writeDoubleBE(A, p); buf.writeDoubleBE(B, p + 8); buf.writeDoubleBE(C, p + 16); p += 24; }
fs.writeFileSync(out, buf);
console.log(planet, groups.map(g => g.length).join(' '), 'total', n, buf.length, 'bytes');

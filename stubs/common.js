// Stand-in helpers shared by parse.js, cloud/main.js, stubserver.js and seed.js.
// Replaces nothing by itself: it holds what those stand-ins share so they agree with each other:
// the settings (settings.json) and sign-in accounts (accounts.json), the on-disk file store that
// stands in for the Qiniu bucket (and backs Parse files), Qiniu's upload-token signing and its
// "qetag" file hash.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const DIR = __dirname;
const RUN = path.join(DIR, 'run');
const settings = JSON.parse(fs.readFileSync(path.join(DIR, 'settings.json'), 'utf8'));
// Read on every use so an edit to accounts.json is seen without a restart.
const accounts = () => JSON.parse(fs.readFileSync(path.join(DIR, 'accounts.json'), 'utf8'));

// ---- file store: run/files/data/<key> with run/files/meta/<key>.json ({mime, hash, fsize, putTime})
const DATA = path.join(RUN, 'files', 'data');
const META = path.join(RUN, 'files', 'meta');
const safe = key => encodeURIComponent(key).replace(/^\./, '%2E');

const MIME = {
  mp3: 'audio/mpeg', m4a: 'audio/mp4', aac: 'audio/aac', wav: 'audio/wav', mid: 'audio/midi', midi: 'audio/midi',
  png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp',
  mp4: 'video/mp4', json: 'application/json', txt: 'text/plain; charset=utf-8',
  apk: 'application/vnd.android.package-archive', patch: 'application/octet-stream',
};
function mimeOf(key, given) {
  if (given && given !== 'application/octet-stream') return given;
  const ext = path.extname(key).slice(1).toLowerCase();
  return MIME[ext] || given || 'application/octet-stream';
}

// Qiniu's etag: one 4 MiB block -> 0x16 + sha1(data); more -> 0x96 + sha1(concat of block sha1s).
function qetag(buf) {
  const sha1 = b => crypto.createHash('sha1').update(b).digest();
  const BLOCK = 4 << 20;
  let out;
  if (buf.length <= BLOCK) out = Buffer.concat([Buffer.from([0x16]), sha1(buf)]);
  else {
    const parts = [];
    for (let i = 0; i < buf.length; i += BLOCK) parts.push(sha1(buf.subarray(i, i + BLOCK)));
    out = Buffer.concat([Buffer.from([0x96]), sha1(Buffer.concat(parts))]);
  }
  return b64url(out);
}

function putFile(key, buf, mime) {
  fs.mkdirSync(DATA, { recursive: true });
  fs.mkdirSync(META, { recursive: true });
  const meta = { key, mime: mimeOf(key, mime), hash: qetag(buf), fsize: buf.length, putTime: Date.now() };
  fs.writeFileSync(path.join(DATA, safe(key)), buf);
  fs.writeFileSync(path.join(META, safe(key) + '.json'), JSON.stringify(meta));
  return meta;
}
function statFile(key) {
  const file = path.join(DATA, safe(key));
  if (!fs.existsSync(file)) return null;
  let meta;
  try { meta = JSON.parse(fs.readFileSync(path.join(META, safe(key) + '.json'), 'utf8')); } catch (e) { meta = { mime: mimeOf(key) }; }
  meta.fsize = fs.statSync(file).size;
  return Object.assign(meta, { file });
}
function readFile(key) {
  const st = statFile(key);
  return st && fs.readFileSync(st.file);
}
function deleteFile(key) {
  for (const f of [path.join(DATA, safe(key)), path.join(META, safe(key) + '.json')]) fs.rmSync(f, { force: true });
}

// ---- Qiniu upload token: "<accessKey>:<urlsafe b64 hmac-sha1(secretKey, encodedPolicy)>:<encodedPolicy>"
function b64url(buf) { return Buffer.from(buf).toString('base64').replace(/\+/g, '-').replace(/\//g, '_'); }
function unb64url(s) { return Buffer.from(String(s).replace(/-/g, '+').replace(/_/g, '/'), 'base64'); }
const sign = (sk, data) => b64url(crypto.createHmac('sha1', sk).update(data).digest());

function makeUploadToken(policy) {
  const q = settings.qiniu;
  policy = Object.assign({ scope: q.bucket, deadline: Math.floor(Date.now() / 1000) + q.tokenSeconds }, policy);
  const encoded = b64url(JSON.stringify(policy));
  return `${q.accessKey}:${sign(q.secretKey, encoded)}:${encoded}`;
}
// Returns {policy, bucket, key} or {error, status} the way the Qiniu upload host answers a bad token.
function checkUploadToken(token) {
  const q = settings.qiniu;
  const parts = String(token || '').split(':');
  if (parts.length !== 3) return { status: 401, error: 'bad token' };
  const [ak, sig, encoded] = parts;
  if (ak !== q.accessKey) return { status: 401, error: 'app/accessKey is not found' };
  const want = sign(q.secretKey, encoded);
  if (sig.length !== want.length || !crypto.timingSafeEqual(Buffer.from(sig), Buffer.from(want))) return { status: 401, error: 'bad token' };
  let policy;
  try { policy = JSON.parse(unb64url(encoded).toString('utf8')); } catch (e) { return { status: 401, error: 'bad token' }; }
  if (!policy.scope || !policy.deadline) return { status: 401, error: 'bad token' };
  if (policy.deadline < Date.now() / 1000) return { status: 401, error: 'expired token' };
  const i = policy.scope.indexOf(':');
  const bucket = i < 0 ? policy.scope : policy.scope.slice(0, i);
  if (bucket !== q.bucket) return { status: 631, error: 'no such bucket' };
  return { policy, bucket, key: i < 0 ? null : policy.scope.slice(i + 1) };
}

module.exports = { DIR, RUN, settings, accounts, putFile, statFile, readFile, deleteFile, mimeOf, qetag,
  makeUploadToken, checkUploadToken, b64url, unb64url };

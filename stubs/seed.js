// Seed data for the Parse Server stand-in (run by start.sh with the master key; idempotent).
// Replaces the data the hosted backend already held: ParseConfig (qnreferer, qqQun.uin), three
// BaseMusicClip rows with their files (instrument and original MP3s encoded with `lame` from a
// melody synthesised here, a `mel` MIDI file of the same melody, a PNG cover), an AppVersion row
// for android, the class schemas the app queries before any row exists, and the avatar images
// that the sign-in accounts in accounts.json point at. Tests make their own other data.
'use strict';
const fs = require('fs');
const os = require('os');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const common = require('./common');
const P = common.settings.parse;

async function api(method, url, body, type) {
  const headers = { 'X-Parse-Application-Id': P.appId, 'X-Parse-Master-Key': P.masterKey };
  if (body !== undefined) headers['Content-Type'] = type || 'application/json';
  const res = await fetch(P.serverURL + url, { method, headers,
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${JSON.stringify(json)}`);
  return json;
}

// ---- generated media
function png(w, h, pixel) {
  const raw = Buffer.alloc((w * 3 + 1) * h);
  for (let y = 0; y < h; y++) for (let x = 0; x < w; x++) raw.set(pixel(x / w, y / h), y * (w * 3 + 1) + 1 + x * 3);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])) >>> 0);
    return Buffer.concat([len, Buffer.from(type), data, crc]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const cover = ([r, g, b]) => png(256, 256, (x, y) => {
  const d = Math.hypot(x - 0.5, y - 0.5), k = d < 0.3 ? 1 : 0.55 + 0.45 * y;
  return [r * k, g * k, b * k].map(v => Math.round(v) & 255);
});

// melody: [midi note or 0 for a rest, beats]; looped to fill the clip
function timeline(clip) {
  const out = [];
  const beat = 60 / clip.bpm;
  for (let t = 0, i = 0; t < clip.bzLength - 1e-6; i++) {
    const [note, beats] = clip.melody[i % clip.melody.length];
    const dur = Math.min(beats * beat, clip.bzLength - t);
    out.push({ note, t, dur, beats });
    t += dur;
  }
  return out;
}
function wav(clip, withVoice) {
  const sr = 44100, n = Math.round(clip.bzLength * sr), s = new Float32Array(n);
  const hz = m => 440 * Math.pow(2, (m - 69) / 12);
  const bar = 4 * 60 / clip.bpm;
  for (let i = 0; i < n; i++) { // backing: bass + chord pad of the bar's chord, plucked each beat
    const t = i / sr, chord = clip.chords[Math.floor(t / bar) % clip.chords.length];
    const env = Math.exp(-3 * ((t % (bar / 4)) / (bar / 4)));
    s[i] = 0.25 * env * Math.sin(2 * Math.PI * hz(chord[0] - 12) * t);
    for (const m of chord) s[i] += 0.08 * (0.4 + 0.6 * env) * Math.sin(2 * Math.PI * hz(m) * t);
  }
  if (withVoice) for (const { note, t, dur } of timeline(clip)) { // lead "voice" with vibrato
    if (!note) continue;
    for (let i = Math.round(t * sr); i < Math.min(n, Math.round((t + dur) * sr)); i++) {
      const u = i / sr - t, a = Math.min(1, u * 20, (dur - u) * 20);
      const ph = 2 * Math.PI * hz(note) * u + 0.3 * Math.sin(2 * Math.PI * 5.5 * u);
      s[i] += 0.3 * a * (Math.sin(ph) + 0.3 * Math.sin(2 * ph));
    }
  }
  const buf = Buffer.alloc(44 + n * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + n * 2, 4); buf.write('WAVEfmt ', 8);
  buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(sr, 24); buf.writeUInt32LE(sr * 2, 28); buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34);
  buf.write('data', 36); buf.writeUInt32LE(n * 2, 40);
  for (let i = 0; i < n; i++) buf.writeInt16LE(Math.round(Math.max(-1, Math.min(1, s[i])) * 30000), 44 + i * 2);
  return buf;
}
function mp3(wavBuf) {
  const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'vmseed-'));
  try {
    fs.writeFileSync(path.join(dir, 'a.wav'), wavBuf);
    execFileSync('lame', ['--quiet', '-m', 'm', '-b', '64', path.join(dir, 'a.wav'), path.join(dir, 'a.mp3')]);
    return fs.readFileSync(path.join(dir, 'a.mp3'));
  } finally { fs.rmSync(dir, { recursive: true, force: true }); }
}
function midi(clip) { // SMF format 0, 480 ticks per quarter
  const vlq = v => { const b = [v & 0x7f]; while ((v >>= 7)) b.unshift((v & 0x7f) | 0x80); return b; };
  const us = Math.round(60e6 / clip.bpm);
  const ev = [0, 0xff, 0x51, 3, us >> 16 & 255, us >> 8 & 255, us & 255, 0, 0xff, 0x58, 4, 4, 2, 24, 8];
  let wait = 0;
  for (const { note, dur } of timeline(clip)) {
    const ticks = Math.round(dur * clip.bpm / 60 * 480);
    if (!note) { wait += ticks; continue; }
    ev.push(...vlq(wait), 0x90, note, 100, ...vlq(ticks), 0x80, note, 0);
    wait = 0;
  }
  ev.push(...vlq(wait), 0xff, 0x2f, 0);
  const hd = Buffer.from([0x4d, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 480 >> 8, 480 & 255]);
  const len = Buffer.alloc(4); len.writeUInt32BE(ev.length);
  return Buffer.concat([hd, Buffer.from('MTrk'), len, Buffer.from(ev)]);
}
const stamp = s => [Math.floor(s / 60), Math.floor(s % 60), Math.round((s % 1) * 100)]
  .map(v => String(v).padStart(2, '0')).join(':');
const lyric = clip => clip.lines.map((l, i) => `[${stamp(clip.inpos + i * clip.bzLength / clip.lines.length)}]${l}`).join('\n');

// Names are stored simplified; the traditional forms (後來的風 / 陳曉雲, 春天裏的約會 / 林樂, 張靜)
// are what a search test types before the app converts them.
const CLIPS = [
  { id: 'seedclip01', song: '后来的风', singer: '陈晓云', inpos: 30, bzLength: 12, bpm: 96, subscribe: 120,
    atmsk: '101011010101', color: [230, 120, 60],
    chords: [[60, 64, 67], [57, 60, 64], [53, 57, 60], [55, 59, 62]],
    melody: [[72, 1], [74, 1], [76, 2], [74, 1], [72, 1], [69, 2], [67, 1], [69, 1], [72, 2], [0, 1], [71, 1], [72, 2]],
    lines: ['后来的风吹过街角', '把昨天轻轻带走', '我在路口等一个人', '等到灯火都温柔'] },
  { id: 'seedclip02', song: '春天里的约会', singer: '林乐', inpos: 45, bzLength: 10, bpm: 110, subscribe: 85,
    atmsk: '101010110101', color: [90, 180, 110],
    chords: [[55, 59, 62], [52, 55, 59], [48, 52, 55], [50, 54, 57]],
    melody: [[67, 1], [71, 1], [74, 1], [71, 1], [72, 2], [69, 2], [66, 1], [67, 1], [69, 2]],
    lines: ['春天里的约会', '花开在你的窗台', '我们说好不见不散'] },
  { id: 'seedclip03', song: '晚安月亮', singer: '张静', inpos: 0, bzLength: 8, bpm: 80, subscribe: 40,
    atmsk: '101101011010', color: [70, 90, 200],
    chords: [[57, 60, 64], [53, 57, 60], [48, 52, 55], [52, 56, 59]],
    melody: [[69, 2], [72, 1], [71, 1], [69, 2], [64, 2], [65, 1], [67, 1], [69, 2]],
    lines: ['晚安月亮', '晚安远方的你'] },
];

// Fields the app queries before any row may exist (a missing column makes PostgreSQL queries fail).
// A post's likeCount starts at 0, so that a descending sort puts unliked posts after liked ones.
const SCHEMAS = {
  _User: { nickname: 'String', bio: 'String', sex: 'Number', userHeadPic: 'File', userpageCoverFile: 'File',
    openIds: 'Object', userInfo: ['Pointer', 'VM_UserInfo'] },
  VM_UserInfo: { followerCount: 'Number', followeeCount: 'Number', userworkLiked: 'Number', rawAuth: 'Object', user: ['Pointer', '_User'] },
  Followee: { user: ['Pointer', '_User'], followee: ['Pointer', '_User'] },
  Follower: { user: ['Pointer', '_User'], follower: ['Pointer', '_User'] },
  BaseMusicClip: { clipOriginalSongName: 'String', clipOriginalSingerName: 'String', lyric: 'String', inpos: 'Number',
    bzLength: 'Number', instrumentAudioFile: 'File', originalAudioFile: 'File', mel: 'File', songCoverFile: 'File',
    atmsk: 'String', subscribe: 'Number', autogen: 'Boolean', recUsers: ['Relation', '_User'] },
  VM_MusicClipPost: { author: ['Pointer', '_User'], cuser: ['Pointer', '_User'], refMusicClip: ['Pointer', 'BaseMusicClip'],
    attachedAudioFileMedium: 'File', attachedAudioFileEdited: 'File', dryVoiceFile: 'File', publishStatus: 'String',
    useAnonymous: 'Boolean', desc: 'String', coverPics: 'Array', refPitch: 'Number', at: 'Array', del: 'Boolean',
    featured: 'Boolean', likeCount: { type: 'Number', defaultValue: 0 }, commentCount: 'Number', relateLikers: ['Relation', '_User'],
    followSingPost: ['Pointer', 'VM_MusicClipPost'], refInvite: ['Pointer', 'VM_Invite'],
    refLyricWork: ['Pointer', 'VM_LyricWork'] },
  VM_MusicPlayList: { creator: ['Pointer', '_User'], desc: 'String', coverFile: 'File', type: 'String', postCount: 'Number',
    likeCount: 'Number', public: 'Boolean', del: 'Boolean', posts: 'Array', relateLikers: ['Relation', '_User'] },
  VM_Notification: { notiType: 'String', fromUser: ['Pointer', '_User'], toUser: ['Pointer', '_User'],
    onPost: ['Pointer', 'VM_MusicClipPost'], onInvite: ['Pointer', 'VM_Invite'], toComment: ['Pointer', 'VM_MusicClipComment'],
    content: 'String', read: 'Boolean', del: 'Boolean' },
  VM_MusicClipComment: { onPost: ['Pointer', 'VM_MusicClipPost'], fromUser: ['Pointer', '_User'],
    toComment: ['Pointer', 'VM_MusicClipComment'], content: 'String', msgType: 'String', del: 'Boolean' },
  AppVersion: { platform: 'String', versionCode: 'Number', versionName: 'String', updateDesc: 'String',
    forceUpdate: 'Boolean', patch: 'Object', fullDown: 'Object' },
};
async function schemas() {
  for (const [cls, fields] of Object.entries(SCHEMAS)) {
    const have = (await api('GET', '/schemas')).results.find(x => x.className === cls);
    const add = {};
    for (const [k, t] of Object.entries(fields)) {
      if (have && have.fields[k]) continue;
      add[k] = Array.isArray(t) ? { type: t[0], targetClass: t[1] } : typeof t === 'object' ? t : { type: t };
    }
    if (!have) await api('POST', `/schemas/${cls}`, { className: cls, fields: add });
    else if (Object.keys(add).length) await api('PUT', `/schemas/${cls}`, { className: cls, fields: add });
  }
}

const exists = async (cls, id) =>
  (await api('GET', `/classes/${cls}?where=${encodeURIComponent(JSON.stringify({ objectId: id }))}`)).results.length > 0;

async function parseFile(name, buf, type) {
  const f = await api('POST', `/files/${encodeURIComponent(name)}`, buf, type);
  return { __type: 'File', name: f.name, url: f.url };
}

async function main() {
  await schemas();
  // avatars the accounts' figureurl_qq_2 / headimgurl point at
  const acc = common.accounts();
  for (const a of [...acc.qq, ...acc.wechat]) {
    const key = decodeURIComponent(new URL(a.figureurl_qq_2 || a.headimgurl).pathname.slice(1));
    const h = crypto.createHash('md5').update(a.openid).digest();
    if (!common.statFile(key)) common.putFile(key, png(128, 128, (x, y) => [h[0] * (1 - y) + 255 * y * 0.3, h[1], h[2] * x]
      .map(v => Math.round(v) & 255)), 'image/png');
  }
  await api('PUT', '/config', { params: common.settings.config });

  for (const c of CLIPS) {
    if (await exists('BaseMusicClip', c.id)) continue;
    const tag = c.id;
    await api('POST', '/classes/BaseMusicClip', {
      objectId: c.id, clipOriginalSongName: c.song, clipOriginalSingerName: c.singer, lyric: lyric(c),
      inpos: c.inpos, bzLength: c.bzLength, atmsk: c.atmsk, subscribe: c.subscribe, autogen: false,
      instrumentAudioFile: await parseFile(`${tag}_inst.mp3`, mp3(wav(c, false)), 'audio/mpeg'),
      originalAudioFile: await parseFile(`${tag}_orig.mp3`, mp3(wav(c, true)), 'audio/mpeg'),
      mel: await parseFile(`${tag}_mel.mid`, midi(c), 'audio/midi'),
      songCoverFile: await parseFile(`${tag}_cover.png`, cover(c.color), 'image/png'),
    });
  }

  if (!(await exists('AppVersion', 'seedappv01'))) {
    // The installed build is versionCode 1, so this row announces no update. Its package is an
    // empty zip stored on the media host, with its real MD5.
    const pkg = Buffer.from([0x50, 0x4b, 5, 6, ...new Array(18).fill(0)]);
    const key = 'voicemash-android-1.apk';
    common.putFile(key, pkg, 'application/vnd.android.package-archive');
    await api('POST', '/classes/AppVersion', { objectId: 'seedappv01', platform: 'android', versionCode: 1,
      versionName: '1.0', updateDesc: '首个版本', forceUpdate: false, patch: {},
      fullDown: { url: `http://media.host.example/${key}`, md5: crypto.createHash('md5').update(pkg).digest('hex') } });
  }
  console.log('seed done');
}
main().catch(e => { console.error(e); process.exit(1); });

// Stand-in for the outside hosts the app talks to, one node server on 127.0.0.1:80 (http) and
// :443 (https, certificate made by start.sh), routed by the Host header. stubs/hosts points the
// names at 127.0.0.1 for the test JVM. It replaces:
//  - Qiniu storage: the zone query (uc.qbox.me, api.qiniu.com /v2/query), form upload as
//    qiniu-android-sdk 7.3.15 sends it (upload*.qiniup.com, up*.qiniup.com, upload.qbox.me,
//    up.qbox.me; token checked, file stored under its key), and the SDK's log upload (uplog.qbox.me);
//  - the media/CDN hosts (media.example, media.host.example, qnfile.media-host.example,
//    files.example): stored files by key, with Range support and a Referer check like Qiniu's;
//  - WeChat's sns API (api.weixin.qq.com) and QQ's graph user info (graph.qq.com) for the
//    accounts in accounts.json;
//  - the IP echo services icanhazip.com and checkip.amazonaws.com.
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const zlib = require('zlib');
const crypto = require('crypto');
const common = require('./common');
const Q = common.settings.qiniu;

function send(res, status, body, headers = {}) {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, Object.assign({ 'Content-Length': buf.length }, headers));
  res.end(buf);
}
const qiniuJson = (res, status, obj) => send(res, status, obj,
  { 'Content-Type': 'application/json', 'X-Reqid': crypto.randomBytes(8).toString('hex') });
const wxJson = (res, obj) => send(res, 200, obj, { 'Content-Type': 'application/json; encoding=utf-8' });

// ---- Qiniu
function zone(res, q) {
  if (q.get('ak') !== Q.accessKey || q.get('bucket') !== Q.bucket) return qiniuJson(res, 631, { error: 'no such bucket' });
  const up = {};
  for (const [k, hosts] of Object.entries(Q.upHosts)) up[k] = { main: hosts.slice(0, 1), backup: hosts.slice(1) };
  qiniuJson(res, 200, { ttl: 86400, io: { src: { main: [Q.mediaHosts[0]] } }, up });
}

function multipart(req, body) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '');
  if (!m) return null;
  const sep = Buffer.from('--' + (m[1] || m[2]));
  const parts = {};
  let at = body.indexOf(sep);
  while (at >= 0) {
    const start = at + sep.length;
    if (body.subarray(start, start + 2).toString() === '--') break;
    const next = body.indexOf(sep, start);
    if (next < 0) break;
    const part = body.subarray(start + 2, next - 2); // skip CRLF after boundary and before the next
    const split = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, split).toString('utf8');
    const name = /name="([^"]*)"/i.exec(head);
    if (name) {
      const filename = /filename="([^"]*)"/i.exec(head);
      const type = /content-type:\s*([^\r\n]+)/i.exec(head);
      parts[name[1]] = { data: part.subarray(split + 4), filename: filename && filename[1], type: type && type[1].trim() };
    }
    at = next;
  }
  return parts;
}

function upload(req, res, body) {
  if (req.method !== 'POST') return qiniuJson(res, 405, { error: 'only POST is allowed' });
  const parts = multipart(req, body);
  if (!parts) return qiniuJson(res, 400, { error: 'multipart/form-data required' });
  const text = n => parts[n] && parts[n].data.toString('utf8');
  if (!parts.token) return qiniuJson(res, 401, { error: 'token not specified' });
  const tok = common.checkUploadToken(text('token'));
  if (tok.error) return qiniuJson(res, tok.status, { error: tok.error });
  const file = parts.file;
  if (!file) return qiniuJson(res, 400, { error: 'file not specified' });
  const data = file.data;
  const hash = common.qetag(data);
  let key = parts.key ? text('key') : tok.key;
  if (key == null) key = hash;
  if (tok.key != null && key !== tok.key) return qiniuJson(res, 403, { error: 'key doesn\'t match with scope' });
  if (tok.policy.fsizeLimit && data.length > tok.policy.fsizeLimit) return qiniuJson(res, 413, { error: 'file too large' });
  if (parts.crc32 && Number(text('crc32')) !== zlib.crc32(data) >>> 0) return qiniuJson(res, 406, { error: 'crc32 not match' });
  const old = common.statFile(key);
  if (old && old.hash !== hash && tok.key == null) return qiniuJson(res, 614, { error: 'file exists' });
  common.putFile(key, data, file.type);
  qiniuJson(res, 200, { hash, key });
}

function serveFile(req, res, pathname) {
  if (req.method !== 'GET' && req.method !== 'HEAD') return send(res, 405, 'method not allowed\n');
  const ref = req.headers.referer;
  if (ref) {
    let host = '';
    try { host = new URL(ref).hostname; } catch (e) { /* bad referer: refused below */ }
    if (!Q.allowedReferers.includes(host)) return send(res, 403, { error: 'referer not allowed' }, { 'Content-Type': 'application/json' });
  }
  let key;
  try { key = decodeURIComponent(pathname.slice(1)); } catch (e) { key = ''; }
  const st = key && common.statFile(key);
  if (!st) return send(res, 404, { error: 'Document not found' }, { 'Content-Type': 'application/json' });
  const size = st.fsize;
  const headers = { 'Content-Type': st.mime, 'Accept-Ranges': 'bytes', ETag: `"${st.hash}"`,
    'Last-Modified': new Date(st.putTime || Date.now()).toUTCString(), 'Cache-Control': 'public, max-age=31536000' };
  let start = 0, end = size - 1, status = 200;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (range && (range[1] || range[2])) {
    if (range[1]) { start = +range[1]; if (range[2]) end = Math.min(+range[2], size - 1); }
    else start = Math.max(0, size - +range[2]);
    if (start >= size || start > end) return send(res, 416, '', { 'Content-Range': `bytes */${size}` });
    status = 206;
    headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
  }
  headers['Content-Length'] = end - start + 1;
  res.writeHead(status, headers);
  if (req.method === 'HEAD' || size === 0) return res.end();
  fs.createReadStream(st.file, { start, end }).pipe(res);
}

// ---- WeChat sns
const WXERR = {
  appid: { errcode: 40013, errmsg: 'invalid appid' }, secret: { errcode: 40125, errmsg: 'invalid appsecret' },
  grant: { errcode: 40002, errmsg: 'invalid grant_type' }, code: { errcode: 40029, errmsg: 'invalid code' },
  refresh: { errcode: 40030, errmsg: 'invalid refresh_token' }, openid: { errcode: 40003, errmsg: 'invalid openid' },
  token: { errcode: 40001, errmsg: 'invalid credential, access_token is invalid or not latest' },
};
function weixin(res, pathname, q) {
  const acc = common.accounts();
  const list = acc.wechat || [];
  const tokenOf = a => ({ access_token: a.access_token, expires_in: 7200, refresh_token: a.refresh_token,
    openid: a.openid, scope: a.scope, unionid: a.unionid });
  const byToken = () => {
    const a = list.find(x => x.openid === q.get('openid'));
    if (!a) return WXERR.openid;
    return a.access_token === q.get('access_token') ? a : WXERR.token;
  };
  switch (pathname) {
    case '/sns/oauth2/access_token': {
      if (q.get('appid') !== acc.wechatApp.appId) return wxJson(res, WXERR.appid);
      if (q.get('secret') !== acc.wechatApp.secret) return wxJson(res, WXERR.secret);
      if (q.get('grant_type') !== 'authorization_code') return wxJson(res, WXERR.grant);
      const a = list.find(x => x.code === q.get('code'));
      return wxJson(res, a ? tokenOf(a) : WXERR.code);
    }
    case '/sns/oauth2/refresh_token': {
      if (q.get('appid') !== acc.wechatApp.appId) return wxJson(res, WXERR.appid);
      if (q.get('grant_type') !== 'refresh_token') return wxJson(res, WXERR.grant);
      const a = list.find(x => x.refresh_token === q.get('refresh_token'));
      if (!a) return wxJson(res, WXERR.refresh);
      const t = tokenOf(a);
      delete t.unionid;
      return wxJson(res, t);
    }
    case '/sns/auth': {
      const a = byToken();
      return wxJson(res, a.errcode ? a : { errcode: 0, errmsg: 'ok' });
    }
    case '/sns/userinfo': {
      const a = byToken();
      if (a.errcode) return wxJson(res, a);
      const { openid, nickname, sex, province, city, country, headimgurl, unionid } = a;
      return wxJson(res, { openid, nickname, sex, province, city, country, headimgurl, privilege: [], unionid });
    }
  }
  wxJson(res, { errcode: 40066, errmsg: 'invalid url' });
}

// ---- QQ graph
function qqGraph(res, pathname, q) {
  const json = obj => send(res, 200, obj, { 'Content-Type': 'application/json; charset=utf-8' });
  if (pathname !== '/user/get_simple_userinfo' && pathname !== '/user/get_user_info') return json({ ret: -1, msg: 'api not found' });
  const acc = common.accounts();
  if (!q.get('access_token') || !q.get('openid')) return json({ ret: 100001, msg: 'param access_token or openid is wrong or lost' });
  if (q.get('oauth_consumer_key') !== acc.qqApp.appId) return json({ ret: 100008, msg: 'client id is not exist' });
  const a = (acc.qq || []).find(x => x.openid === q.get('openid') && x.access_token === q.get('access_token'));
  if (!a) return json({ ret: 100016, msg: 'access token check failed' });
  json({ ret: 0, msg: a.msg || '', is_lost: 0, nickname: a.nickname, gender: a.gender, gender_type: a.gender === '男' ? 1 : 2,
    figureurl_qq_1: a.figureurl_qq_2, figureurl_qq_2: a.figureurl_qq_2 });
}

// ---- routing
const UPLOAD = new Set(Object.values(Q.upHosts).flat());
const MEDIA = new Set(Q.mediaHosts);
function handle(req, res, body) {
  const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
  const url = new URL(req.url, 'http://x');
  const q = url.searchParams;
  if (UPLOAD.has(host)) return upload(req, res, body);
  if (MEDIA.has(host)) return serveFile(req, res, url.pathname);
  switch (host) {
    case 'uc.qbox.me': case 'api.qiniu.com':
      if (url.pathname === '/v2/query') return zone(res, q);
      return qiniuJson(res, 404, { error: 'not found' });
    case 'uplog.qbox.me': return qiniuJson(res, 200, {});
    case 'api.weixin.qq.com': return weixin(res, url.pathname, q);
    case 'graph.qq.com': return qqGraph(res, url.pathname, q);
    case 'icanhazip.com': case 'checkip.amazonaws.com':
      return send(res, 200, String(req.socket.remoteAddress).replace(/^::ffff:/, '') + '\n', { 'Content-Type': 'text/plain' });
    case '127.0.0.1': case 'localhost':
      if (url.pathname === '/health') return send(res, 200, { status: 'ok' }, { 'Content-Type': 'application/json' });
  }
  send(res, 404, { error: `no stand-in for host ${host}` }, { 'Content-Type': 'application/json' });
}

function onRequest(req, res) {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    try { handle(req, res, Buffer.concat(chunks)); } catch (e) { console.error(e); send(res, 500, { error: String(e) }); }
  });
}

http.createServer(onRequest).listen(80, '127.0.0.1', () => console.log('stub server http on 127.0.0.1:80'));
const tls = path.join(common.RUN, 'tls');
https.createServer({ key: fs.readFileSync(path.join(tls, 'server.key')), cert: fs.readFileSync(path.join(tls, 'server.pem')) }, onRequest)
  .listen(443, '127.0.0.1', () => console.log('stub server https on 127.0.0.1:443'));

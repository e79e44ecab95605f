// Stand-in for the app's server-side Cloud Code (loaded by parse.js into parse-server): every
// function the app calls with ParseCloud.callFunctionInBackground, doing the work on the data.
//   qnupToken            {}                                  -> Qiniu upload token (String)
//   preLoginWithWeixin   {authdata:{weixin:{openid, unionid, access_token, expires_at}}} -> Boolean
//   followUnFollow       {opuid, uid, action:"follow"|other} -> true (Followee/Follower rows, counters)
//   getUserInfoById      {uid}                               -> the user's VM_UserInfo object
//   likePost             {pid, like:Boolean, share:Boolean}  -> true (relateLikers, likeCount, userworkLiked)
// Counters in VM_UserInfo are always the true counts: the functions recompute them, and a beforeSave
// resets them when a client (the app increments them locally after followUnFollow) writes them.
'use strict';
const common = require('../common');
const M = { useMasterKey: true };
const fail = (code, msg) => { throw new Parse.Error(code, msg); };

function needUser(req) {
  if (!req.user) fail(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  return req.user;
}
async function getUser(id) {
  if (!id || typeof id !== 'string') fail(Parse.Error.INVALID_QUERY, 'uid required');
  return new Parse.Query(Parse.User).get(id, M); // OBJECT_NOT_FOUND (101) when absent
}

// ---- counters
const countRows = (cls, key, user) => new Parse.Query(cls).equalTo(key, user).count(M);
async function likedSum(user) {
  const posts = await new Parse.Query('VM_MusicClipPost').equalTo('author', user).notEqualTo('del', true)
    .select('likeCount').limit(10000).find(M);
  return posts.reduce((n, p) => n + (p.get('likeCount') || 0), 0);
}
const COUNTERS = {
  followerCount: u => countRows('Follower', 'user', u),
  followeeCount: u => countRows('Followee', 'user', u),
  userworkLiked: likedSum,
};
async function fillCounters(info, user, keys) {
  for (const k of keys) info.set(k, await COUNTERS[k](user));
}

// The user's VM_UserInfo, made (with true counters) and linked when the user has none yet.
async function userInfoOf(user) {
  const ptr = user.get('userInfo');
  if (ptr) {
    try {
      const info = await ptr.fetch(M);
      const missing = Object.keys(COUNTERS).filter(k => info.get(k) === undefined);
      if (missing.length) { await fillCounters(info, user, missing); await info.save(null, M); }
      return info;
    } catch (e) { if (e.code !== Parse.Error.OBJECT_NOT_FOUND) throw e; }
  }
  const info = new Parse.Object('VM_UserInfo');
  info.set('user', user);
  await fillCounters(info, user, Object.keys(COUNTERS));
  await info.save(null, M);
  user.set('userInfo', info);
  await user.save(null, M);
  return info;
}
async function refresh(user, keys) {
  const info = await userInfoOf(user);
  await fillCounters(info, user, keys);
  return info.save(null, M);
}

Parse.Cloud.beforeSave('VM_UserInfo', async req => {
  if (req.master) return;
  const info = req.object;
  const keys = Object.keys(COUNTERS).filter(k => info.dirty(k));
  if (!keys.length) return;
  const owner = info.id && await new Parse.Query(Parse.User).equalTo('userInfo', info).first(M);
  if (owner) await fillCounters(info, owner, keys);
  else for (const k of keys) info.set(k, 0);
});

// ---- Qiniu upload token (checked by the upload host in stubserver.js)
Parse.Cloud.define('qnupToken', () => common.makeUploadToken());

// ---- WeChat: true when the token belongs to that openid (and unionid) in accounts.json
Parse.Cloud.define('preLoginWithWeixin', req => {
  const wx = ((req.params.authdata || {}).weixin) || {};
  const acc = (common.accounts().wechat || []).find(a => a.openid === wx.openid);
  return !!(acc && wx.access_token && acc.access_token === wx.access_token && (!wx.unionid || wx.unionid === acc.unionid));
});

// ---- follow / unfollow
Parse.Cloud.define('followUnFollow', async req => {
  const me = needUser(req);
  const { opuid, uid, action } = req.params;
  if (opuid && opuid !== me.id) fail(Parse.Error.OPERATION_FORBIDDEN, 'opuid is not the current user');
  const target = await getUser(uid);
  if (target.id === me.id) fail(Parse.Error.VALIDATION_ERROR, 'cannot follow yourself');
  const rows = [['Followee', { user: me, followee: target }], ['Follower', { user: target, follower: me }]];
  for (const [cls, fields] of rows) {
    const q = new Parse.Query(cls);
    for (const k in fields) q.equalTo(k, fields[k]);
    const found = await q.find(M);
    if (action === 'follow' && !found.length) {
      const row = new Parse.Object(cls, fields);
      const acl = new Parse.ACL();
      acl.setPublicReadAccess(true);
      row.setACL(acl);
      await row.save(null, M);
    } else if (action !== 'follow' && found.length) {
      await Parse.Object.destroyAll(found, M);
    }
  }
  await refresh(target, ['followerCount']);
  await refresh(me, ['followeeCount']);
  return true;
});

Parse.Cloud.define('getUserInfoById', async req => userInfoOf(await getUser(req.params.uid)));

// ---- like / unlike a post. share: also tell the author (a LikePost notification).
Parse.Cloud.define('likePost', async req => {
  const me = needUser(req);
  const { pid, like, share } = req.params;
  if (!pid) fail(Parse.Error.INVALID_QUERY, 'pid required');
  const post = await new Parse.Query('VM_MusicClipPost').include('author').get(pid, M);
  if (post.get('del') === true) fail(Parse.Error.OBJECT_NOT_FOUND, 'post deleted');
  const rel = post.relation('relateLikers');
  const liked = !!(await rel.query().equalTo('objectId', me.id).first(M));
  const want = like === true || like === 'true';
  if (want !== liked) {
    if (want) rel.add(me); else rel.remove(me);
    await post.save(null, M);
  }
  post.set('likeCount', await rel.query().count(M));
  await post.save(null, M);
  const author = post.get('author');
  if (author) await refresh(author, ['userworkLiked']);
  if (author && author.id !== me.id && want !== liked) {
    const q = new Parse.Query('VM_Notification').equalTo('notiType', 'LikePost')
      .equalTo('fromUser', me).equalTo('onPost', post);
    if (want && share !== false) {
      if (!(await q.first(M))) {
        const acl = new Parse.ACL();
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(author, true);
        acl.setWriteAccess(me, true);
        await new Parse.Object('VM_Notification', { notiType: 'LikePost', fromUser: me, toUser: author, onPost: post, read: false })
          .setACL(acl).save(null, M);
      }
    } else if (!want) {
      await Parse.Object.destroyAll(await q.notEqualTo('read', true).find(M), M);
    }
  }
  return true;
});

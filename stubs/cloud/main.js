// Stand-in for the app's server-side Cloud Code (loaded by parse.js into parse-server): every
// function the app calls with ParseCloud.callFunctionInBackground, doing the work on the data.
//   qnupToken            {}                                  -> Qiniu upload token (String)
//   preLoginWithWeixin   {authdata:{weixin:{openid, unionid, access_token, expires_at}}} -> Boolean
//   followUnFollow       {opuid, uid, action:"follow"|other} -> true (Followee/Follower rows)
//   getUserInfoById      {uid}                               -> the user's VM_UserInfo object
//   likePost             {pid, like:Boolean, share:Boolean}  -> true (relateLikers, likeCount, userworkLiked)
// The app itself moves followerCount/followeeCount by one after followUnFollow and saves them; the
// server keeps likeCount and userworkLiked.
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

// ---- the liked counter, which the server keeps
async function likedSum(user) {
  const posts = await new Parse.Query('VM_MusicClipPost').equalTo('author', user).notEqualTo('del', true)
    .select('likeCount').limit(10000).find(M);
  return posts.reduce((n, p) => n + (p.get('likeCount') || 0), 0);
}

// The user's VM_UserInfo, made and linked when the user has none yet.
async function userInfoOf(user) {
  const ptr = user.get('userInfo');
  if (ptr) {
    try {
      return await ptr.fetch(M);
    } catch (e) { if (e.code !== Parse.Error.OBJECT_NOT_FOUND) throw e; }
  }
  const info = new Parse.Object('VM_UserInfo');
  info.set('user', user);
  await info.save(null, M);
  user.set('userInfo', info);
  await user.save(null, M);
  return info;
}
async function refreshLiked(user) {
  const info = await userInfoOf(user);
  info.set('userworkLiked', await likedSum(user));
  return info.save(null, M);
}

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
  if (author) await refreshLiked(author);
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

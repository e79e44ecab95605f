// Stand-in for the app's hosted Parse backend: runs the real parse-server (npm) on the local
// PostgreSQL at http://127.0.0.1:1337/parse/ with the app's keys, the cloud code in cloud/main.js,
// a files adapter and the `qq` / `wechat` auth adapters below. Started by start.sh.
//  - Files adapter: replaces Parse's hosted file storage (the default adapter needs MongoDB). Files go
//    to the same disk store the Qiniu upload stand-in uses (common.js), and their URLs point at the
//    media host the stub server serves (settings.qiniu.parseFileBaseURL + name).
//  - Auth adapters: replace the checks against QQ's and WeChat's servers; authData {id, access_token,
//    expires_at} is valid when id and access_token belong to one account in accounts.json.
'use strict';
const path = require('path');
const common = require('./common');
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(common.RUN, 'parse-logs'); // read when parse-server loads
const { ParseServer } = require('parse-server');
const P = common.settings.parse;

const filesAdapter = {
  async createFile(filename, data, contentType) { common.putFile(filename, Buffer.from(data), contentType); },
  async deleteFile(filename) { common.deleteFile(filename); },
  async getFileData(filename) {
    const buf = common.readFile(filename);
    if (!buf) throw new Error('File not found.');
    return buf;
  },
  getFileLocation(config, filename) { return common.settings.qiniu.parseFileBaseURL + encodeURIComponent(filename); },
  validateFilename() { return null; },
};

function accountAuth(kind) {
  const check = async authData => {
    const acc = (common.accounts()[kind] || []).find(a => a.openid === (authData && authData.id));
    if (!acc || !authData.access_token || acc.access_token !== authData.access_token) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `${kind} auth is invalid for this user.`);
    }
  };
  return { validateOptions() {}, validateAppId() {}, validateAuthData: check, beforeFind: check };
}
const auth = {};
for (const kind of ['qq', 'wechat']) {
  auth[kind] = accountAuth(kind);
  // parse-server's own qq/wechat adapters swap a `code` for a token in beforeFind, a hook the auth
  // options cannot replace; their shared instance gets ours.
  require(`parse-server/lib/Adapters/Auth/${kind}`).default.beforeFind = auth[kind].beforeFind;
}

ParseServer.startApp({
  appId: P.appId,
  clientKey: P.clientKey,
  masterKey: P.masterKey,
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  databaseURI: `postgres://postgres@127.0.0.1:${P.pgPort}/${P.database}`,
  serverURL: P.serverURL,
  publicServerURL: P.serverURL,
  port: P.port,
  host: '127.0.0.1',
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter,
  fileUpload: { enableForPublic: false, enableForAnonymousUser: false, enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
  enforcePrivateUsers: false, // profiles, authors and nicknames of other users are read by the app
  allowCustomObjectId: true,
  enableInsecureAuthAdapters: true, // qq/wechat adapters below check id + access_token
  encodeParseObjectInCloudFunction: true,
  auth,
  verbose: false,
}).then(() => console.log(`parse-server listening on ${P.serverURL}`), err => { console.error(err); process.exit(1); });

// Cloud functions of the app's backend for accounts, achievements and the trial:
// bind_uuid, request_achievement_progress, leaderboard_request, check_trial.
const LEADERS_COUNT = 10;
const master = { useMasterKey: true };

// One request at a time per key, so parallel calls for one uuid never create two rows.
const queues = new Map();
function serial(key, job) {
  const run = (queues.get(key) || Promise.resolve()).then(job, job);
  const tail = run.catch(() => {});
  queues.set(key, tail);
  tail.then(() => { if (queues.get(key) === tail) queues.delete(key); });
  return run;
}

function requireUuid(params) {
  if (typeof params.uuid !== 'string' || params.uuid.length === 0) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'uuid required');
  }
  return params.uuid;
}

function publicReadACL(writer) {
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  if (writer) acl.setWriteAccess(writer, true);
  return acl;
}

// The UserInfo row of a uuid (a user's objectId or an anonymous device id), made when missing.
function userInfoFor(uuid, user) {
  return serial(`UserInfo:${uuid}`, async () => {
    let info = await new Parse.Query('UserInfo').equalTo('uuid', uuid).first(master);
    if (!info) {
      info = new Parse.Object('UserInfo');
      info.set({ uuid, dangersCount: 0, trusted: false, moderator: false });
      info.setACL(publicReadACL());
    }
    if (user && !info.get('user')) info.set('user', user);
    if (info.dirty()) await info.save(null, master);
    return info;
  });
}

// The device id given is linked to the signed-in user's UserInfo.
Parse.Cloud.define('bind_uuid', async (req) => {
  const deviceId = requireUuid(req.params);
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'no user to bind to');
  const info = await userInfoFor(req.user.id, req.user);
  return serial(`UserInfo:${req.user.id}`, async () => {
    info.addUnique('devices', deviceId);
    await info.save(null, master);
    return { uuid: req.user.id, devices: info.get('devices').length };
  });
});

const PROGRESS_KEYS = ['uuid', 'region', 'foregroundDistance', 'backgroundDistance', 'transferredDistance',
  'voteCount', 'mobileDangerConfirmationCount', 'isUpgraded'];

function progressQuery() {
  return new Parse.Query('AchievementProgress');
}

// The progress row of a uuid, made when missing; the caller adds to it and saves it itself,
// so a signed-in owner (or anyone, for an anonymous device) may write it.
Parse.Cloud.define('request_achievement_progress', async (req) => {
  const uuid = requireUuid(req.params);
  const owner = req.user && req.user.id === uuid ? req.user : null;
  const info = await userInfoFor(uuid, owner);
  return serial(`AchievementProgress:${uuid}`, async () => {
    let progress = await progressQuery().equalTo('uuid', uuid).first(master);
    if (!progress) {
      progress = new Parse.Object('AchievementProgress');
      progress.set({
        uuid, userInfo: info, foregroundDistance: 0, backgroundDistance: 0, transferredDistance: 0,
        voteCount: 0, mobileDangerConfirmationCount: 0, isUpgraded: false,
      });
      const acl = publicReadACL(owner);
      if (!owner) acl.setPublicWriteAccess(true);
      progress.setACL(acl);
    }
    // the region the user chose counts for the region leaderboard
    const regionCode = owner ? owner.get('regionCode') : undefined;
    if (typeof regionCode === 'number' && progress.get('region') !== regionCode) {
      progress.set('region', regionCode);
    }
    if (progress.dirty()) await progress.save(null, master);
    return progress;
  });
});

async function scoreScheme() {
  const scheme = await new Parse.Query('AchievementScoreScheme').first(master);
  if (!scheme) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no AchievementScoreScheme');
  return scheme;
}

// Same rule as the app: each distance in whole kilometres times its weight, plus counts times weights.
function score(scheme, progress) {
  if (!progress) return 0;
  const km = (key) => Math.trunc((progress.get(key) || 0) / 1000);
  const w = (key) => scheme.get(key) || 0;
  return km('foregroundDistance') * w('foregroundKilometerWeight')
    + km('backgroundDistance') * w('backgroundKilometerWeight')
    + km('transferredDistance') * w('transferredKilometerWeight')
    + (progress.get('voteCount') || 0) * w('voteWeight')
    + (progress.get('mobileDangerConfirmationCount') || 0) * w('mobileDangerConfirmationWeight')
    + (progress.get('isUpgraded') ? w('upgradePointCount') : 0);
}

// World (no region) or region leaderboard of signed-in users: the top rows with their UserInfo and
// user included, and the caller's 1-based place among them.
Parse.Cloud.define('leaderboard_request', async (req) => {
  const uuid = requireUuid(req.params);
  const scheme = await scoreScheme();

  // users' rows are private to them, so the names shown are selected by the server alone
  const query = progressQuery().exists('userInfo').limit(10000).select(...PROGRESS_KEYS, 'userInfo.uuid',
    ...['displayName', 'facebookName', 'vkUserName', 'username'].map((key) => `userInfo.user.${key}`));
  if (req.params.region !== undefined && req.params.region !== null) {
    query.equalTo('region', Number(req.params.region));
  }
  const rows = (await query.find(master))
    .filter((row) => row.get('userInfo') && row.get('userInfo').get('user'))
    .map((row) => ({ row, score: score(scheme, row) }))
    // among equal scores the caller first, so that a place within the list is the caller's row in it
    .sort((a, b) => b.score - a.score || (b.row.get('uuid') === uuid) - (a.row.get('uuid') === uuid));

  // the caller's own row with its user whole, as the caller reads it: the app's local datastore
  // takes the listed user as its signed-in user, which a user of name keys alone would wipe
  const own = await progressQuery().equalTo('uuid', uuid).include('userInfo.user')
    .first({ sessionToken: req.user && req.user.getSessionToken() });
  const ownScore = score(scheme, own);
  const userPosition = 1 + rows.filter((entry) => entry.score > ownScore).length;

  const leaders = rows.slice(0, LEADERS_COUNT).map((entry) => (own && entry.row.id === own.id ? own : entry.row));
  return { leaders, userPosition };
});

// The trial server's stand-in always refuses: no device has a trial, whatever its uuid.
Parse.Cloud.define('check_trial', async (req) => {
  requireUuid(req.params);
  return { active: false, daysLeft: 0, startDate: null, endDate: null };
});

// User infos are the server's own: no client writes them.
Parse.Cloud.beforeSave('UserInfo', (req) => {
  if (!req.master) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'UserInfo is written by the server only');
});

module.exports = { userInfoFor, serial };

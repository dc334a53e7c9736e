// Cloud functions of the app's backend for dangers and users' talk: dangers_request, vote, update_like,
// remove_like, save_user_danger_speed_limit, edit_speed_limit, chat_status, retrieve_messages, send_user_answer.
const master = { useMasterKey: true };
const SPEED_CAMERA_TYPES = [4, 259]; // their instant limit is kept in instantSpeedLimit

function required(params, ...keys) {
  for (const key of keys) {
    if (params[key] === undefined || params[key] === null || params[key] === '') {
      throw new Parse.Error(Parse.Error.INVALID_VALUE, `${key} required`);
    }
  }
}

function publicReadACL() {
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  return acl;
}

async function dangerById(id) {
  const danger = await new Parse.Query('Danger').get(id, master).catch(() => null);
  if (!danger) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `no danger ${id}`);
  return danger;
}

// Dangers within radius km of lat/lon, nearest first, a page of count after skip. (On PostgreSQL a
// "not equal" constraint drops rows where the field is unset, so deleted and uuid are filtered here.)
Parse.Cloud.define('dangers_request', async (req) => {
  const p = req.params;
  required(p, 'lat', 'lon', 'radius');
  const found = await new Parse.Query('Danger')
    .withinKilometers('location', new Parse.GeoPoint(p.lat, p.lon), p.radius, true)
    .limit(100000)
    .find(master);
  const skip = p.skip || 0;
  return found.filter((d) => d.get('deleted') !== true && (!p.exceptUUID || d.get('uuid') !== p.exceptUUID))
    .slice(skip, skip + (p.count || 1000));
});

// A vote is kept; unless recordOnly, it also confirms (1) or denies (0) the danger. A vote on a danger
// removed since is kept too, so the app's queue of votes does not stall on it.
Parse.Cloud.define('vote', async (req) => {
  const p = req.params;
  required(p, 'dangerid', 'uuid', 'vote_date');
  const danger = await new Parse.Query('Danger').get(p.dangerid, master).catch(() => null);
  const up = p.vote === 1;
  const vote = new Parse.Object('DangerVote');
  vote.set({ dangerId: p.dangerid, uuid: p.uuid, vote: up ? 1 : 0, voteDate: new Date(p.vote_date), recordOnly: !!p.recordOnly });
  vote.setACL(new Parse.ACL());
  await vote.save(null, master);
  if (!danger) return { voteUpCount: 0, voteDownCount: 0 };
  if (!p.recordOnly) {
    danger.increment(up ? 'voteUpCount' : 'voteDownCount');
    danger.increment('rating', up ? 1 : -1);
    danger.set(up ? 'lastConfirmationDate' : 'lastDenialDate', p.vote_date);
    await danger.save(null, master);
  }
  return { voteUpCount: danger.get('voteUpCount') || 0, voteDownCount: danger.get('voteDownCount') || 0 };
});

function likeQuery(p) {
  return new Parse.Query('LikeRecord').equalTo('uuid', p.uuid).equalTo('dangerId', p.dangerId);
}

Parse.Cloud.define('update_like', async (req) => {
  const p = req.params;
  required(p, 'uuid', 'dangerId', 'value');
  let like = await likeQuery(p).first(master);
  if (!like) {
    like = new Parse.Object('LikeRecord');
    like.set({ uuid: p.uuid, dangerId: p.dangerId });
    like.setACL(publicReadACL());
  }
  like.set('value', !!p.value);
  await like.save(null, master);
  return true;
});

Parse.Cloud.define('remove_like', async (req) => {
  const p = req.params;
  required(p, 'uuid', 'dangerId');
  const like = await likeQuery(p).first(master);
  if (like) await like.destroy(master);
  return true;
});

// A user's own limit for a danger; an older correction never replaces a newer one. Answers the stored value.
Parse.Cloud.define('save_user_danger_speed_limit', async (req) => {
  const p = req.params;
  required(p, 'uuid', 'dangerId', 'actualDate', 'value');
  const actualDate = p.actualDate instanceof Date ? p.actualDate : new Date(p.actualDate);
  let row = await new Parse.Query('UserDangerSpeedLimitCorrection')
    .equalTo('uuid', p.uuid).equalTo('dangerId', p.dangerId).first(master);
  if (!row) {
    row = new Parse.Object('UserDangerSpeedLimitCorrection');
    row.set({ uuid: p.uuid, dangerId: p.dangerId });
    row.setACL(publicReadACL());
  }
  if (!row.get('actualDate') || row.get('actualDate') <= actualDate) {
    row.set({ value: Math.round(p.value), actualDate });
    await row.save(null, master);
  }
  return row.get('value');
});

// A trusted user's edit of a danger's limit and periods.
Parse.Cloud.define('edit_speed_limit', async (req) => {
  const p = req.params;
  required(p, 'uuid', 'dangerId', 'speedLimit');
  const info = await new Parse.Query('UserInfo').equalTo('uuid', p.uuid).first(master);
  if (!info || info.get('trusted') !== true) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'only trusted users edit dangers');
  }
  const danger = await dangerById(p.dangerId);
  danger.set(SPEED_CAMERA_TYPES.includes(danger.get('type')) ? 'instantSpeedLimit' : 'speed_limit', p.speedLimit);
  if (Array.isArray(p.periods)) danger.set('periods', p.periods);
  danger.set('editedBy', p.uuid);
  await danger.save(null, master);
  return true;
});

// Developers' messages: ChatMessage rows {uuid, text, isSupportMessage, read}. A chat is open once
// the developers have written to that uuid.
function chatQuery(uuid) {
  return new Parse.Query('ChatMessage').equalTo('uuid', uuid);
}

Parse.Cloud.define('chat_status', async (req) => {
  required(req.params, 'uuid');
  const support = await chatQuery(req.params.uuid).equalTo('isSupportMessage', true).limit(1000).find(master);
  return { count: support.filter((m) => m.get('read') !== true).length, opened: support.length > 0 };
});

Parse.Cloud.define('retrieve_messages', async (req) => {
  required(req.params, 'uuid');
  const messages = await chatQuery(req.params.uuid).ascending('createdAt').limit(1000).find(master);
  const unread = messages.filter((m) => m.get('isSupportMessage') && m.get('read') !== true);
  unread.forEach((m) => m.set('read', true));
  if (unread.length) await Parse.Object.saveAll(unread, master);
  return messages;
});

Parse.Cloud.define('send_user_answer', async (req) => {
  required(req.params, 'uuid', 'text');
  const message = new Parse.Object('ChatMessage');
  message.set({ uuid: req.params.uuid, text: req.params.text, isSupportMessage: false, read: true });
  message.setACL(new Parse.ACL());
  await message.save(null, master);
  return true;
});

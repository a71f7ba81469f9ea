// Stands in for the cloud code of the app's cloud backend (a Parse Server run locally): the cloud
// functions the app calls, and the owner-only access its synced classes rely on.
const Config = require('parse-server/lib/Config');

// Called by LoginActivity.renewParseSession with {session: <the user's session token>}: pushes that
// session's expiry one session length (the server's sessionLength) from now. The app only logs a
// failure.
Parse.Cloud.define('renewSession', async (request) => {
  const session = await new Parse.Query(Parse.Session)
    .equalTo('sessionToken', request.params.session)
    .first({ useMasterKey: true });
  if (!session) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Invalid session token');
  }
  // Parse.Session keeps expiresAt read-only, so the row is saved as a plain object of its class.
  const renewed = new Parse.Object('_Session');
  renewed.id = session.id;
  renewed.set('expiresAt', Config.get(Parse.applicationId).generateSessionExpiresAt());
  await renewed.save(null, { useMasterKey: true });
  return { expiresAt: renewed.get('expiresAt') };
});

// Called by AuthenticatorActivity.onResendLink with {email}. The app expects code 141 (SCRIPT_ERROR
// there, SCRIPT_FAILED here) and compares the messages exactly.
Parse.Cloud.define('resendVerifyEmail', async (request) => {
  const email = request.params.email;
  const user = await new Parse.Query(Parse.User).equalTo('email', email).first({ useMasterKey: true });
  if (!user) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'INVALID_USER');
  }
  if (user.get('emailVerified')) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'EMAIL_VERIFIED');
  }
  // The server's own verification request: a new token and a new email.
  await Parse.User.requestEmailVerification(email);
});

// The mesh password and key that SyncAdapter stores in a Credential may hold NUL characters, which
// PostgreSQL text cannot keep (the hosted Parse kept them). They are stored escaped ("\" as "\\",
// NUL as "\0") and read back as the app sent them.
const ESCAPED_KEYS = ['access_token', 'refresh_token'];
const escapeNul = (value) => value.replace(/\\/g, '\\\\').replace(/\u0000/g, '\\0');
const unescapeNul = (value) => value.replace(/\\([\\0])/g, (match, c) => (c === '0' ? '\u0000' : '\\'));

// SyncAdapter reads and writes these classes by their "owner" pointer; a new object is readable and
// writable by its owner only.
['Room', 'Device', 'Group', 'LightingFavorite', 'Preferences', 'Credential'].forEach((className) => {
  Parse.Cloud.beforeSave(className, (request) => {
    const owner = request.object.get('owner');
    if (!request.original && owner && !request.object.getACL()) {
      request.object.setACL(new Parse.ACL(owner));
    }
    if (className === 'Credential') {
      ESCAPED_KEYS.filter((key) => request.object.dirty(key) && typeof request.object.get(key) === 'string')
        .forEach((key) => request.object.set(key, escapeNul(request.object.get(key))));
    }
  });
});

Parse.Cloud.afterFind('Credential', (request) => {
  request.objects.forEach((object) => ESCAPED_KEYS.filter((key) => typeof object.get(key) === 'string')
    .forEach((key) => object.set(key, unescapeNul(object.get(key)))));
  return request.objects;
});

// Stands in for the app's cloud backend: a Parse Server run locally (express on port 1337, API at
// /parse, app id "smartcontrol") over PostgreSQL on localhost. It also serves the news feed at /news.
// Mail is not sent: each verification or password-reset email is appended as a JSON line, with its
// link, to mail.log beside this file. The help desk at /help serves its articles (help/articles.json)
// and keeps each request to support as a JSON line in help.log. package.json pins router 2.2.0:
// parse-server 9.10.0 reads the route match state that router 2.3.0 no longer keeps, and its cloud
// code's in-process calls fail.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const PORT = 1337;
const SERVER_URL = `http://localhost:${PORT}/parse`;
const MAIL_LOG = path.join(__dirname, 'mail.log');
const HELP_LOG = path.join(__dirname, 'help.log');

function recordMail(entry) {
  fs.appendFileSync(MAIL_LOG, JSON.stringify({ time: new Date().toISOString(), ...entry }) + '\n');
  return Promise.resolve();
}

const emailAdapter = {
  sendVerificationEmail: ({ link, user }) => recordMail({ type: 'verifyEmail', to: user.get('email'), link }),
  sendPasswordResetEmail: ({ link, user }) =>
    recordMail({ type: 'passwordReset', to: user.get('email') || user.get('username'), link }),
  sendMail: ({ to, subject, text }) => recordMail({ type: 'mail', to, subject, text }),
};

async function main() {
  const server = new ParseServer({
    appId: 'smartcontrol',
    appName: 'smartcontrol',
    // The app sends no client key; the master key only serves the server's own cloud code.
    masterKey: process.env.PARSE_MASTER_KEY || crypto.randomBytes(24).toString('hex'),
    databaseURI: process.env.DATABASE_URI || 'postgres://smartcontrol:smartcontrol@localhost:5432/smartcontrol',
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    // Room, Device, Group... are created by the app's first save of each, as on the hosted Parse.
    allowClientClassCreation: true,
    // Images of rooms, devices and groups (ParseFile) are kept under files/ in the working folder.
    filesAdapter: new FileSystemAdapter(),
    verifyUserEmails: true,
    // The app reads emailVerified after login and decides itself.
    preventLoginWithUnverifiedEmail: false,
    emailAdapter,
  });
  await server.start();

  const app = express();
  app.use('/parse', server.app);
  app.use('/news', express.static(path.join(__dirname, 'news')));
  app.use('/help', express.static(path.join(__dirname, 'help')));
  app.post('/help/requests', express.json(), (req, res) => {
    const { userId, email, firstName, lastName, subject, message } = req.body;
    fs.appendFileSync(HELP_LOG, JSON.stringify({ time: new Date().toISOString(), userId, email, firstName, lastName, subject, message }) + '\n');
    res.status(201).end();
  });
  app.listen(PORT, '127.0.0.1', () => console.log(`Parse Server on ${SERVER_URL}, news on http://localhost:${PORT}/news`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});

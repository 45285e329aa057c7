// Stand-in for the app's hosted Parse backend: the real parse-server (npm) on PostgreSQL, with the
// app's cloud functions (cloud/main.js) and a push adapter that writes to the outbox.
// Started by backend.sh; settings from the environment, defaults as the app's settings expect.
const fs = require('fs');
const path = require('path');

// Work in <repo>/target: uploaded files go to target/files (the files adapter works relative to
// the cwd), and parse-server's default logger, made when it is loaded, to target/logs.
const workDir = path.resolve(__dirname, '../../target');
fs.mkdirSync(workDir, { recursive: true });
process.chdir(workDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const OutboxPushAdapter = require('./push-adapter');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const pgPort = process.env.PG_PORT || '54329';

// parse-server 8 hides _User.email from every client by default; the app reads and queries it.
require('parse-server/lib/defaults').default.protectedFields._User['*'] = [];

const clientKey = process.env.PARSE_CLIENT_KEY || 'sidekick-client';
const server = new ParseServer({
	appId: process.env.PARSE_APP_ID || 'sidekick',
	clientKey: clientKey,
	restAPIKey: clientKey,
	masterKey: process.env.PARSE_MASTER_KEY || 'sidekick-master',
	databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:' + pgPort + '/sidekick',
	serverURL: 'http://127.0.0.1:' + port + '/parse',
	cloud: path.join(__dirname, 'cloud/main.js'),
	filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'sidekick' }),
	push: { adapter: new OutboxPushAdapter() },
	allowClientClassCreation: true,
	enforcePrivateUsers: false,
	logsFolder: null
});

server.start().then(function () {
	const app = express();
	app.use('/parse', server.app);
	app.listen(port, '127.0.0.1', function () {
		console.log('parse-server listening on http://127.0.0.1:' + port + '/parse');
	});
}).catch(function (err) {
	console.error('parse-server failed to start:', err);
	process.exit(1);
});

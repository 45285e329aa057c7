// Outbox shared by the cloud functions and the push adapter: what the hosted services (Mandrill,
// Twilio, Google's push service) would have delivered is appended here as one JSON line each.
const fs = require('fs');
const path = require('path');

const OUTBOX = process.env.OUTBOX || path.resolve(__dirname, '../../target/outbox.jsonl');

function write(kind, fields) {
	fs.mkdirSync(path.dirname(OUTBOX), { recursive: true });
	fs.appendFileSync(OUTBOX, JSON.stringify(Object.assign({ kind: kind, at: new Date().toISOString() }, fields)) + '\n');
}

module.exports = { OUTBOX: OUTBOX, write: write };

// Cloud code of the app's Parse backend (stand-in for the hosted one). Mandrill (mail), Twilio
// (SMS) and Google's push service cannot be had: what they would deliver goes to the outbox
// (env OUTBOX, default <repo>/target/outbox.jsonl), one JSON line each:
//   {"kind":"mail","at":ISO,"to","toName","from","fromName","subject","text"}
//   {"kind":"sms","at":ISO,"to","body"}
//   {"kind":"push","at":ISO,"data":{...the SendPush params},
//    "installations":[{"objectId","installationId","deviceType","deviceToken","owner":user objectId}]}
const outbox = require('../outbox');

// The device's registration with the push service: an installation without a token (no GCM here)
// gets one, as parse-server pushes only to installations that have a deviceToken.
Parse.Cloud.beforeSave(Parse.Installation, function (request) {
	const inst = request.object;
	if (!inst.get('deviceToken') && inst.get('installationId')) {
		inst.set('deviceToken', 'outbox-' + inst.get('installationId'));
	}
});

// params: email (the recipient's username), alert, type, vibrate, notiSound, senderId, badge, sound;
// all of them are the push's data. Goes to the installations whose owner has that username.
Parse.Cloud.define('SendPush', async function (request) {
	const username = request.params.email;
	if (!username) throw 'SendPush: no recipient (email)';
	const userQuery = new Parse.Query(Parse.User);
	userQuery.equalTo('username', username);
	const query = new Parse.Query(Parse.Installation);
	query.matchesQuery('owner', userQuery);
	const count = await query.count({ useMasterKey: true });
	await Parse.Push.send({ where: query, data: request.params }, { useMasterKey: true });
	return 'Push sent to ' + count + ' installation(s) of ' + username;
});

// params: emailSenderName, emailSenderEmail, eamilReciverName (sic), emailReceiverEmail,
// emailTitle, emailMessage.
Parse.Cloud.define('sendEmailViaMandrill', function (request) {
	const p = request.params;
	if (!p.emailReceiverEmail) throw 'sendEmailViaMandrill: no receiver email';
	outbox.write('mail', {
		to: p.emailReceiverEmail,
		toName: p.eamilReciverName,
		from: p.emailSenderEmail,
		fromName: p.emailSenderName,
		subject: p.emailTitle,
		text: p.emailMessage
	});
	return 'Email sent to ' + p.emailReceiverEmail;
});

// params: phone (the number, '+' and digits), smsText.
Parse.Cloud.define('sendSMSViaTwilio', function (request) {
	const p = request.params;
	if (!p.phone) throw 'sendSMSViaTwilio: no phone number';
	outbox.write('sms', { to: p.phone, body: p.smsText });
	return 'SMS sent to ' + p.phone;
});

// Stand-in for Google's push service (GCM) behind parse-server: a push adapter that delivers each
// push to the outbox (see outbox.js) instead of to the devices.
const outbox = require('./outbox');

class OutboxPushAdapter {
	getValidPushTypes() {
		return ['android'];
	}

	// body: the push (body.data is the payload the device would get); installations: the targets.
	send(body, installations) {
		outbox.write('push', {
			data: body.data,
			installations: installations.map(function (inst) {
				return {
					objectId: inst.objectId,
					installationId: inst.installationId,
					deviceType: inst.deviceType,
					deviceToken: inst.deviceToken,
					owner: inst.owner ? inst.owner.objectId : null
				};
			})
		});
		return Promise.resolve(installations.map(function (inst) {
			return { transmitted: true, device: { deviceType: inst.deviceType, deviceToken: inst.deviceToken } };
		}));
	}
}

module.exports = OutboxPushAdapter;

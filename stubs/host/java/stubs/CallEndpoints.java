/*
 * Registers getRs.do, which hands out relay and ICE addresses on this machine when the callee has
 * a session, and newCall.do, which queues the caller's offer to the callee as a type-2 "NCR" push.
 */
package stubs;

import static stubs.ApiServer.json;
import static stubs.ApiServer.ok;

import java.util.UUID;

import stubs.ApiServer.Account;
import stubs.ApiServer.Call;
import stubs.ApiServer.Fail;

/**
 * The stand-in server's call part: the relay (RS) and ICE servers for a call, and the new-call
 * push to the callee. The relay and ICE addresses name this machine; the engine stand-in
 * (ShadowZaldaViaSipJNI) carries the call itself.
 */
class CallEndpoints {
	static final String RELAY_TCP_PORT = "5060";
	static final String ICE_SERVER = ApiServer.HOST + ":3478";

	private final ApiServer server;

	CallEndpoints(ApiServer server) {
		this.server = server;
		server.endpoint("getRs.do", this::getRs);
		server.endpoint("newCall.do", this::newCall);
	}

	/** status "1" with the relay when the destination is logged in, "0" when not. */
	private Object getRs(Call call) throws Exception {
		call.account();
		Account dest = server.account(call.param("dest"));
		if (dest == null || dest.session == null) {
			return ok().put("status", "0");
		}
		return ok().put("status", "1").put("rs", ApiServer.HOST).put("tcp", RELAY_TCP_PORT).put("tls", "5061")
				.put("wss", "5062").put("ice", ICE_SERVER).put("authnm", call.account().uid)
				.put("authpwd", UUID.randomUUID().toString());
	}

	/** Queues the NCR push for the callee: srcname is the caller's account, whatever display name came. */
	private Object newCall(Call call) throws Exception {
		Account from = call.account();
		Account dest = server.account(call.param("dest"));
		if (dest == null) {
			throw new Fail(1006);
		}
		server.queue(dest, 2, json("type", "NCR", "id", call.param("id"), "src", from.uid, "srcname", from.name,
				"time", System.currentTimeMillis() / 1000, "rs", call.param("rs"), "tcp", call.param("tcp"),
				"tls", call.param("tls"), "wss", call.param("wss"), "ice", call.param("ice"),
				"authnm", call.param("authnm"), "authpwd", call.param("authpwd"), "sdp", call.param("sdp"),
				"isvideo", Integer.parseInt(call.param("isvideo"))).toString());
		return ok();
	}
}

package stubs;

import static stubs.ApiServer.json;
import static stubs.ApiServer.ok;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.ApiServer.Account;
import stubs.ApiServer.Call;

/**
 * The stand-in server's meeting part, with the conference server behind it: getRoom.do gives a
 * meeting its room on the relay, getMeetingInfo.do lists the room's members. The engine
 * stand-in (ShadowZaldaViaSipJNI) joins, mutes and leaves the rooms kept here.
 */
public class MeetingEndpoints {
	/** The relay's prefix of conference rooms: a dial to prefix + room enters the room. */
	public static final String CONFERENCE_PREFIX = "cnf";

	/** A room's members by uid: account and state (3 speaking, 4 muted); the first is its creator. */
	static final Map<String, Map<String, String[]>> rooms = new ConcurrentHashMap<>();

	MeetingEndpoints(ApiServer server) {
		server.endpoint("getRoom.do", this::getRoom);
		server.endpoint("getMeetingInfo.do", this::getMeetingInfo);
	}

	private Object getRoom(Call call) throws Exception {
		call.account();
		String room = call.param("room");
		rooms.putIfAbsent(CONFERENCE_PREFIX + room, new ConcurrentHashMap<>());
		return ok().put("rs", ApiServer.HOST).put("prefix", CONFERENCE_PREFIX).put("room", room)
				.put("tls", 5061).put("tcp", Integer.parseInt(CallEndpoints.RELAY_TCP_PORT)).put("wss", 5062)
				.put("ice", CallEndpoints.ICE_SERVER).put("authnm", call.account().uid)
				.put("authpwd", UUID.randomUUID().toString());
	}

	private Object getMeetingInfo(Call call) throws Exception {
		Account account = call.account();
		String roomId = CONFERENCE_PREFIX + call.param("room");
		Map<String, String[]> members = rooms.getOrDefault(roomId, new ConcurrentHashMap<>());
		JSONArray mbs = new JSONArray();
		for (Map.Entry<String, String[]> member : members.entrySet()) {
			mbs.put(json("uid", member.getKey(), "un", member.getValue()[0], "role", mbs.length() == 0 ? 1 : 0,
					"ste", Integer.parseInt(member.getValue()[1])));
		}
		JSONObject info = json("uid", account.uid, "un", account.name, "cnflock", 0, "cnfmute", 0, "cnfstatus", 1,
				"cnfid", roomId, "mbs", mbs);
		return ok().put("result", info.toString());
	}
}

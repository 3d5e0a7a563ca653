/*
 * Keeps groups, stored files and sent-message records in memory, and turns each chat change into a
 * type-1 push queued for the other members. File ids and group ids share one counter that starts
 * at 1000, so a group's gid is "g" followed by such a number. member and owned check, before any
 * change, that the caller belongs to the group or owns it. queueToMembers skips one name, usually
 * the caller's. Member names are lower-cased, so they match the account names.
 */
package stubs;

import static stubs.ApiServer.json;
import static stubs.ApiServer.ok;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.ApiServer.Account;
import stubs.ApiServer.Call;
import stubs.ApiServer.Fail;

/**
 * The stand-in server's chat part: messages and their files, revokes, groups and the
 * new-message remind settings. Every change is queued as the push text ("MMS,{json}", "GMG",
 * "JMG", "LMG", "GUP", "MSR", "CMG") that the members' SDKs parse.
 */
class ChatEndpoints {
	private static final long REVOKE_SECONDS = 120;

	/** A group: its owner and members are account names; the owner is a member. */
	static class Group {
		final String gid;
		final String owner;
		final long created = now();
		volatile String name;
		volatile String description = "";
		volatile int invite = 1;
		final Set<String> members = new LinkedHashSet<>();

		Group(String gid, String owner, String name) {
			this.gid = gid;
			this.owner = owner;
			this.name = name;
		}
	}

	private final ApiServer server;
	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<Long, byte[]> files = new ConcurrentHashMap<>();
	/** message id to its sender and time, for revokes */
	private final Map<String, String[]> sent = new ConcurrentHashMap<>();
	final Map<String, Group> groups = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> reminds = new ConcurrentHashMap<>();

	ChatEndpoints(ApiServer server) {
		this.server = server;
		server.endpoint("sendMms.do", call -> sendMms(call, false));
		server.endpoint("sendMmsGroup.do", call -> sendMms(call, true));
		server.endpoint("getMms.do", this::getMms);
		server.endpoint("revokeMessage.do", this::revokeMessage);
		server.endpoint("createGroup.do", this::createGroup);
		server.endpoint("getAllGroupsInfo.do", this::getAllGroupsInfo);
		server.endpoint("getGroupInfo.do", this::getGroupInfo);
		server.endpoint("getGroupMemberInfo.do", this::getGroupMemberInfo);
		server.endpoint("updateGroupInfo.do", this::updateGroupInfo);
		server.endpoint("operatorGroupAuthority.do", this::operatorGroupAuthority);
		server.endpoint("inviteGroup.do", this::inviteGroup);
		server.endpoint("kickFromGroup.do", this::kickFromGroup);
		server.endpoint("leaveGroup.do", this::leaveGroup);
		server.endpoint("setMsgRemind.do", this::setMsgRemind);
		server.endpoint("getMsgRemind.do", this::getMsgRemind);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Stores the message and its files, and queues it for the destination or the other members. */
	private Object sendMms(Call call, boolean toGroup) throws Exception {
		Account from = call.account();
		List<Account> to = new ArrayList<>();
		JSONObject msg = json("id", call.param("id"), "src", from.uid, "srcname", from.name, "time", now(),
				"ext", call.params.getOrDefault("ext", ""), "mime", call.param("mime"));
		if (toGroup) {
			Group group = member(call, call.param("gid"));
			msg.put("group", group.gid);
			for (String name : group.members) {
				if (!name.equals(from.name)) {
					to.add(server.account(name));
				}
			}
		} else {
			Account dest = server.account(call.param("dest"));
			if (dest == null) {
				throw new Fail(1006);
			}
			to.add(dest);
		}
		JSONObject reply = ok();
		if (call.params.containsKey("text")) {
			msg.put("text", call.param("text"));
		}
		if (call.files.containsKey("file")) {
			long fid = store(call.files.get("file"));
			msg.put("fid", fid).put("size", Long.parseLong(call.param("size"))).put("filename", call.param("filename"));
			reply.put("fileid", fid);
		}
		if (call.files.containsKey("thumbnail")) {
			msg.put("ftid", store(call.files.get("thumbnail")));
		}
		if (call.params.containsKey("duration")) {
			msg.put("duration", Integer.parseInt(call.param("duration")));
		}
		sent.put(call.param("id"), new String[] { from.name, String.valueOf(now()) });
		for (Account account : to) {
			server.queue(account, 1, (toGroup ? "GMG," : "MMS,") + msg);
		}
		return reply;
	}

	private long store(byte[] data) {
		long id = ids.incrementAndGet();
		files.put(id, data);
		return id;
	}

	/** A stored file, or for thumbnail=1 a JPEG of at most 200 pixels a side when it is an image. */
	private Object getMms(Call call) throws Exception {
		call.account();
		byte[] data = files.get(Long.parseLong(call.param("id")));
		if (data == null) {
			throw new Fail(2006);
		}
		BufferedImage image = "1".equals(call.params.get("thumbnail")) ? ImageIO.read(new ByteArrayInputStream(data)) : null;
		if (image == null) {
			return data;
		}
		double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) (image.getWidth() * scale));
		int height = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	/** Only the sender may revoke, within REVOKE_SECONDS. */
	private Object revokeMessage(Call call) throws Exception {
		Account from = call.account();
		String[] original = sent.get(call.param("revokeid"));
		if (original == null || !original[0].equals(from.name)) {
			throw new Fail(1);
		}
		if (now() - Long.parseLong(original[1]) > REVOKE_SECONDS) {
			throw new Fail(2007);
		}
		String push = "MSR," + json("id", call.param("id"), "revokeid", call.param("revokeid"), "src", from.uid,
				"srcname", from.name, "time", now());
		if (call.params.containsKey("gid")) {
			queueToMembers(member(call, call.param("gid")), from.name, push);
		} else {
			Account dest = server.account(call.param("dst"));
			if (dest == null) {
				throw new Fail(1006);
			}
			server.queue(dest, 1, push);
		}
		return ok();
	}

	/** Every account of names must exist; otherwise 3003 with the unknown ones in "fail". */
	private Object createGroup(Call call) throws Exception {
		Account owner = call.account();
		List<String> names = split(call.param("members"));
		List<String> unknown = unknown(names);
		if (!unknown.isEmpty()) {
			return json("errcode", 3003, "fail", String.join(",", unknown));
		}
		Group group = new Group("g" + ids.incrementAndGet(), owner.name, call.param("gname"));
		group.members.add(owner.name);
		group.members.addAll(names);
		groups.put(group.gid, group);
		queueToMembers(group, owner.name, "JMG," + json("group", group.gid, "total", group.members.size(),
				"srcname", owner.name, "join", String.join(",", names), "time", now()));
		return ok().put("gid", group.gid).put("invite", group.invite).put("total", group.members.size());
	}

	private Object getAllGroupsInfo(Call call) throws Exception {
		Account account = call.account();
		JSONArray result = new JSONArray();
		for (Group group : groups.values()) {
			if (group.members.contains(account.name)) {
				JSONArray members = new JSONArray();
				for (String name : group.members) {
					members.put(json("uname", name));
				}
				result.put(info(group, new JSONObject()).put("gid", group.gid).put("members", members));
			}
		}
		return ok().put("result", result);
	}

	private Object getGroupInfo(Call call) throws Exception {
		return info(member(call, call.param("gid")), ok());
	}

	private static JSONObject info(Group group, JSONObject into) throws Exception {
		return into.put("gname", group.name).put("owner", group.owner).put("created", group.created)
				.put("total", group.members.size()).put("invite", group.invite).put("descri", group.description);
	}

	private Object getGroupMemberInfo(Call call) throws Exception {
		return ok().put("result", new JSONArray(member(call, call.param("gid")).members));
	}

	/** The owner renames the group or changes its description; the others get "CMG". */
	private Object updateGroupInfo(Call call) throws Exception {
		Group group = owned(call);
		if (call.params.containsKey("gname")) {
			group.name = call.param("gname");
		}
		if (call.params.containsKey("descri")) {
			group.description = call.param("descri");
		}
		queueToMembers(group, group.owner, "CMG," + json("group", group.gid, "gname", group.name, "descri",
				group.description, "total", group.members.size(), "srcname", group.owner, "time", now()));
		return ok();
	}

	/** The owner lets the others invite (status 1) or not; they get "GUP". */
	private Object operatorGroupAuthority(Call call) throws Exception {
		Group group = owned(call);
		group.invite = Integer.parseInt(call.param("status"));
		queueToMembers(group, group.owner, "GUP," + json("group", group.gid));
		return ok();
	}

	/** Unknown accounts give 3005, members already in 3010, both with "fail"; 3009 without the right to invite. */
	private Object inviteGroup(Call call) throws Exception {
		Group group = member(call, call.param("gid"));
		String inviter = call.account().name;
		if (group.invite != 1 && !group.owner.equals(inviter)) {
			throw new Fail(3009);
		}
		List<String> names = split(call.param("members"));
		List<String> unknown = unknown(names);
		if (!unknown.isEmpty()) {
			return json("errcode", 3005, "fail", String.join(",", unknown));
		}
		List<String> already = new ArrayList<>(names);
		already.retainAll(group.members);
		if (!already.isEmpty()) {
			return json("errcode", 3010, "fail", String.join(",", already));
		}
		group.members.addAll(names);
		queueToMembers(group, inviter, "JMG," + json("group", group.gid, "total", group.members.size(),
				"srcname", inviter, "join", String.join(",", names), "time", now()));
		return ok().put("total", group.members.size());
	}

	/** The owner removes a member (3006 if not one); the member and the rest get "LMG" type 2. */
	private Object kickFromGroup(Call call) throws Exception {
		Group group = member(call, call.param("gid"));
		if (!group.owner.equals(call.account().name)) {
			throw new Fail(3008);
		}
		String member = call.param("member");
		if (!group.members.contains(member) || member.equals(group.owner)) {
			throw new Fail(3006);
		}
		queueToMembers(group, group.owner, leave(group, member, 2, group.members.size() - 1));
		group.members.remove(member);
		return ok().put("total", group.members.size());
	}

	/** A member leaves (the others get "LMG" type 1); when the owner leaves, the group is dissolved (type 3). */
	private Object leaveGroup(Call call) throws Exception {
		Group group = member(call, call.param("gid"));
		String name = call.account().name;
		group.members.remove(name);
		if (name.equals(group.owner)) {
			groups.remove(group.gid);
			queueToMembers(group, name, leave(group, name, 3, 0));
		} else {
			queueToMembers(group, name, leave(group, name, 1, group.members.size()));
		}
		return ok();
	}

	private static String leave(Group group, String leaver, int type, int total) {
		return "LMG," + json("group", group.gid, "total", total, "srcname", group.owner, "leave", leaver,
				"ltype", type, "time", now());
	}

	private Object setMsgRemind(Call call) throws Exception {
		JSONObject settings = new JSONObject();
		for (String key : new String[] { "notifytype", "msgsumtype", "soundtype", "vibra" }) {
			settings.put(key, Integer.parseInt(call.param(key)));
		}
		settings.put("soundname", call.params.getOrDefault("soundname", ""));
		reminds.put(call.account().name, settings);
		return ok();
	}

	private Object getMsgRemind(Call call) throws Exception {
		JSONObject settings = reminds.get(call.account().name);
		return ok().put("result", settings != null ? settings : new JSONObject());
	}

	/** The group, when the caller is one of its members: 3004 when it is gone, 3006 when not a member. */
	private Group member(Call call, String gid) {
		Group group = groups.get(gid);
		if (group == null) {
			throw new Fail(3004);
		}
		if (!group.members.contains(call.account().name)) {
			throw new Fail(3006);
		}
		return group;
	}

	/** The group, when the caller owns it; 3011 otherwise. */
	private Group owned(Call call) {
		Group group = member(call, call.param("gid"));
		if (!group.owner.equals(call.account().name)) {
			throw new Fail(3011);
		}
		return group;
	}

	private void queueToMembers(Group group, String except, String push) {
		for (String name : group.members) {
			if (!name.equals(except)) {
				server.queue(server.account(name), 1, push);
			}
		}
	}

	private List<String> unknown(List<String> names) {
		List<String> unknown = new ArrayList<>();
		for (String name : names) {
			if (server.account(name) == null) {
				unknown.add(name);
			}
		}
		return unknown;
	}

	private static List<String> split(String names) {
		List<String> result = new ArrayList<>();
		for (String name : names.split(",")) {
			if (!name.trim().isEmpty()) {
				result.add(name.trim().toLowerCase());
			}
		}
		return result;
	}
}

/*
 * Robolectric tests of the chat module, built on ChatTest's account me, its chat manager chat, and
 * its helpers send, request, as, awaitReceived, Answer and changed. Outgoing messages are checked
 * by reading the last push the server queued for the recipient. Incoming messages are produced by
 * calling server endpoints in another account's session. Some endpoints are swapped for failing or
 * truncating handlers and then restored, to test resending and partial downloads.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.chat.RKCloudChatBaseMessage.MSG_DIRECTION;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.manager.ChatMessageManagerImpl;
import com.calvodor.sdkbase.RKCloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

import stubs.AndroidHost;
import stubs.ApiServer;

public class ChatMessageTest extends ChatTest {

	/**
	 * Only the newest queued push is read, so callers check it right after their own send.
	 */
	private static String lastPush(String account) {
		List<JSONObject> queued = server.queued(account);
		return queued.get(queued.size() - 1).optString("msg");
	}

	private static String session(String account) {
		// A session is created on demand so that any test account can act on the server.
		String session = server.account(account).session;
		return session != null ? session : server.login(account);
	}

	/** Another account sends "me" a message with a file, as its device would. */
	private void receiveFile(String from, String id, String mime, String fileName, byte[] data, String... ext) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("dest", me);
		// ext is optional, and an absent one is sent as an empty string.
		params.put("ext", ext.length > 0 ? ext[0] : "");
		params.put("mime", mime);
		params.put("id", id);
		params.put("filename", fileName);
		params.put("size", String.valueOf(data.length));
		Map<String, byte[]> files = new HashMap<>();
		files.put("file", data);
		server.call("sendMms.do", session(from), params, files);
	}

	@Test
	public void sendsTextAndFileMessagesToAnotherAccount() throws Exception {
		String bob = newAccount("bob");
		TextMessage text = TextMessage.buildMsg(bob, "hello bob");
		send(text);
		assertEquals(MSG_STATUS.SEND_SENDED, chat.queryChatMsg(text.mMsgSerialNum).mStatus);
		// A sent text reaches the recipient as a push whose msg starts with "MMS," and contains
		// the content.
		assertTrue(lastPush(bob).startsWith("MMS,") && lastPush(bob).contains("hello bob"));

		byte[] data = new byte[64 * 1024];
		new Random(1).nextBytes(data);
		File source = new File(context.getCacheDir(), "report.bin");
		Files.write(source.toPath(), data);
		FileMessage file = FileMessage.buildMsg(bob, source.getPath());
		Answer answer = send(file);
		// Sending the file reports upload progress at least once.
		assertFalse(answer.progress.isEmpty());
		RKCloudChatBaseMessage stored = chat.queryChatMsg(file.mMsgSerialNum);
		assertEquals(MSG_STATUS.SEND_SENDED, stored.mStatus);
		// The text after "MMS," is JSON. Its fid must equal the stored file id, and getMms.do then
		// serves bob exactly the bytes that were sent.
		JSONObject push = new JSONObject(lastPush(bob).substring("MMS,".length()));
		assertEquals(stored.mFileId, push.getLong("fid"));
		assertEquals("report.bin", push.getString("filename"));
		Map<String, String> params = new HashMap<>();
		params.put("id", String.valueOf(stored.mFileId));
		assertArrayEquals(data, server.call("getMms.do", session(bob), params));
	}

	@Test
	public void refusesMessagesItCannotSend() {
		TextMessage toNobody = TextMessage.buildMsg("nobody", "hello?");
		// An unknown recipient fails with 5 and no chat is created. A 1025-character text is
		// refused at build time with null. Resending the refused message fails with 3.
		request(answer -> chat.sendChatMsg(toNobody, answer)).fails(5);
		assertNull(chat.queryChat("nobody"));
		assertNull(TextMessage.buildMsg(newAccount("bob"), new String(new char[1025])));
		request(answer -> chat.reSendChatMsg(toNobody.mMsgSerialNum, answer)).fails(3);
	}

	@Test
	public void receivesAMessageAnotherAccountSends() throws Exception {
		String bob = newAccount("bob");
		// as sends in bob's session, with parameter names and values alternating.
		as(bob, "sendMms.do", "dest", me, "mime", "text", "id", "bob-1", "text", "hi me");
		RKCloudChatBaseMessage msg = awaitReceived("bob-1");
		assertEquals("hi me", msg.mContent);
		assertEquals(bob, msg.mChatId);
		assertEquals(MSG_DIRECTION.RECEIVE, msg.mDirection);
		assertEquals("hi me", chat.queryChatMsg("bob-1").mContent);
		assertTrue(chat.queryChat(bob) instanceof SingleChat);
	}

	@Test
	public void storesWhatWaitedForTheLoginInOneBatch() throws Exception {
		String bob = newAccount("bob");
		String late = newAccount("late");
		server.queue(server.account(late), 1, "MMS"); // no comma: only this one is dropped
		for (String id : new String[] { "w-1", "w-2", "w-1" }) { // the repeat cannot be stored
			// Each body names bob as the source and uses its own id as the text.
			server.queue(server.account(late), 1, "MMS," + ApiServer.json("id", id, "src", server.account(bob).uid,
					"srcname", bob, "time", 1, "ext", "", "mime", "text", "text", id));
		}
		// Releasing the chat manager and logging out makes the queued items wait for a fresh login
		// instead of arriving by push.
		ChatMessageManagerImpl.release();
		RKCloud.unInit();
		// The chat manager is created in onSuccess, so the waiting page is delivered to it rather
		// than held.
		assertEquals(0, login(late, "pw", RKCloudChatMessageManager::getInstance));
		chat = RKCloudChatMessageManager.getInstance();
		assertTrue(AndroidHost.await(() -> chat.queryChatMsg("w-2") != null, 10000));
		assertEquals("w-2", chat.queryAllChats().get(0).mLastMsgObj.mMsgSerialNum);
		// Two unread: the item without a comma and the repeated w-1 are not stored, and w-2 is the
		// newest message of the chat.
		assertEquals(2, chat.getAllUnReadMsgsCount());
	}

	@Test
	public void theExportTextCopiesTheDatabaseIntoPrivateFiles() {
		// This exact content is not sent: the database is copied into filesDir under the account's
		// name, and the answer never completes.
		TextMessage export = TextMessage.buildMsg(newAccount("bob"), "rkcloud_export_chatcontent_!@#$%^&*()");
		Answer answer = new Answer();
		chat.sendChatMsg(export, answer);
		assertTrue(new File(context.getFilesDir(), "rkcloud_chatsdk_db_" + me + ".db").exists());
		assertFalse("nothing is sent", answer.done);
	}

	@Test
	public void resendsAFailedMessageAndForwardsOne() throws Exception {
		String bob = newAccount("bob");
		String carol = newAccount("carol");
		// endpoint returns the handler it replaces, kept here for restoring. Meanwhile the server
		// answers every send with error 1, which reaches the answer as 2.
		ApiServer.Endpoint sendMms = server.endpoint("sendMms.do", call -> {
			throw new ApiServer.Fail(1);
		});
		TextMessage text = TextMessage.buildMsg(bob, "again");
		Answer failed = new Answer();
		chat.sendChatMsg(text, failed);
		failed.fails(2);
		assertEquals(MSG_STATUS.SEND_FAILED, chat.queryChatMsg(text.mMsgSerialNum).mStatus);

		server.endpoint("sendMms.do", sendMms);
		Answer resent = new Answer();
		chat.reSendChatMsg(text.mMsgSerialNum, resent);
		resent.succeeds();
		assertEquals(MSG_STATUS.SEND_SENDED, chat.queryChatMsg(text.mMsgSerialNum).mStatus);
		assertTrue(lastPush(bob).contains("again"));

		Answer forwarded = new Answer();
		chat.forwardChatMsg(text.mMsgSerialNum, carol, forwarded);
		forwarded.succeeds();
		assertTrue(lastPush(carol).contains("again"));
	}

	@Test
	public void revokesASentMessageAndAppliesAReceivedRevoke() throws Exception {
		String bob = newAccount("bob");
		TextMessage text = TextMessage.buildMsg(bob, "oops");
		send(text);
		Answer revoke = new Answer();
		chat.revokeMessage(text.mMsgSerialNum, revoke);
		revoke.succeeds();
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, chat.queryChatMsg(text.mMsgSerialNum).mStatus);
		// changed records the serials of stored messages that were updated.
		assertTrue(changed.contains(text.mMsgSerialNum));
		assertTrue(lastPush(bob).startsWith("MSR,") && lastPush(bob).contains(text.mMsgSerialNum));

		as(bob, "sendMms.do", "dest", me, "mime", "text", "id", "bob-2", "text", "take back");
		awaitReceived("bob-2");
		chat.updateMsgsReadedInChat(bob);
		as(bob, "sendMms.do", "dest", me, "mime", "text", "id", "bob-4", "text", "still unread");
		awaitReceived("bob-4");
		// bob-2 was read before its revoke and bob-4 is still unread, so the revoke must leave the
		// unread count at 1.
		as(bob, "revokeMessage.do", "dst", me, "id", "bob-3", "revokeid", "bob-2");
		assertTrue(AndroidHost.await(() -> changed.contains("bob-2"), 10000));
		assertEquals(MSG_STATUS.MESSAGE_REVOKE, chat.queryChatMsg("bob-2").mStatus);
		assertEquals("the revoked message was read already", 1, chat.getAllUnReadMsgsCount());
	}

	@Test
	public void downloadsAReceivedImageThumbnailAndAReceivedFile() throws Exception {
		String bob = newAccount("bob");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		// A blank 400 by 300 PNG. ext gives its width and height plus an app value that comes back
		// as mExtension.
		receiveFile(bob, "bob-img", "image", "pic.png", png.toByteArray(), "{\"width\":400,\"height\":300,\"ext\":\"mine\"}");
		RKCloudChatBaseMessage image = awaitReceived("bob-img");
		assertEquals(400, image.mImageWidth);
		assertEquals("mine", image.mExtension);
		assertTrue(AndroidHost.await(() -> changed.contains("bob-img"), 10000)); // the thumbnail is fetched on arrival
		BufferedImage thumb = ImageIO.read(new File(chat.queryChatMsg("bob-img").mThumbPath));
		// The thumbnail fetched on arrival is scaled down to 200 pixels wide.
		assertEquals(200, thumb.getWidth());

		byte[] notes = "meeting notes".getBytes("UTF-8");
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr")); // "file" must not become "FİLE"
		try {
			receiveFile(bob, "bob-file", "file", "notes.txt", notes);
			assertEquals("notes.txt", awaitReceived("bob-file").mFileName);
		} finally {
			Locale.setDefault(locale);
		}
		File files = new File(ChatMessageManagerImpl.getUserChatPath(), "files");
		// An empty body sent with no length fails with 2, and so does a body 10 bytes shorter than
		// its declared length.
		ApiServer.Endpoint getMms = server.endpoint("getMms.do", call -> new byte[0]); // sent with no length
		request(answer -> chat.downMediaFile("bob-file", answer)).fails(2);
		server.endpoint("getMms.do", call -> new ApiServer.Partial(notes, notes.length + 10));
		request(answer -> chat.downMediaFile("bob-file", answer)).fails(2);
		assertTrue("a short file was kept", files.list() == null || files.list().length == 0);
		// With the real endpoint restored, the download completes. The message is then marked
		// READED, and its file lies under the user's files folder with the exact bytes.
		server.endpoint("getMms.do", getMms);
		Answer download = new Answer();
		chat.downMediaFile("bob-file", download);
		download.succeeds();
		RKCloudChatBaseMessage stored = chat.queryChatMsg("bob-file");
		assertEquals(MSG_STATUS.READED, stored.mStatus);
		assertTrue(stored.mFilePath.startsWith(files.getPath()));
		assertArrayEquals(notes, Files.readAllBytes(new File(stored.mFilePath).toPath()));
	}

	@Test
	public void queriesChatsAndMessagesAndKeepsUnreadCounts() throws Exception {
		String bob = newAccount("bob");
		as(bob, "sendMms.do", "dest", me, "mime", "text", "id", "q-1", "text", "first word");
		as(bob, "sendMms.do", "dest", me, "mime", "text", "id", "q-2", "text", "second word");
		awaitReceived("q-1");
		awaitReceived("q-2");

		// The chat with the newest message comes first.
		assertEquals(bob, chat.queryAllChats().get(0).mChatId);
		assertEquals(2, chat.getAllUnReadMsgsCount());
		chat.updateMsgsReadedInChat(bob);
		assertEquals(0, chat.getAllUnReadMsgsCount());
		assertEquals(2, chat.queryLocalChatMsgs(bob, 10).size());
		assertEquals(2, chat.queryAllMsgsByType(bob, TextMessage.TYPE).size());
		// Keyword search returns maps from chat to matching messages, and only q-2 contains
		// "second".
		List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> found = chat.queryMessageKeyWord("second");
		assertEquals("q-2", found.get(0).values().iterator().next().get(0).mMsgSerialNum);

		chat.setChatIsTop(bob, true);
		assertTrue(chat.queryChat(bob).isTop());
		chat.deleteChatMsg(bob, "q-1", false);
		assertNull(chat.queryChatMsg("q-1"));
		chat.deleteChat(bob, false);
		assertTrue(chat.queryAllChats().isEmpty());
		as(bob, "sendMms.do", "dest", me, "mime", "text", "id", "q-3", "text", "third");
		awaitReceived("q-3");
		chat.clearChatsAndMsgs(false);
		assertNull(chat.queryChatMsg("q-3"));
	}

	@Test
	public void savesAndReadsADraft() {
		String bob = newAccount("bob");
		chat.saveDraft(bob, "unfinished");
		// The draft appears as the content of the chat's last message object and is also returned
		// by getDraft.
		assertEquals("unfinished", chat.queryAllChats().get(0).mLastMsgObj.mContent);
		assertEquals("unfinished", chat.getDraft(bob));
	}
}

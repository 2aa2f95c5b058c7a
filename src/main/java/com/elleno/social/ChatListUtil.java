/*
 * Keeps the signed-in user's chat list in a local "chats" table, in per-chat JSON cache files and
 * in the list held by Setting. syncChats asks "chat.list" for entries changed since the saved
 * chats_modified time, rewrites those rows, then reloads them through loadChats. loadChats adds
 * member, manifest and avatar data by chat type, reading "chat/<id>.json" and "chat/<id>_m.json"
 * and calling "chat.find" when a file is empty. getChat refreshes one chat from the server and
 * writes changed fields back to its row. createChat and the delete methods call the server first,
 * then update the cached list, the table and the files; the shared KEY_CHATS_MODIFIED flag marks
 * that the list changed.
 */
package com.elleno.social;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.data.ChatsDiff;
import com.elleno.social.data.ChatsTb;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.File;

public class ChatListUtil {
	
	/**
	 * Walks every loaded row and attaches details by type. Each row entered with ofModal(i) is
	 * left by the pop at the end of the loop, so every push or successful asModal inside a case
	 * must be matched by its own pop first.
	 */
	private static void joinDetail(CoreActivity main, Setting info, JsonModal result) {
		final int len = result.length();
		final String uid = info.getUid();
		for(int i=0; i<len; i++) {
			result.ofModal(i);
			// Rows whose type is none of the three constants get no details and are only popped.
			switch (result.getInt(KEY_TYPE)) {
			case TYPE_PRIVATE:
				String peer = result.getString("member");
				// A member value that holds JSON is entered as the object to map. Otherwise the
				// value is a bare peer uid, so member becomes false and the uid is put under the
				// pushed entry before mapContact.
				if (LangUtil.hasJson(peer)) {
					result.push("member", peer);
				} else {
					result.push("member", false);
					result.put("uid", peer);
				}
				ContactUtil.mapContact(main, info, result, null);
				result.pop();
				break;
			case TYPE_GROUP: {
				peer = result.getString("chat_id");
				File file = info.getUserCacheDir(uid, "chat/"+peer+".json");
				// loadMembers may replace member with the cached or fetched member list and keep
				// the old member text under "manifest".
				loadMembers(main, result, file);
				JsonModal json = result.asModal("member");
				// When member is an object, contacts are mapped inside it. Otherwise member is
				// pushed as true and popped at once, which keeps the cursor balanced.
				if (json != null) {
					ContactUtil.mapContact(main, info, result, null);
					result.pop();
				} else {
					result.push("member", true);
					result.pop();
				}
				if (result.optInt("avatar_type") > 0) {
					// avatar_update is set only by loadMembers when the cached avatar time
					// differed. Removing it uses the flag once and picks mode 1 for a changed
					// avatar and -1 otherwise.
					AccountUtil.checkAvatar(main, peer, result, Boolean.TRUE.equals(result.remove("avatar_update")) ? 1 : -1);
				}
			}	break;
			case TYPE_SERVICE: {
				String chatId = result.getString("chat_id");
				File file = info.getUserCacheDir(uid, "chat/"+chatId+".json");
				loadManifest(main, result, file);
				// The "_m.json" member file exists only for service chats with a separate member
				// list; its file time stands in for members_modified.
				file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
				if (file.exists()) result.putNotCast("members_modified", file.lastModified());
			}	break;
			}
			result.pop();	
		}
	}
	
	/**
	 * Synchronized on the class, so syncs and reloads do not interleave. joinDetail is skipped for
	 * an empty result.
	 */
	synchronized public static JsonModal loadChats(CoreActivity main, Setting info) {
		String where = ClauseUtil.getClause("wr_uid");
		JsonModal result = SQLiteHelper.queryMap("chats", null, where, new String[]{info.getUid()}, null, null);
		if (result.length() > 0) {
			joinDetail(main, info, result);
		}
		return result;
	}
	
	/**
	 * Moves peerUid and manifest from the top level of a server entry into "member". member is
	 * false when there is no manifest, and the peer uid is put under the pushed member entry.
	 */
	private static void mergeFields(JsonModal data) {
		Object peer = data.remove("peerUid");
		Object manifest = data.remove("manifest");
		if (manifest == null) manifest = false;
		data.push("member", manifest);
		if (peer != null) data.put("uid", peer);
		data.pop();
	}
	
	/**
	 * With check true this returns null when the server reports no entries, so the caller can keep
	 * its list. In every other case it ends by reloading from the database.
	 */
	private static JsonModal syncChats(CoreActivity main, Setting info, boolean check) {
		final String uid = info.getUid();
		// modc starts at the saved time, 0 on the first sync, and rises to the newest entry time.
		// Example: saved 100, entries at 120 and 150, so 150 is saved.
		long modc = main.getUserPref(uid).getLong(KEY_CHATS_MODIFIED, 0);
		JsonModal list = main.getMainHttp().reqModal("chat.list", null, 
			new String[]{"lastModified", String.valueOf(modc)});
		
		// When asModal("chat") succeeds, the following length and ofModal calls work on the chat
		// entries.
		if (list == null || list.asModal("chat") == null || list.length() <= 0) {
			if (check) return null;
		} else {
			final String where = ClauseUtil.getClause("wr_uid_chatId");
			final String[] diff = ClauseUtil.getDiff(ChatsDiff.class);
			final String[] keys = ClauseUtil.getColumns(ChatsTb.class);
			final String[] boolKeys = {"quiet", "admin", "top"};
			int len = list.length();
			for(int i=0; i<len; i++) {
				list.ofModal(i);
				long modi = list.getLong("modified");
				if (modi > modc) modc = modi;
				String chatId = list.getString("id");
				// Each row is deleted and then saved again. A -1 from either call sets list to
				// null and stops, so the time is not advanced and the next sync asks for the same
				// range again.
				if (SQLiteHelper.delete("chats", where, new String[]{uid, chatId}) == -1) {
					list = null;
					break;
				}
				// An entry with a status other than 1 stays deleted. Its messages and cache files
				// are cleared only when ChatUtil.getTop finds something for that chat.
				if (list.getInt("status") != 1) {
					if (ChatUtil.getTop(uid, chatId) != null) {
						ChatUtil.deleteAll(uid, chatId);
						deleteChatAllFiles(info, chatId);
					}
					list.pop();	continue;
				}
				// Server fields are merged, renamed by the diff map, and the flags in boolKeys are
				// turned into ints. Only ChatsTb columns are copied into the save.
				mergeFields(list);
				ClauseUtil.mapDiff(list, diff);
				ClauseUtil.mapToInt(list, boolKeys);
				list.put("uid", uid);
				if (SQLiteHelper.save("chats", ClauseUtil.copy(list, null, keys)) == -1) {
					list = null;
					break;
				}
				list.pop();
			}
			// The time is committed only after every entry was stored.
			if (list != null) {
				main.getUserEdit(uid).putLong(KEY_CHATS_MODIFIED, modc).commit();
			}
		}
		
		return loadChats(main, info);
	}
	
	/**
	 * Reads the group cache file; if it is empty, fetches "chat.find" and writes the reply. A
	 * failed fetch leaves the item unchanged.
	 */
	private static void loadMembers(CoreActivity main, JsonModal item, File file) {
		String text = DataUtil.readText(file);
		JsonModal json;
		if (LangUtil.isEmpty(text)) {
			json = main.getMainHttp().reqModal("chat.find", new String[]{item.getString("chat_id")}, null);
			if (json == null) return;
			DataUtil.copyTo(json.toString(), file, false);
		} else {
			json = new JsonModal(text);
		}
		// The row's old member text is kept as manifest before member is replaced by the member
		// list.
		item.putNotCast("manifest", LangUtil.text2Json(item.optString("member")));
		item.putNotCast("member", json.opt("member"));
		item.putNotCast("members_modified", json.opt("membersModified"));
		int avatarType = item.optInt("avatar_type");
		if (avatarType > 0) {
			// When the file's avatar time differs from the row's, the file takes the row's avatar
			// fields and the item is flagged for joinDetail.
			if (json.optLong("avatarModified") != item.optLong("avatar_modified")) {
				json.putNotCast("avatarType", item.get("avatar_type"));
				json.putNotCast("avatarModified", item.get("avatar_modified"));
				DataUtil.copyTo(json.toString(), file, false);
				item.put("avatar_update", true);
			}
		}
	}
	
	/**
	 * Returns true only when avatar_type > 0 and the times differed; json then takes the item's
	 * avatar fields and the avatar is checked in mode 1. Equal times use mode -1 and return false.
	 * With no avatar, checkAvatar is not called. Callers use true to rewrite the cache file.
	 */
	private static boolean checkManifest(CoreActivity main, JsonModal item, JsonModal json) {
		boolean result = true;
		int avatarType = item.optInt("avatar_type");
		if (avatarType > 0) {
			int mode;
			if (json.optLong("avatar_modified") != item.optLong("avatar_modified")) {
				json.putNotCast("avatar_type", item.get("avatar_type"));
				json.putNotCast("avatar_modified", item.get("avatar_modified"));
				mode = 1;
			} else {
				mode = -1;
			}
			AccountUtil.checkAvatar(main, item.getString("chat_id"), json, mode);
			if (mode != 1) result = false;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * With fresh server data, data takes the avatar fields from the old json. Example: old time 5,
	 * row time 7, so checkManifest sees a change and uses mode 1. Without data, json takes the
	 * row's own values, so the times match and mode -1 follows.
	 */
	private static JsonModal joinManifest(CoreActivity main, JsonModal item, JsonModal json, JsonModal data) {
		if (data != null) {
			data.putNotCast("avatar_type", json.opt("avatar_type"));
			data.putNotCast("avatar_modified", json.opt("avatar_modified"));
			checkManifest(main, item, data);
			json = data;
		} else {
			json.putNotCast("avatar_type", item.opt("avatar_type"));
			json.putNotCast("avatar_modified", item.opt("avatar_modified"));
			checkManifest(main, item, json);
		}
		// The manifest is keyed by chat id, titled with the row's title and stamped with the row's
		// time, so loadManifest can detect a stale file.
		json.putNotCast("uid", item.get("chat_id"));
		json.putNotCast("alias", item.opt("title"));
		json.putNotCast("modified", item.get("modified"));
		item.putNotCast("member", json.toGeneric());
		return json;
	}
	
	/**
	 * A missing file, or one without "uid", is rebuilt from the row's member text. A different
	 * modified time rebuilds it while keeping the old avatar fields. Otherwise the file is reused
	 * and rewritten only when checkManifest changed its avatar fields.
	 */
	private static void loadManifest(CoreActivity main, JsonModal item, File file) {
		String text = DataUtil.readText(file);
		JsonModal json;
		if (LangUtil.isEmpty(text)) {
			json = null;
		} else {
			json = new JsonModal(text);
		}
		if (json == null || !json.exist("uid")) {
			text = item.getString("member");
			DataUtil.copyTo(joinManifest(main, item, new JsonModal(text), null).toString(), file, false);
			return;
		}
		if (json.getLong("modified") != item.getLong("modified")) {	
			text = item.getString("member");
			DataUtil.copyTo(joinManifest(main, item, json, new JsonModal(text)).toString(), file, false);
			return;
		}
		if (checkManifest(main, item, json)) {
			DataUtil.copyTo(json.toString(), file, false);
		}
		item.putNotCast("member", json.toGeneric());
	}
	
	/**
	 * The held list is replaced only when a list came back; with check true and no server changes,
	 * the current list stays.
	 */
	public static void syncChats(CoreActivity main, boolean check) {
		Setting info = (Setting) main.getSetting();
		JsonModal result = ChatListUtil.syncChats(main, info, check);
		if (result != null) info.setUserChats(result);
	}
	
	/**
	 * With no held list, this syncs with check false, so a database list always comes back. With a
	 * held list and check false, the list is returned as is.
	 */
	public static JsonModal getChats(CoreActivity main, Setting info, boolean check) {
		JsonModal result = info.getUserChats();
		if (result == null) {
			result = ChatListUtil.syncChats(main, info, false);
			info.setUserChats(result);
		} else if (check) {
			result = ChatListUtil.syncChats(main, info, true);
			if (result == null) {
				// No server changes: the held list is returned only when the shared flag is set,
				// otherwise null.
				Object val = main.getShared(KEY_CHATS_MODIFIED, true);
				return val == null ? null : info.getUserChats();
			} else {
				info.setUserChats(result);
				// A fresh list from the server clears the shared flag.
				main.setShared(KEY_CHATS_MODIFIED, null);
			}
		}
		return result;
	}
	
	/**
	 * Returns the member list after saving it, true after writing "[]" when the reply has no
	 * members, or null when the request failed, leaving the file untouched.
	 */
	private static Object loadService(CoreActivity main, String chatId, File file) {
		Object result = null;
		JsonModal data = main.getMainHttp().reqModal("chat.find", new String[]{chatId}, null);
		if (data != null) {
			if (data.asModal("member") != null) {
				result = data.toGeneric();
				data.pop();
				DataUtil.copyTo(result.toString(), file, false);
			} else {
				DataUtil.copyTo("[]", file, false);
				result = true;
			}
		}
		return result;
	}
	
	public static JsonModal getChat(CoreActivity main, Setting info, String chatId, boolean detail) {
		if (info.getUserChats() == null) {
			ChatListUtil.getChats(main, info, false);
		}
		JsonModal item = info.getChat(chatId);
		// Without detail, the held row is returned without a request. A failed request below also
		// returns the held row unchanged.
		if (item == null || !detail) return item;
		long modc = item.optLong("members_modified");
		
		JsonModal data = main.getMainHttp().reqModal("chat.find", new String[]{chatId}, new String[]{
			"lastMemberListModified", String.valueOf(modc), 
			"chatType", item.optString("type"), 
			"extFlag", item.optString("ext_flag", "0"),
		});
		if (data == null) return item;
		
		int type = data.getInt("type");

		// Service chats with openFlag 3 keep their members in "_m.json". A sent member list is
		// saved with its time; otherwise the file is used, fetched through loadService when empty.
		if (type == TYPE_SERVICE && data.optInt("openFlag") == 3) {
			File file;
			Object members;
			if (data.asModal("member") != null) {
				members = data.toGeneric();
				data.pop();
				file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
				DataUtil.copyTo(members.toString(), file, false);
				item.putNotCast("members_modified", data.get("membersModified"));
			} else {
				file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
				members = DataUtil.readText(file);
				if (LangUtil.isEmpty(members)) {
					members = loadService(main, chatId, file);
				}
			}
			if (members != null) {
				// Members are mapped under a temporary "_m" entry of the item.
				item.push("_m", members);
				ContactUtil.mapContact(main, info, item, null);
				item.pop();
			}
		}

		boolean changed = false;

		// Row fields are refreshed only when the server time differs; quiet and top become 1 or 0,
		// as in sync.
		if (data.getLong("modified") != item.getLong("modified")) {
			item.putNotCast("status", data.get("status"));
			item.putNotCast("title", data.opt("title"));
			item.putNotCast("alias", data.opt("alias"));
			item.putNotCast("quiet", Boolean.TRUE.equals(data.get("quiet")) ? 1 : 0);
			item.putNotCast("top", Boolean.TRUE.equals(data.get("top")) ? 1 : 0);
			item.putNotCast("notice", data.opt("notice"));
			item.putNotCast("top_msg", data.opt("topMsg"));

			// A service manifest is joined with the current member, and the result is written to
			// the chat file.
			if (type == TYPE_SERVICE) {
				if (data.asModal("manifest") != null) {
					String text = data.toGeneric().toString();
					File file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+".json");
					JsonModal json = item.getModal("member");
					DataUtil.copyTo(joinManifest(main, item, json, data).toGeneric().toString(), file, false);
					data.pop();
					// The raw manifest text is kept in "_manifest" for the table update below.
					data.put("_manifest", text);
				}
			} else if (data.asModal("manifest") != null) {
				String text;
				// For private chats, the server manifest is merged into the current member object,
				// keeping its uid.
				if (type == TYPE_PRIVATE) {
					item.ofModal("member");
					LangUtil.join(item.toGeneric(), data.toGeneric());
					data.put("uid", item.get("uid"));
					item.pop();
					text = data.toGeneric().toString();
				} else {
					text = data.toGeneric().toString();
					item.putNotCast("manifest", data.toGeneric());
				}
				data.pop();
				data.put("_manifest", text);
			}

			item.putNotCast("modified", data.get("modified"));
			changed = true;
		}

		if (type == TYPE_GROUP) {
			boolean updateAvatar = false;
			// A changed avatar time checks the avatar in mode 1, records the new type and time,
			// and marks the row changed.
			if (data.optInt("avatarType") > 0) {
				if (data.optLong("avatarModified") != item.optLong("avatar_modified")) {
					AccountUtil.checkAvatar(main, chatId, item, 1);
					item.putNotCast("avatar_type", data.get("avatarType"));
					item.putNotCast("avatar_modified", data.get("avatarModified"));
					updateAvatar = true;
					changed = updateAvatar;
				}
			}
			// A new member-list time writes the whole reply to the chat file, whether or not other
			// fields changed.
			if (modc != data.getLong("membersModified")) {
				File file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+".json");
				DataUtil.copyTo(data.toString(), file, false);

				item.putNotCast("members_modified", data.get("membersModified"));
				if (data.asModal("member") != null) {
					item.putNotCast("member", data.toGeneric());
					ContactUtil.mapContact(main, info, data, null);
					data.pop();
				} else if (item.asModal("member") != null) {
					// If the member object is not empty, it is replaced by true.
					if(item.length() > 0) {
						item.pop();
						item.push("member", true);
						item.pop();
					}
					item.pop();
				}
			} else if (updateAvatar) {
				File file = info.getUserCacheDir(info.getUid(), "chat/" + chatId + ".json");
				String text = DataUtil.readText(file);
				if (LangUtil.hasLength(text)) {
					JsonModal json = new JsonModal(text);
					json.putNotCast("avatarType", data.get("avatarType"));
					json.putNotCast("avatarModified", data.get("avatarModified"));
					DataUtil.copyTo(json.toString(), file, false);
				}
			}
		}

		// The table is updated only when something changed and the row has a positive id.
		if (!changed) return item;
		
		long id = item.optLong("id");
		if (id <= 0) return item;
		JsonModal json = new JsonModal(false);
		json.putNotCast("status", item.get("status"));
		json.putNotCast("title", item.opt("title"));
		json.putNotCast("alias", item.opt("alias"));
		json.putNotCast("quiet", item.get("quiet"));
		json.putNotCast("top", item.get("top"));
		json.putNotCast("notice", item.opt("notice"));
		json.putNotCast("top_msg", item.opt("top_msg"));
		json.putNotCast("members_modified", item.opt("members_modified"));
		json.putNotCast("avatar_type", item.opt("avatar_type"));
		json.putNotCast("avatar_modified", item.opt("avatar_modified"));
		// "_manifest" exists only when a manifest arrived above.
		if (data.exist("_manifest")) {
			json.putNotCast("member", data.get("_manifest"));
		}
		json.putNotCast("modified", item.get("modified"));
		
		String where = ClauseUtil.getClause("wr_id");
		SQLiteHelper.update("chats", json, where, new String[]{String.valueOf(id)});
		return item;
	}
	
	public static JsonModal getChatForUid(CoreActivity main, Setting info, String uid) {
		if (info.getUserChats() == null) {
			ChatListUtil.getChats(main, info, false);
		}
		return info.getChatForUid(uid);
	}
	
	public static String getChatIdForUid(CoreActivity main, Setting info, String uid) {
		if (info.getUserChats() == null) {
			ChatListUtil.getChats(main, info, false);
		}
		return info.getChatIdForUid(uid);
	}
	
	/**
	 * Returns the server code on failure, -1 when the new chat is missing from the list after a
	 * sync with check, and 0 after copying it into chat and setting the shared flag.
	 */
	public static int createChat(CoreActivity main, Setting info, String[] params, JsonModal chat) {
		JsonModal json = new JsonModal(false);
		int code = main.getMainHttp().reqData("chat.create", params, new NetReqParam("POST"), json);
		if (code != 0) {
			main.log.d("create chat failure: "+code, Logger.LEVEL_WARN);	
		} else {
			String chatId = json.getString("chatId");
			ChatListUtil.getChats(main, info, true);
			json = info.getChat(chatId);
			if (json != null) {
				LangUtil.join(chat.toGeneric(), json.toGeneric());
				main.setShared(KEY_CHATS_MODIFIED, true);
				code = 0;
			} else {
				code = -1;
			}
		}
		return code;
	}
	
	public static int createChat(CoreActivity main, Setting info, int chatType, String members, JsonModal chat) {
		return createChat(main, info, new String[]{
			"chatType", String.valueOf(chatType), "members", members
		}, chat);
	}
	
	/**
	 * Returns null instead of an error code.
	 */
	public static JsonModal createChat(CoreActivity main, Setting info, String[] params) {
		JsonModal chat = new JsonModal(false);
		if (createChat(main, info, params, chat) != 0) {
			chat = null;
		}
		return chat;
	}
	
	public static JsonModal createChat(CoreActivity main, Setting info, int chatType, String members) {
		JsonModal chat = new JsonModal(false);
		if (createChat(main, info, chatType, members, chat) != 0) {
			chat = null;
		}
		return chat;
	}
	
	/**
	 * Needs the held list to be loaded; getChat or getChatForUid loads it first. Builds a new list
	 * without the chat and sets the shared flag.
	 */
	private static void deleteChatAtCache(CoreActivity main, Setting info, String chatId) {
		JsonModal list = info.getUserChats();
		JsonModal copy = new JsonModal(true);
		int len = list.length();
		for(int i=0; i<len; i++) {
			list.ofModal(i);
			if (!list.get("chat_id").equals(chatId)) {
				copy.putNotCast(list.toGeneric());
			}
			list.pop();
		}
		info.setUserChats(copy);
		main.setShared(KEY_CHATS_MODIFIED, true);
	}
	
	private static void deleteChatAtDatabase(String uid, String chatId) {
		ChatUtil.deleteAll(uid, chatId);
		String where = ClauseUtil.getClause("wr_uid_chatId");
		SQLiteHelper.delete("chats", where, new String[]{uid, chatId});
	}
	
	/**
	 * Deletes the chat file, the member file and the chat's cache directory.
	 */
	private static void deleteChatAllFiles(Setting info, String chatId) {
		File file;
		file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+".json");
		if (file.exists()) file.delete();
		file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
		if (file.exists()) file.delete();
		file = info.getUserCacheDir(chatId);
		if (file.exists()) DataUtil.deleteFile(file, true);
	}
	
	/**
	 * A missing chat counts as success, so its rows and files are still cleared. An inactive chat
	 * is removed only locally; an active one needs a DELETE on the server. A nonzero code leaves
	 * everything in place.
	 */
	public static int deleteChat(CoreActivity main, Setting info, String chatId) {
		int code;
		JsonModal chat = getChat(main, info, chatId, false);
		if (chat == null) {
			code = 0;
		} else {
			if (chat.getInt("status") != 1) {
				code = 0;
				deleteChatAtCache(main, info, chatId);
			} else {
				code = main.getMainHttp().reqCode("chat.find", new String[]{chatId}, new NetReqParam("DELETE",null), NetClient.AUXI_TEXT);
			}
		}
		if (code == 0) {
			deleteChatAtDatabase(info.getUid(), chatId);
			deleteChatAllFiles(info, chatId);
		}
		return code;
	}
	
	/**
	 * Same as deleteChat, but keyed by peer uid and leaving cache files. When no chat is found,
	 * nothing is deleted.
	 */
	public static int deleteChatForUid(CoreActivity main, Setting info, String uid) {
		int code;
		JsonModal chat = getChatForUid(main, info, uid);
		String chatId;
		if (chat == null) {
			code = 0;
			chatId = null;
		} else {
			chatId = chat.getString("chat_id");
			if (chat.getInt("status") != 1) {
				code = 0;
				deleteChatAtCache(main, info, chatId);
			} else {
				code = main.getMainHttp().reqCode("chat.find", new String[]{chatId}, new NetReqParam("DELETE",null), NetClient.AUXI_TEXT);
			}
		}
		if (code == 0 && chatId != null) {
			deleteChatAtDatabase(info.getUid(), chatId);
		}
		return code;
	}
	
	/**
	 * An empty or missing file yields new JsonModal(false).
	 */
	public static JsonModal getChatPrefer(CoreActivity main, String chatId) {
		Setting info = (Setting) main.getSetting();
		File file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_prefer.json");
		Object text = DataUtil.readText(file);
		return new JsonModal(LangUtil.isEmpty(text) ? false : text);
	}
	
	public static void setChatPrefer(CoreActivity main, String chatId, JsonModal data) {
		Setting info = (Setting) main.getSetting();
		File file = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_prefer.json");
		DataUtil.copyTo(data.toGeneric().toString(), file, false);
	}
	
	/**
	 * The TYPE values are the values stored under the "type" key.
	 */
	public static final String KEY_TYPE = "type";
	
	public static final int TYPE_PRIVATE = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_SERVICE = 2;
	
	/**
	 * Used both as the user preference key for the last sync time and as the shared list-changed
	 * flag.
	 */
	public static final String KEY_CHATS_MODIFIED = "chats_modified";
}

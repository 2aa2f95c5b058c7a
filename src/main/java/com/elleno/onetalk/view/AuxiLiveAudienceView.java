/*
 * Shows the paged list of online audience members of a live session or meeting, and lets a
 * moderator or admin act on them. onLoad builds a pull-to-refresh list. onShow, pull-down and
 * load-more all go through loadAudiences, which fetches roles through onEvent for the first page
 * and then pages the list 15 rows at a time. Tapping a row's more button builds a menu whose
 * positions map through codeMenuList to action codes. The chosen action runs as a start/end method
 * pair queued on TaskDispatcher, guarded by the shared isLock flag and the selected row index.
 * onMessage applies pushed link, block, role and presence updates to the rows.
 */
package com.elleno.onetalk.view;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveAudienceView implements AuxiPort, AuxiPost, OnShowEvent,
		BaseQuickAdapter.OnItemChildClickListener,
		SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

	/**
	 * Action codes stored in codeMenuList, one per menu position, so onMessage can map a tapped
	 * position back to an action whatever labels were shown.
	 */
	private static final int CODE_MUTE_CHAT = 0;
	private static final int CODE_BAN = 1;
	private static final int CODE_MUTE_MIC= 2;
	private static final int CODE_LINK = 3;
	private static final int CODE_SET_MANAGER = 4;
	/**
	 * Code for a menu slot left empty, so that later positions keep their index.
	 */
	private static final int CODE_NULL = -1;

	private SwipeRefreshLayout mRefresh;
	private AudienceAdapter mAdapter;
	private CoreActivity main;
	/**
	 * Set while a load or action request is in flight. Every entry point returns early while it is
	 * set, and each end callback clears it, so only one request runs at a time.
	 */
	private boolean isLock;
	/**
	 * Offset of the next audience page. It is reset to 0 on refresh and advanced by the number of
	 * elements each page returns.
	 */
	private int from;
	/**
	 * Row index fixed when an action starts. It is copied from clickPos so that a later tap cannot
	 * change which row the end callback updates, and it is set to -1 once the callback finishes.
	 */
	private int selected;
	/**
	 * Row of the most recent more-button tap, used to build the menu and read again when the menu
	 * choice arrives.
	 */
	private int clickPos;
	private CoreInfo mCoreInfo;
	private FixCoreView core;
	private CoreModal modal;
	private LiveUtil mLive;
	/**
	 * Uids with role 1. The adapter holds this same list object, so changes made here show on its
	 * next bind.
	 */
	private List<String> admins = new ArrayList<>();
	/**
	 * Uids holding any actor role, admins included; also shared with the adapter.
	 */
	private List<String> roles = new ArrayList<>();
	/**
	 * True once the last page has loaded; update-online uses it to decide whether a newcomer
	 * missing from the list needs a reload.
	 */
	private boolean isLoadEnd;
	/**
	 * Value sent as mode when inviting someone to link.
	 */
	private int audio;
	/**
	 * Uid whose action menu is open. Incoming updates for that uid close the menu by posting
	 * liveBack, and then clear this field.
	 */
	private String menuUid;
	/**
	 * Action codes aligned index by index with the labels of the open menu.
	 */
	private List<Integer> codeMenuList = new ArrayList<>();

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data) {
		// Every shared object comes from the handle: the activity, its CoreInfo setting, the
		// FixCoreView, and the LiveUtil stored as that view's tag.
		modal = new CoreModal(handle);
		main = modal.getMain();
		mCoreInfo = (CoreInfo) main.getSetting();
		core = modal.getFix();
		mLive = (LiveUtil) core.getTag();
		audio = data.optInt("audio");

		AuxiLayout view = new AuxiLayout(main);
		mRefresh = new SwipeRefreshLayout(main);
		mRefresh.setColorSchemeColors(ContextCompat.getColor(main, R.color.title_wrap));
		mRefresh.setOnRefreshListener(this);

		RecyclerView recyclerView = new RecyclerView(mRefresh.getContext());
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
		// The adapter receives the admins and roles lists by reference, so role changes made in
		// this class affect how rows render.
		mAdapter = new AudienceAdapter((CoreInfo) main.getSetting(), mLive, admins, roles);
		// Load-more and child-click callbacks both come back to this class: onLoadMoreRequested
		// pages in more rows, and onItemChildClick opens the action menu from a row's more button.
		mAdapter.setOnLoadMoreListener(this, recyclerView);
		mAdapter.setOnItemChildClickListener(this);

		// 列表
		recyclerView.setAdapter(mAdapter);
		mRefresh.addView(recyclerView);
		view.addView(mRefresh);
		view.setAgency(this);
		return view;
	}

	/**
	 * Builds up to five menu labels and a parallel list of action codes for the tapped row. A
	 * moderator sees chat mute, ban, a mic mute only for someone linked in a meeting, a link
	 * action and set-admin. For an existing admin, a moderator sees only the link action and
	 * cancel-admin. An admin viewer gets the same entries without the role ones. Example: a
	 * moderator taps a non-admin who is not linked and has no link info while living; the labels
	 * are [mute, ban, invite, set admin, null] and the codes [0, 1, 3, 4].
	 */
	@Override
	public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
		clickPos = position;
		AudienceInfo info = mAdapter.getItem(position);

		// Taps on the viewer's own row, or by an admin on another admin, open no menu and leave
		// menuUid unchanged.
		if (TextUtils.equals(info.getUid(), mLive.getUid()) ||
				(mLive.isAdmin() && info.isAdmin())) {
			return;
		}
		// Slots that are not filled stay null. A viewer who is neither moderator nor admin gets an
		// all-null array and an empty code list.
		String[] menuItem = new String[5];
		codeMenuList.clear();
		if (mLive.isModerator()) {
			// Refreshes the row's admin flag from the admins list before choosing between the
			// non-admin menu and the admin menu.
			info.setAdmin(admins.contains(info.getUid()));
			if (!info.isAdmin()) {
				menuItem[0] = info.isMuteChat() ? "解除禁言" : "禁言";
				codeMenuList.add(CODE_MUTE_CHAT);
				menuItem[1] = info.isBan() ? "解除拉黑" : "拉黑";
				codeMenuList.add(CODE_BAN);
				//连麦中的用户没退出会议时禁播
				if(mLive.isMeeting() && mLive.isLinking(info.getUid())){
					menuItem[2] = info.isMuteMic() ? "解除静音" : "静音";
					codeMenuList.add(CODE_MUTE_MIC);
					setLinkItem(info, menuItem, 3);
					menuItem[4] = "设置管理员";
					codeMenuList.add(CODE_SET_MANAGER);
				}else {
					setLinkItem(info, menuItem, 2);
					menuItem[3] = "设置管理员";
					codeMenuList.add(CODE_SET_MANAGER);
				}
			} else {
				setLinkItem(info, menuItem, 0);
				menuItem[1] = "取消管理员";
				codeMenuList.add(CODE_SET_MANAGER);
			}
		} else if (mLive.isAdmin()) {
			menuItem[0] = info.isMuteChat() ? "解除禁言" : "禁言";
			codeMenuList.add(CODE_MUTE_CHAT);
			menuItem[1] = info.isBan() ? "解除拉黑" : "拉黑";
			codeMenuList.add(CODE_BAN);

			//连麦中的用户没退出会议时禁播
			if(mLive.isMeeting() && mLive.isLinking(info.getUid())){
				menuItem[2] = info.isMuteMic() ? "解除静音" : "静音";
				codeMenuList.add(CODE_MUTE_MIC);
				setLinkItem(info, menuItem, 3);
			}else {
				setLinkItem(info, menuItem, 2);
			}
		}
		// Remembers the uid so that pushed updates for this person close the open menu.
		menuUid = info.getUid();
		mLive.openMenu(core, "audience_operation", menuItem);
	}

	/**
	 * Writes the link label at slot i and appends exactly one code for it. A person linked in a
	 * meeting whose link is missing, or whose status is not 1 or 4, gets remove-from-meeting.
	 * Otherwise, while living, an unlinked person gets invite. That label changes to accept when
	 * their request is pending (status 0, type 0) and is cleared when an invitation is pending
	 * (status 0, type 1). A linked person gets disconnect.
	 */
	private void setLinkItem(AudienceInfo info, String[] menuItem, int i) {
		// 举手中或连线中时
		if(mLive.isMeeting() && mLive.isLinking(info.getUid())){
			LinkInfo link = info.getLink();
			if(link == null){
				menuItem[i] = "移出会议";
				codeMenuList.add(CODE_LINK);
				return;
			}
			// Status 1 or 4 falls through to the living checks below.
			int status = link.getStatus();
			if(status != 1 && status != 4){
				menuItem[i] = "移出会议";
				codeMenuList.add(CODE_LINK);
				return;
			}
		}
		if(mLive.isLiving()) {
			String uid = info.getUid();
			if (!mLive.isLinking(uid)) {
				menuItem[i] = "邀请连线";
				codeMenuList.add(CODE_LINK);
				LinkInfo link = info.getLink();
				if(link != null){
					int status = link.getStatus();
					int type = link.getType();
					if(status == 0){
						if(type == 0) {
							menuItem[i] = "接受连线申请";
						}else if (type == 1) {
							menuItem[i] = null;
							codeMenuList.remove(codeMenuList.size() - 1);
						}
					}else if((status == 1 || status == 4) && mLive.isLinking(uid)){
						menuItem[i] = "断开连线";
						codeMenuList.add(CODE_LINK);
					}
				}
			} else {
				menuItem[i] = "断开连线";
				codeMenuList.add(CODE_LINK);
			}
		}
		// If no link entry was written at index i, CODE_NULL keeps codeMenuList aligned with
		// menuItem. A type 1 invite with status 0 also sets menuItem[i] to null and drops the code
		// added for it, so this check supplies that slot's single code.
		if(TextUtils.isEmpty(menuItem[i])){
			codeMenuList.add(CODE_NULL);
		}
	}

	/**
	 * Start half of a block action, queued by blockAudience. It sends PUT <eid>/block/<uid>? with
	 * the single flag in tmp as a query parameter, for example muteChat=true. It returns the
	 * status code and tmp so that onBlockEnd(int, JsonModal) can tell which flag changed.
	 */
	public Object onBlockStart(String code, JsonModal tmp) {
		String name = String.format("%s/block/%s?", LiveUtil.getEid(), code);
		name = NetA2Mapper.formatUrl(name, LangUtil.toParams(tmp.toGeneric()));
		int status = main.getMainHttp().reqCode("live", new String[] { name }, new NetReqParam(
				"PUT", null), NetClient.AUXI_TEXT);
		return new Object[] { status, tmp };
	}

	/**
	 * Releases the lock for every outcome. On success it applies the flag to the row at selected
	 * and shows a toast; the row is not redrawn here. Code 1 reports missing permission, and any
	 * other nonzero code reports a generic failure.
	 */
	public void onBlockEnd(int code, JsonModal tmp) {
		isLock = false;
		if (code == 0) {
			AudienceInfo info = mAdapter.getItem(selected);
			// blockAudience puts exactly one of these keys, so the first match identifies the
			// action.
			if (tmp.exist("muteChat")) {
				info.setMuteChat(tmp.optBoolean("muteChat"));
				CommonUtil.toast(String.format("%s禁言", info.isMuteChat() ? "已" : "已解除"));
			} else if (tmp.exist("ban")) {
				info.setBan(tmp.optBoolean("ban"));
				CommonUtil.toast(String.format("%s拉黑", info.isBan() ? "已" : "已解除"));
			} else if (tmp.exist("muteMic")) {
				info.setMuteMic(tmp.optBoolean("muteMic"));
				CommonUtil.toast(String.format("%s静音", info.isMuteMic() ? "已" : "已解除"));
			}
		} else if (code == 1) {
			CommonUtil.toast("您没有该操作权限");
		} else {
			CommonUtil.toast("操作失败，请稍后再试");
		}
		selected = -1;
	}

	/**
	 * Toggles one moderation flag of the clicked row by sending the negation of its current value,
	 * so a muted user gets unmuted. The target row is fixed in selected before the task is queued.
	 * The start and end methods are given by name and parameter types, so renaming them or
	 * changing their parameters must be matched here.
	 */
	private void blockAudience(int tag) {
		if (!isLock) {
			isLock = true;
			selected = clickPos;
			AudienceInfo info = mAdapter.getItem(selected);
			JsonModal data = new JsonModal(false);
			if (tag == CODE_MUTE_CHAT) {
				data.put("muteChat", !info.isMuteChat());
			} else if (tag == CODE_BAN) {
				data.put("ban", !info.isBan());
			}else if (tag == CODE_MUTE_MIC) {
				data.put("muteMic", !info.isMuteMic());
			}
			TaskSafeRef task = new TaskSafeRef(this, "onBlockStart",
					new Class<?>[] { String.class, JsonModal.class },
					new Object[] { info.getUid(), data }, "onBlockEnd",
					new Class<?>[] { int.class, JsonModal.class });
			TaskDispatcher.push(task);
		}
	}

	/**
	 * The admin flag is the row's current admin state. True sends DELETE on <eid>/actor/<uid>? to
	 * remove the role. False sends PUT with role=1, the same role value that onEvent counts as
	 * admin. Only the status is returned, matching onModifyRoleEnd(int).
	 */
	public Object onModifyRoleStart(String code, boolean admin) {
		String name;
		if (admin) {
			name = String.format("%s/actor/%s?", LiveUtil.getEid(), code);
		} else {
			JsonModal data = new JsonModal(false);
			data.put("role", 1);
			name = String.format("%s/actor/%s?", LiveUtil.getEid(), code);
			name = NetA2Mapper.formatUrl(name, LangUtil.toParams(data.toGeneric()));
		}
		NetReqParam param = new NetReqParam(admin ? "DELETE" : "PUT", null);
		int status = main.getMainHttp().reqCode("notice.findEvent", new Object[] { name }, param, NetClient.AUXI_TEXT);
		return new Object[] { status };
	}

	/**
	 * On success it flips the row based on its admin flag at completion. Removal drops the uid
	 * from admins and roles. Granting adds the uid to both lists without duplicates and clears the
	 * row's chat mute, ban and mic mute. The row is redrawn only in meeting mode.
	 */
	public void onModifyRoleEnd(int code) {
		isLock = false;
		if (code == 0) {
			AudienceInfo info = mAdapter.getItem(selected);
			if (info.isAdmin()) {
				admins.remove(info.getUid());
				roles.remove(info.getUid());
				info.setAdmin(false);
				CommonUtil.toast(String.format("取消%s管理员成功", info.getName()));
			} else {
				if (!admins.contains(info.getUid())) {
					admins.add(info.getUid());
				}
				if (!roles.contains(info.getUid())) {
					roles.add(info.getUid());
				}
				info.setAdmin(true);
				info.setMuteChat(false);
				info.setBan(false);
				info.setMuteMic(false);
				CommonUtil.toast(String.format("%s已设为管理员", info.getName()));
			}
			if (mLive.isMeeting()) {
				mAdapter.notifyItemChanged(selected);
			}
		} else {
			main.log.d("modify admin error: " + code);
			CommonUtil.toast("操作失败");
		}
		selected = -1;
	}

	/**
	 * Queues the grant or revoke for the clicked row, passing its uid and current admin flag; the
	 * call is ignored while another request holds the lock.
	 */
	private void modifyRole() {
		if (!isLock) {
			isLock = true;
			selected = clickPos;
			AudienceInfo info = mAdapter.getItem(selected);
			TaskSafeRef task = new TaskSafeRef(this, "onModifyRoleStart",
					new Class<?>[] { String.class, boolean.class },
					new Object[] { info.getUid(), info.isAdmin() }, "onModifyRoleEnd",
					new Class<?>[] { int.class });
			TaskDispatcher.push(task);
		}
	}

	/**
	 * Dispatches pushed messages by target. audience_operation carries the tapped menu position as
	 * a decimal string. The update targets carry tab-separated fields whose first field is a uid.
	 */
	@Override
	public void onMessage(View which, final String data, String target) {
		if (TextUtils.equals(target, "audience_operation")) {
			if (data != null) {
				// If the menu belongs to the row at clickPos it has now been answered, so menuUid
				// is cleared and later pushes for that uid do not post liveBack.
				AudienceInfo info = mAdapter.getItem(clickPos);
				if (!TextUtils.isEmpty(menuUid) && TextUtils.equals(info.getUid(), menuUid)) {
					menuUid = null;
				}
				// The menu position indexes codeMenuList; with codes [0, 1, 3, 4], position 2 runs
				// link().
				int menuIndex = Integer.parseInt(data);
				int code = codeMenuList.get(menuIndex);
				switch (code) {
					case CODE_MUTE_CHAT:
						blockAudience(CODE_MUTE_CHAT);
						break;
					case CODE_BAN:
						blockAudience(CODE_BAN);
						break;
					case CODE_MUTE_MIC:
						blockAudience(CODE_MUTE_MIC);
						break;
					case CODE_LINK:
						link();
						break;
					case CODE_SET_MANAGER:
						modifyRole();
						break;
					case CODE_NULL:
					default:
						break;
				}

			}
		} else if (TextUtils.equals(target, "update-status")) {
			// Fields are uid, link type and link status; the handling is posted to the dispatcher
			// rather than run inline.
			final String[] arr = data.split("\t");
			TaskDispatcher.post(new Runnable() {
				@Override
				public void run() {
					String uid = arr[0];
					int type = Integer.valueOf(arr[1]);
					int status = Integer.valueOf(arr[2]);
					for (int i = 0; i < mAdapter.getData().size(); i++) {
						AudienceInfo info = mAdapter.getItem(i);
						if (TextUtils.equals(uid, info.getUid())) {
							if (!TextUtils.isEmpty(menuUid) && TextUtils.equals(info.getUid(), menuUid)) {
								modal.post(null, "liveBack");
								menuUid = null;
							}
							LinkInfo link = info.getLink();
							if(link == null){
								link = new LinkInfo();
								info.setLink(link);
							}
							// A meeting participant already linked (status 1 or 4) who moves to
							// status 5 gets new state and a cleared mic mute without a redraw.
							// Every other change redraws the row, and status 5 on an invitation
							// (type 1) also clears mic mute.
							if(mLive.isMeeting() && (link.getStatus() == 1 || link.getStatus() == 4) &&
									status == 5){
								link.setType(type);
								link.setStatus(status);
								info.setMuteMic(false);
							}else {
								link.setType(type);
								link.setStatus(status);
								if(type == 1 && status == 5){
									info.setMuteMic(false);
								}
								mAdapter.notifyItemChanged(i);
							}
							break;
						}
					}
				}
			});
		} else if (TextUtils.equals(target, "update-block")) {
			// Fields are uid, muteChat, ban and muteMic. A value of -1 leaves that flag unchanged;
			// any other value is parsed as a boolean. A ban change also marks an existing link as
			// type 1. This branch runs inline and does not redraw the row.
			String[] arr = data.split("\t");
			for (int i = 0; i < mAdapter.getData().size(); i++) {
				AudienceInfo info = mAdapter.getItem(i);
				if (TextUtils.equals(arr[0], info.getUid())) {
					if(TextUtils.equals(arr[0], menuUid)){
						modal.post(null, "liveBack");
						menuUid = null;
					}
					if (!TextUtils.equals(arr[1], "-1")){
						info.setMuteChat(Boolean.parseBoolean(arr[1]));
					}
					if (!TextUtils.equals(arr[2], "-1")) {
						info.setBan(Boolean.parseBoolean(arr[2]));
						if(info.getLink() != null){
							info.getLink().setType(1);
						}
					}
					if(!TextUtils.equals(arr[3], "-1")) {
						info.setMuteMic(Boolean.parseBoolean(arr[3]));
					}
					break;
				}
			}
		} else if (TextUtils.equals(target, "call_out")) {
			// The payload is a bare uid, and nothing happens while the session is a live meeting.
			// Otherwise the row is removed and the total drops by one. For example, 8 becomes 7
			// and the tab title shows count 7; at 0 the title is posted without a count.
			final String uid = data;
			if (mLive.getSession().optBoolean("liveMeeting")) {
				return;
			}
			TaskDispatcher.post(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < mAdapter.getData().size(); i++) {
						AudienceInfo info = mAdapter.getItem(i);
						if (TextUtils.equals(uid, info.getUid())) {
							mAdapter.remove(i);
							int count = mAdapter.getTotal() - 1;
							mAdapter.setTotal(count);

							String title = null;
							if (count > 0) {
								title = String.format("%d\t在线用户(%d)", 0, mAdapter.getTotal());
							} else {
								title = "在线用户";
							}
							main.baseLayout.post(title, "$t.tab");
							break;
						}
					}
				}
			});
		} else if (TextUtils.equals(target, "update-online")) {
			// Fields are uid and a boolean telling whether the user came online. In a meeting, a
			// newcomer missing from a fully loaded list triggers a full reload through onRefresh.
			// Other cases redraw the row found by the search.
			String[] arr = data.split("\t");
			TaskDispatcher.post(new Runnable() {
				@Override
				public void run() {
					String uid = arr[0];
					boolean push = Boolean.parseBoolean(arr[1]);
					int add = -1;
					for (int i = 0; i < mAdapter.getData().size(); i++) {
						AudienceInfo info = mAdapter.getItem(i);
						if (TextUtils.equals(uid, info.getUid())) {
							add = i;
							break;
						}
					}
					if (mLive.isMeeting()) {
						if (push) {
							if (add == -1) {
								if(isLoadEnd) {
									onRefresh();
								}
							}
						} else {
							mAdapter.notifyItemChanged(add);
						}
					}else {
						mAdapter.notifyItemChanged(add);
					}
				}
			});
		} else if (TextUtils.equals(target, "update-role")) {
			// Fields are actor uid and role name. A change to the current user's own role closes
			// the view through liveBack. Pushes for the row whose action is in flight are ignored,
			// leaving its end callback to update admins and roles.
			String[] arr = data.split("\t");
			String actorId = arr[0];
			String role = arr[1];
			if (TextUtils.equals(actorId, mCoreInfo.getUid())) {
				modal.post(null, "liveBack");
			} else {
				if (isLock && selected >= 0 && selected < mAdapter.getData().size()
						&& TextUtils.equals(mAdapter.getItem(selected).getUid(), actorId)) {
					return;
				}
                if(!TextUtils.isEmpty(menuUid) && TextUtils.equals(actorId, menuUid)) {
                    modal.post(null, "liveBack");
                    menuUid = null;
                }
				for (int i = 0; i < mAdapter.getData().size(); i++) {
					AudienceInfo info = mAdapter.getItem(i);
					if (TextUtils.equals(actorId, info.getUid())) {
						// The literal string null means the role was removed. Any other role joins
						// roles, and only admin also joins admins.
						if (TextUtils.equals(role, "null")) {
							roles.remove(actorId);
							admins.remove(actorId);
						} else {
							if (!roles.contains(actorId)) {
								roles.add(actorId);
							}
							info.setAdmin(TextUtils.equals(role, "admin"));
							if (info.isAdmin() && !admins.contains(actorId)) {
								admins.add(actorId);
							}
						}
						mAdapter.notifyItemChanged(i);
						break;
					}
				}
			}
		} else if (TextUtils.equals(target, "all_mute")) {
			// Mic mute flags are cleared only when the session's muteFlag is 0, and rows are not
			// redrawn here.
			if (mLive.getSession().optInt("muteFlag") != 0) {
				return;
			}
			for (AudienceInfo info : mAdapter.getData()) {
				info.setMuteMic(false);
			}
		}
	}

	/**
	 * Picks the link request for the clicked row. It stops the link when the person is linking,
	 * and accepts when their request is pending (status 0, type 0). Otherwise it invites them,
	 * unless they are banned. For a banned person the lock is released at once and a toast is
	 * shown instead.
	 */
	private void link() {
		if (!isLock) {
			isLock = true;
			selected = clickPos;
			AudienceInfo info = mAdapter.getItem(selected);
			String uid = info.getUid();
			if (mLive.isLinking(uid)) {
				TaskDispatcher.push(new TaskSafeRef(
						this, "onStopLinkStart", new Class<?>[] { String.class },
						new Object[]{uid}, "onStopLinkEnd", new Class<?>[] { int.class }));
			} else {
				LinkInfo link = info.getLink();
				if (link != null) {
					int status = link.getStatus();
					int type = link.getType();
					if (status == 0 && type == 0) {
						TaskDispatcher.push(new TaskSafeRef(
								this, "onLinkStart", new Class<?>[] { String.class },
								new Object[]{uid}, "onLinkEnd", new Class<?>[] { int.class }));
						return;
					}else if((status == 1 || status == 4) && mLive.isLinking(info.getUid())){
						TaskDispatcher.push(new TaskSafeRef(
								this, "onStopLinkStart", new Class<?>[] { String.class },
								new Object[]{uid}, "onStopLinkEnd", new Class<?>[] { int.class }));
						return;
					}
				}
				if(info.isBan()){
					isLock = false;
					CommonUtil.toast("不能邀请已加入黑名单的用户");
				}else {
					TaskDispatcher.push(new TaskSafeRef(
							this, "onInviteStart", new Class<?>[] { String.class },
							new Object[]{uid}, "onInviteEnd", new Class<?>[] { int.class }));
				}
			}
		}
	}

	/**
	 * Accepts a pending request by sending PUT <eid>/link/<uid>?status=1.
	 */
	public Object onLinkStart(String uid) {
		JsonModal data = new JsonModal(false);
		data.put("status", 1);
		String name = String.format("%s/link/", LiveUtil.getEid()) + uid + "?";
		name = NetA2Mapper.formatUrl(name, LangUtil.toParams(data.toGeneric()));
		int status = main.getMainHttp().reqCode("live", new String[] { name }, new NetReqBody(
				"PUT", null), NetClient.AUXI_TEXT);
		return new Object[]{status};
	}

	/**
	 * On success it sets an existing link to status 1 without creating one, and does not redraw
	 * the row. Codes 2 and 3 share the same expired toast.
	 */
	public void onLinkEnd(int code) {
		isLock = false;
		if (code == 0) {
			AudienceInfo info = mAdapter.getItem(selected);
			LinkInfo linkInfo = info.getLink();
			if (linkInfo != null) {
				linkInfo.setStatus(1);
			}
		} else if (code == 1) {
			CommonUtil.toast("没有权限");
		} else if (code == 2 || code == 3) {
			CommonUtil.toast("已过期");
		} else {
			main.log.d("link error: " + code);
			CommonUtil.toast("连线失败");
		}
		selected = -1;
	}

	/**
	 * Posts remove_audience for the uid before sending PUT <eid>/link/<uid>/control?action=stop,
	 * so that notice goes out whatever the request returns.
	 */
	public Object onStopLinkStart(String uid) {
		modal.post(uid, "remove_audience");
		JsonModal data = new JsonModal(false);
		data.put("action", "stop");
		String name = String.format("%s/link/%s/control?", LiveUtil.getEid(), uid);
		name = NetA2Mapper.formatUrl(name, LangUtil.toParams(data.toGeneric()));
		int status = main.getMainHttp().reqCode("live", new String[] { name }, new NetReqBody(
				"PUT", null), NetClient.AUXI_TEXT);
		return new Object[]{status};
	}

	/**
	 * On success it clears the row's mic mute. A link in status 4 whose person is no longer
	 * linking is invited again at once. The lock is taken again and selected is kept, so
	 * onInviteEnd updates the same row. Any other existing link becomes status 5.
	 */
	public void onStopLinkEnd(int code) {
		isLock = false;
		if (code == 0) {
			AudienceInfo audience = mAdapter.getItem(selected);
			audience.setMuteMic(false);
			LinkInfo linkInfo = audience.getLink();
			if (linkInfo != null) {
				if(linkInfo.getStatus() == 4){
					if(!mLive.isLinking(audience.getUid())){
						isLock = true;
						TaskDispatcher.push(new TaskSafeRef(
								this, "onInviteStart", new Class<?>[] { String.class },
								new Object[]{audience.getUid()}, "onInviteEnd", new Class<?>[] { int.class }));
						return;
					}
				}else {
					linkInfo.setStatus(5);
				}
			}
		} else if (code == 1) {
			CommonUtil.toast("没有权限");
		} else {
			CommonUtil.toast("操作失败");
		}
		selected = -1;
	}

	/**
	 * Sends POST <eid>/link/<uid>?mode=<audio>, with audio taken from the data passed to onLoad.
	 */
	public Object onInviteStart(String uid) {
		JsonModal data = new JsonModal(false);
		data.put("mode", audio);
		String name = String.format("%s/link/", LiveUtil.getEid()) + uid + "?";
		name = NetA2Mapper.formatUrl(name, LangUtil.toParams(data.toGeneric()));
		int status = main.getMainHttp().reqCode("live", new String[] { name }, new NetReqBody("POST",
				null), NetClient.AUXI_TEXT);
		return new Object[]{status};
	}

	/**
	 * On success it records a pending invitation (status 0, type 1), creating the link object if
	 * needed. The adapter then shows the invited tip, and setLinkItem leaves that menu slot empty.
	 * Code 2 reports that the broadcast has not started.
	 */
	public void onInviteEnd(int code) {
		isLock = false;
		if (code == 0) {
			AudienceInfo info = mAdapter.getItem(selected);
			LinkInfo linkInfo = info.getLink();
			if (linkInfo == null) {
				linkInfo = new LinkInfo();
				info.setLink(linkInfo);
			}
			linkInfo.setStatus(0);
			linkInfo.setType(1);
		} else if (code == 2) {
			CommonUtil.toast("尚未开播");
		} else {
			main.log.d("invite error: " + code);
			CommonUtil.toast("邀请失败");
		}
		selected = -1;
	}

	/**
	 * Requests one page of up to 15 audiences starting at offset from, with block and link flags
	 * for each entry. reqData fills result, and both the status and result are returned for
	 * onLoadAudienceEnd(int, JsonModal).
	 */
	public Object onLoadAudienceStart() {
		JsonModal result = new JsonModal(false);

		JsonModal data = new JsonModal(false);
		data.put("withBlockFlag", true);
		data.put("withLinkFlag", true);
		data.put("from", from);
		data.put("count", 15);
		String name = LiveUtil.getEid() + "/audiences?";
		name = NetA2Mapper.formatUrl(name, LangUtil.toParams(data.toGeneric()));

		int status = main.getMainHttp().reqData("live", new String[] { name }, null, result);
		return new Object[]{status, result};
	}

	/**
	 * Always releases the lock and stops the refresh spinner. The server total is stored only for
	 * a response with from 0. Outside meetings, the session initiator is taken out of the list
	 * once, and setHasModerator lowers the stored total by one. Example: a total of 16 with the
	 * initiator on page one gives 14 rows, a stored total of 15, and from advanced by 15.
	 */
	public void onLoadAudienceEnd(int code, JsonModal result) {
		isLock = false;
		mRefresh.setRefreshing(false);
		if (code == 0) {
			if (result.optInt("from") == 0) {
				mAdapter.setTotal(result.optInt("total"));
			}
			// asModal("elements") is paired with the pop() below. Between them, length and toList
			// read the elements array, and the later total check reads the top level again.
			if (result.asModal("elements") != null) {
				if (result.length() > 0) {
					List<AudienceInfo> items = (List) result.toList(AudienceInfo.class);
					if(!mLive.isMeeting() && !mAdapter.isHasModerator()){
						for(AudienceInfo item : items){
							if(TextUtils.equals(item.getUid(), mLive.getSession().optString("initiator"))){
								mAdapter.setHasModerator(true);
								items.remove(item);
								break;
							}
						}
					}
					// A first page replaces the rows and clears isLoadEnd, while later pages
					// append. from advances by the raw element count, including a removed
					// initiator, so the next offset follows the server's paging.
					if (from == 0) {
						isLoadEnd = false;
						mAdapter.setNewData(items);
					} else {
						mAdapter.addData(items);
					}
					from += result.length();
				}
				result.pop();
			}

			// Meeting mode posts a tab-separated title to $t.tab; otherwise a plain title goes to
			// $t.title. The count appears only when the adapter total is positive.
			int count = mAdapter.getTotal();
			if (mLive.isMeeting()) {
				String title = null;
				if (count > 0) {
					title = String.format("%d\t在线用户(%d)", 0, mAdapter.getTotal());
				} else {
					title = "在线用户";
				}
				main.baseLayout.post(title, "$t.tab");
			} else {
				String title = null;
				if (count > 0) {
					title = String.format("在线观众(%d)", mAdapter.getTotal());
				} else {
					title = "在线观众";
				}
				main.baseLayout.post(title, "$t.title");
			}

			// Paging ends when the rows shown reach the server total less the removed initiator.
			// Continuing the example, 14 < 15 asks for more; the next page adds 1 row, 15 is not
			// below 15, and isLoadEnd is set.
			if (mAdapter.getData().size() < result.optInt("total") - (mAdapter.hasModerator? 1:0)) {
				mAdapter.loadMoreComplete();
			} else {
				isLoadEnd = true;
				mAdapter.loadMoreEnd(true);
			}
		} else {
			// A failed load shows the adapter's retry state. from is unchanged, so a retry asks
			// for the same offset.
			mAdapter.loadMoreFail();
		}
	}

	/**
	 * Named as the callback of the notice.event task that loadAudiences starts. A JsonModal result
	 * rebuilds roles and admins from its actor array, stores admins in the session, and queues the
	 * first page load while still holding the lock. Any other result releases the lock and stops
	 * the spinner.
	 */
	public void onEvent(Object result) {
		if (result != null && (result instanceof JsonModal)) {
			roles.clear();
			admins.clear();
			JsonModal data = (JsonModal) result;
			if (null != data.asModal("actor")) {
				if (data.length() > 0) {
					// Each non-null asModal(i) is matched by pop(), so actorId and role are read
					// from entry i. Every entry joins roles, and role 1 also joins admins.
					for (int i = 0; i < data.length(); i++) {
						if (null != data.asModal(i)) {
							String uid = data.optString("actorId");
							if (!roles.contains(uid)) {
								roles.add(uid);
							}
							if (data.optInt("role") == 1 && !admins.contains(uid)) {
								admins.add(uid);
							}
							data.pop();
						}
					}
				}
				data.pop();
			}
			mLive.setSession("admins", admins);

			TaskSafeRef task = new TaskSafeRef(this, "onLoadAudienceStart", null, null,
					"onLoadAudienceEnd", new Class<?>[] { int.class, JsonModal.class });
			TaskDispatcher.push(task);
		} else {
			isLock = false;
			mRefresh.setRefreshing(false);
		}
	}

	/**
	 * First pages go through the role fetch in onEvent, so admins and roles are current before
	 * rows bind; later pages load rows directly. Every path is skipped while the lock is held.
	 */
	private void loadAudiences() {
		if (!isLock) {
			isLock = true;
			if (from == 0) {
				JsonModal data = new JsonModal(false);
				data.put("eid", LiveUtil.getEid());
				AjwxUtil.runAjwxTask(main, "onEvent@notice.event", data, this);
			} else {
				TaskSafeRef task = new TaskSafeRef(this, "onLoadAudienceStart", null,
						null, "onLoadAudienceEnd",
						new Class<?>[] { int.class, JsonModal.class });
				TaskDispatcher.push(task);
			}
		}
	}

	/**
	 * Restarts paging from offset 0. setHasModerator(false) also lowers a positive stored total by
	 * one, which the first page's total then replaces.
	 */
	@Override
	public void onRefresh() {
		from = 0;
		mAdapter.setHasModerator(false);
		loadAudiences();
	}

	@Override
	public void onLoadMoreRequested() {
		loadAudiences();
	}

	/**
	 * Each time the view is shown it loads the next page, or the first page when from is 0.
	 */
	@Override
	public void onShow(View view) {
		loadAudiences();
	}

	/**
	 * Binds audience rows, reading the viewer's rights and link states from LiveUtil and from the
	 * shared admins and roles lists at bind time. A row changes on screen only after a notify
	 * call. It also holds the displayed total and whether the initiator was taken out of the list.
	 */
	private static class AudienceAdapter extends BaseQuickAdapter<AudienceInfo, BaseViewHolder> {

		private CoreInfo mCoreInfo;
		private LiveUtil mLive;
		private List<String> admins;
		private List<String> roles;
		private boolean hasModerator;
		private int total;


		public AudienceAdapter(CoreInfo coreInfo, LiveUtil live, List<String> admins, List<String> roles) {
			super(R.layout.item_live_audience);
			mCoreInfo = coreInfo;
			mLive = live;
			this.admins = admins;
			this.roles = roles;
		}

		/**
		 * Loads the avatar from the user's cache directory with a placeholder, and in meetings
		 * shows a 1-based order number. Linking users get the linked or in-meeting tip; for others
		 * the tip comes from link status and type. In meetings the audience label is hidden for
		 * anyone holding a role, or linking without an active status (link missing, or status not
		 * 1 or 4).
		 */
		@Override
		protected void convert(BaseViewHolder helper, AudienceInfo item) {
			Glide.with(helper.itemView.getContext())
					.load(mCoreInfo.getUserCacheDir(item.getUid(), "head/h.png"))
					.placeholder(R.drawable.default_avatar_40dp)
					.error(R.drawable.default_avatar_40dp)
					.dontAnimate()
					.into((ImageView) helper.getView(R.id.iv_avatar));
			helper.setText(R.id.tv_nickname, item.getName());
			if (mLive.isMeeting()) {
				helper.setText(R.id.tv_order,
						String.valueOf(helper.getAdapterPosition() + 1))
				.setVisible(R.id.tv_order, true);
			}
			String tips = null;
			if (mLive.isLinking(item.getUid())) {
				if (mLive.isMeeting()) {
					tips = "已入会";
				} else {
					tips = "连线中";
				}
			} else {
				LinkInfo linkInfo = item.getLink();
				if (linkInfo != null) {
					int status = linkInfo.getStatus();
					int type = linkInfo.getType();
					if (status == 0) {
						if (type == 0) {
							tips = "正在申请连线";
						} else if (type == 1) {
							tips = "已邀请连线";
						}
					} else if (status == 1 || status == 4) {
						if (mLive.isMeeting()) {
							tips = "已入会";
						} else {
							tips = "连线中";
						}
					}
				}
			}
			if(mLive.isMeeting()){
				boolean isLinkMic = false; //是否被加入到连麦列表
				if(mLive.isLinking(item.getUid())) {
					LinkInfo link = item.getLink();
					if (link != null) {
						int status = link.getStatus();
						isLinkMic = status != 1 && status != 4;
					} else {
						isLinkMic = true;
					}
				}
				if(roles.contains(item.getUid()) || isLinkMic){
					helper.setText(R.id.tv_role, null);
				}else {
					helper.setText(R.id.tv_role, "(直播观众)");
				}
			}
			// Tips and the more button show only on other users' rows, and only when the viewer is
			// a moderator or is an admin viewing a non-admin. addOnClickListener routes taps on
			// the button to onItemChildClick.
			if (!TextUtils.equals(item.getUid(), mLive.getUid()) &&
					(mLive.isModerator() || (mLive.isAdmin() && !admins.contains(item.getUid())))) {
				helper.setText(R.id.tv_tips, tips)
						.setVisible(R.id.iv_more, true)
						.addOnClickListener(R.id.iv_more);
			} else {
				helper.setText(R.id.tv_tips, null)
						.setVisible(R.id.iv_more, false);
			}
		}

		public void setAdmins(List<String> admins) {
			this.admins = admins;
		}

		public boolean isHasModerator() {
			return hasModerator;
		}

		/**
		 * Setting either value lowers a positive total by one. onLoadAudienceEnd calls this with
		 * true after removing the initiator, and onRefresh calls it with false before reloading.
		 */
		public void setHasModerator(boolean hasModerator) {
			this.hasModerator = hasModerator;
			if (total > 0) {
				total = total -1;
			}
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}
	}

	/**
	 * Row model for one audience member. The three moderation flags are toggled by the block
	 * callbacks and by pushed updates. The admin flag is set from the admins list and by role
	 * changes.
	 */
	public static class AudienceInfo extends JsonClass {

		private String uid;
		private String name;
		private boolean muteChat;
		private boolean ban;
		private boolean muteMic;  // 是否被禁麦
		private LinkInfo link;
		private boolean isAdmin;

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isMuteChat() {
			return muteChat;
		}

		public void setMuteChat(boolean muteChat) {
			this.muteChat = muteChat;
		}

		public boolean isBan() {
			return ban;
		}

		public void setBan(boolean ban) {
			this.ban = ban;
		}

		public boolean isMuteMic() {
			return muteMic;
		}

		public void setMuteMic(boolean muteMic) {
			this.muteMic = muteMic;
		}

		public LinkInfo getLink() {
			return link;
		}

		public void setLink(LinkInfo link) {
			this.link = link;
		}

		public boolean isAdmin() {
			return isAdmin;
		}

		public void setAdmin(boolean admin) {
			isAdmin = admin;
		}
	}

	/**
	 * Link state of one audience member. As used here, status 0 is pending: type 0 is a request
	 * from the member and type 1 an invitation. Status 1 or 4 counts as linked, and the stop flow
	 * sets 5. Only type and status are read in this class.
	 */
	public static class LinkInfo extends JsonClass {

		private String uid;
		private String name;
		private int type;
		private int mode;
		private int status;
		private String initiator;
		private String initiatorName;
		private String disposer;
		private String disposerName;
		private long createTime;
		private long modifyTime;
		private long linkBegin;
		private long linkEnd;

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getInitiator() {
			return initiator;
		}

		public void setInitiator(String initiator) {
			this.initiator = initiator;
		}

		public String getInitiatorName() {
			return initiatorName;
		}

		public void setInitiatorName(String initiatorName) {
			this.initiatorName = initiatorName;
		}

		public String getDisposer() {
			return disposer;
		}

		public void setDisposer(String disposer) {
			this.disposer = disposer;
		}

		public String getDisposerName() {
			return disposerName;
		}

		public void setDisposerName(String disposerName) {
			this.disposerName = disposerName;
		}

		public long getCreateTime() {
			return createTime;
		}

		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}

		public long getModifyTime() {
			return modifyTime;
		}

		public void setModifyTime(long modifyTime) {
			this.modifyTime = modifyTime;
		}

		public long getLinkBegin() {
			return linkBegin;
		}

		public void setLinkBegin(long linkBegin) {
			this.linkBegin = linkBegin;
		}

		public long getLinkEnd() {
			return linkEnd;
		}

		public void setLinkEnd(long linkEnd) {
			this.linkEnd = linkEnd;
		}
	}
}

/*
 * Runs a form page on which a user applies to join an organisation, either one picked through a
 * search page or a new one described in a section that expands on demand. onLoad does one of two
 * things: it returns early when the app settings carry an orgRegUrl, which onMessage opens on
 * "loaded", or it inflates the form and makes this object the click, text, filter and editor
 * listener for its widgets. Results from child pages and the image picker come back through
 * onMessage, which fills fields and file paths. onClick validates everything on submit and sends
 * one request, whose result code arrives in onSubmit. The fields mOrgId, mLicFile, mCerFile and
 * isLock carry the state shared between these steps.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;

/**
 * One instance is the page's agency and the listener for every wired widget, so onClick dispatches
 * on view id and afterTextChanged recomputes from both fields rather than from the edited one.
 */
public class AuxiDepEditPage implements AuxiPort, AuxiPost, View.OnClickListener, TextWatcher, InputFilter, TextView.OnEditorActionListener {
	
	private CoreActivity main;
	private FixCoreView core;
	private CoreModal modal;
	
	private boolean hideSkip; //是否隐藏继续按钮
	private String orgRegUrl; //单位注册地址
	
	/**
	 * Set just before the request is sent and cleared at the end of onSubmit, whatever the result
	 * code.
	 */
	private boolean isLock; //是否防重复提交
	private EditText mEtComment;
	/**
	 * Absolute path of the image copied into the cache for slot 0; submit is refused while it is
	 * null.
	 */
	private String mCerFile; //个人证书文件
	private EditText mEtOrg;
	private ProgressBuilder mPbTips;
	private EditText mEtJob;
	private EditText mEtName;
	/**
	 * Id of the organisation picked on the search page; null or empty means a new organisation
	 * must be described in the inflated section instead.
	 */
	private String 	mOrgId;

	private EditText mEtAddOrgType;
	private ImageView mIvAddOrgType;
	private LinearLayout mllOrgType;
	private EditText mEtNewOrgType;
	/**
	 * Set by previewImg when mSelectFile is 1 and cleared whenever setOrgCard hides the card, so a
	 * hidden card never keeps a file.
	 */
	private String mLicFile; //营业执照或许可证文件
	
	private TextView mTvAddOrg;
	private ImageView mIvAddOrg;
	private EditText mEtNewOrgName;
	private EditText mEtNewOrgAd;
	
	/**
	 * Joins the two preset job options in the job text, and is stripped from it when one of them
	 * is deselected.
	 */
	public static final String JOB_SPLIT = "、";
	/**
	 * Order matters: getOrgType turns an entry into its 1-based position, so the first is sent as
	 * 1 and the second as 2.
	 */
	public static final String[] ITEMS_TYPE = new String[] {"政府部门/事业单位", "工商企业"};
	/**
	 * 0 routes the next picked image to the certificate slot (iv_add) and 1 to the license slot
	 * (iv_img); onClick sets it before the source dialog opens.
	 */
	private int mSelectFile;
	
	/**
	 * Builds the page container first because both return paths hand it back. When user info is
	 * missing, a refresh of app settings and user is handed to TaskDispatcher.pushLatch, and the
	 * rest of this method reads the settings as they are.
	 */
	@Override public View onLoad(Object handle, int width, int height, JsonModal para) {
		this.modal = new CoreModal(handle);
		this.main = this.modal.getMain();
		
		this.core = new FixCoreView(this.main);
		this.core.setQuickGestureMode(0);
		this.core.pushBack(this);
		this.core.setAgency(this);
		
		CoreInfo info = (CoreInfo) this.main.getSetting();
		if(info.getUserInfo() == null){ //获取不到用户
			//执行数据刷新
			TaskDispatcher.pushLatch(new Runnable() {
				
				@Override public void run() {
					//刷新应用设置参数
					AccountUtil.loadApps(core.main);
					//刷新用户信息
					AccountUtil.loadUser(core.main, "4,5");
				}
				
			}, 15000L);
		}
		
		JsonModal apps = info.getUserApps();
		if(apps != null){ //读取应用配置
			this.orgRegUrl = apps.optString("orgRegUrl"); //单位注册地址
			// A non-null registration address skips the form: no layout is inflated and initView
			// never runs, so every widget field stays null and the page relies on onMessage to
			// open that address.
			if(this.orgRegUrl != null) return this.core;
		}
		
		// Read only on the form path; initView uses it to decide whether the skip link is hidden
		// or wired.
		this.hideSkip = para.optBoolean("hideSkip");
		View view = this.core.getScaledLayout(R.layout.auxi_dep_edit_page);
		this.core.setLinear((LinearLayout) view);
		
		initView();
		
		return this.core;
	}
	
	/**
	 * Must run after setLinear, since every lookup goes through core and the inflated layout.
	 */
	private void initView() {
		this.core.findViewById(R.id.btn_submit).setOnClickListener(this);
		this.mEtName = (EditText) this.core.findViewById(R.id.et_name);
		
		//创建加载提示框
		this.mPbTips = new ProgressBuilder(this.main);
		this.mEtJob = (EditText) this.core.findViewById(R.id.et_job);
		this.mEtComment = (EditText) this.core.findViewById(R.id.et_comment);
		
		this.mTvAddOrg = (TextView) this.core.findViewById(R.id.tv_add);
		this.mEtOrg = (EditText) this.core.findViewById(R.id.et_org);
		this.mIvAddOrg = (ImageView) this.core.findViewById(R.id.iv_org);
		this.mEtAddOrgType = (EditText) this.core.findViewById(R.id.et_org_type1);
		this.mIvAddOrgType = (ImageView) this.core.findViewById(R.id.iv_org_type);
		this.mllOrgType = (LinearLayout) this.core.findViewById(R.id.ll_org_type);
		
		// Both fields share afterTextChanged, which enables submit only when neither is empty.
		this.mEtName.addTextChangedListener(this);
		this.mEtJob.addTextChangedListener(this);
		// Replaces any filters set in the layout with this object's filter, which drops typed
		// spaces.
		this.mEtJob.setFilters(new InputFilter[]{this});
		
		this.mEtOrg.setOnClickListener(this);
		this.mIvAddOrg.setOnClickListener(this);
		this.mEtAddOrgType.setOnClickListener(this);
		this.mIvAddOrgType.setOnClickListener(this);
		
		this.mEtJob.setOnClickListener(this);
		this.mTvAddOrg.setOnClickListener(this);
		this.core.findViewById(R.id.ll_choose1).setOnClickListener(this);
		this.core.findViewById(R.id.ll_choose2).setOnClickListener(this);
		this.core.findViewById(R.id.ll_choose3).setOnClickListener(this);
		this.core.findViewById(R.id.iv_add).setOnClickListener(this);
		if (this.hideSkip){
			this.core.findViewById(R.id.tv_skip).setVisibility(View.GONE);
		} else {
			this.core.findViewById(R.id.tv_skip).setOnClickListener(this);
		}

		// Prefills the name with the nickname when user info is already loaded; otherwise the
		// field starts empty.
		CoreInfo info = (CoreInfo) this.main.getSetting();
		if (info.getUserInfo() != null) {
			this.mEtName.setText(info.getUserInfo().optString("nickname"));
		}
	}
	
	/**
	 * Walks up the parent chain from this activity and finishes each one until it reaches the
	 * app's root activity, which stays running. For a chain root ← A ← B started from B, B and A
	 * are finished.
	 */
	private void reLaunch() {//重新进入主页
		CoreActivity root = this.main.getAppActivity();
		for (CoreActivity prev = this.main; prev != root; prev = prev.parent) {
			prev.finish();
		}//只剩下根主页面
	}
	
	/**
	 * Dispatches on the data string sent back by this page's events or by child pages; msg is read
	 * only in the camera and gallery cases, where it holds the picked file path.
	 */
	@Override public void onMessage(View view, String msg, String data) {
		if (TextUtils.equals(data, "loaded")) {
			//重置引导页
			this.main.baseLayout.postToBehind("back", "entry");
			// Only non-null when onLoad took its early return.
			if(this.orgRegUrl != null){ //打开单位注册页
				AssistUtil.openExtUrl(this.modal.getWeb(), this.main, this.orgRegUrl);
				//注册返回路由
				this.main.setPost(null, "back");
			}
		} else if (TextUtils.equals(data, "back")) {
			this.reLaunch();
		} else if (TextUtils.equals(data, "searchOrg")) {
			//从搜索单位页面返回结果
			DepInfo depInfo = (DepInfo) this.main.getShared("org", true);
			if(depInfo != null){
				this.mEtOrg.setText(depInfo.getTitle());
				this.mOrgId = depInfo.getId();
				this.removeChoose();
			}
		} else if (TextUtils.equals(data, "createOrg")) {//转去完成创建
			this.createOrg();
		} else if (TextUtils.equals(data, "searchAd")) {
			//完成搜索选择
			DepInfo depInfo = (DepInfo) this.main.getShared("ad", true);
			if(depInfo != null){
				// substring(1) drops the first character of the id; openSearchAd and the submit
				// code prepend "/" again, so an id of "/x" shows as "x" and is sent as "/x".
				this.mEtNewOrgAd.setText(depInfo.getId().substring(1));
			}
		} else if(TextUtils.equals(data, "camera") || TextUtils.equals(data, "gallery")){
			if(msg!=null) this.previewImg(msg);
		}
	}

	/**
	 * The license card lives in the vs_more stub: the first show inflates it and wires iv_img, and
	 * later calls only toggle the grandparent of iv_img. Hiding also discards a chosen license
	 * file and restores the sample image and hint, so a hidden card never contributes licFile.
	 * Before the stub is inflated, hiding does nothing.
	 */
	private void setOrgCard(boolean bShow) {
		if(bShow){
			View iv = this.core.findViewById(R.id.iv_img);
			if(iv != null){
				((View) iv.getParent().getParent()).setVisibility(View.VISIBLE);
			}else{
				ViewStub vs = (ViewStub) this.core.findViewById(R.id.vs_more);
				vs.inflate();
				this.core.findViewById(R.id.iv_img).setOnClickListener(this);
			}
		}else{
			ImageView iv = ((ImageView) this.core.findViewById(R.id.iv_img));
			if(iv != null){
				((View) iv.getParent().getParent()).setVisibility(View.GONE);
				if(this.mLicFile != null){
					this.mLicFile = null;
					iv.setImageResource(R.drawable.audit_ex2);	
					((TextView) ((ViewGroup) iv.getParent()).getChildAt(1)).setText(R.string.audit_ex_card_hint);
				}
			}
		}
	}
	
	/**
	 * Switches the form to describing a new organisation: it drops any picked organisation and job
	 * choice, hides the type row for existing organisations, shows the license card and inflates
	 * the vs_new_org stub. The clicked link's parent row and the two rows before it in the same
	 * container are hidden, so the layout must keep those two rows directly above.
	 */
	private void initNewOrgView(View v){
		this.removeChoose();
		this.mllOrgType.setVisibility(View.GONE);
		if(this.mOrgId != null) this.mOrgId = null;
		
		this.setOrgCard(true);
		ViewStub vs = (ViewStub) this.core.findViewById(R.id.vs_new_org);
		vs.inflate();
		
		ViewGroup llc = (ViewGroup) v.getParent();
		ViewGroup llp = (ViewGroup) llc.getParent();
		int idx = llp.indexOfChild(llc);
		llc.setVisibility(View.GONE);
		llp.getChildAt(idx - 1).setVisibility(View.GONE);
		llp.getChildAt(idx - 2).setVisibility(View.GONE);
		
		this.core.findViewById(R.id.iv_expand_type).setOnClickListener(this);
		this.core.findViewById(R.id.iv_expand_ad).setOnClickListener(this);
		
		this.mEtNewOrgName = (EditText) this.core.findViewById(R.id.et_org_name);
		this.mEtNewOrgType = (EditText) this.core.findViewById(R.id.et_org_type);
		this.mEtNewOrgType.setOnClickListener(this);
		this.mEtNewOrgAd = (EditText) this.core.findViewById(R.id.et_org_ad);
		this.mEtNewOrgAd.setOnClickListener(this);
		
		//新创建单位则焦点来到名称输入框
		this.mEtNewOrgName.requestFocus();
		this.mEtNewOrgName.setOnEditorActionListener(this);
		//直接弹出键盘
		InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.mEtNewOrgName, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Reuses the add link's click path, so a "createOrg" message builds the new-organisation
	 * section exactly as a tap on tv_add would.
	 */
	private void createOrg(){
		this.mTvAddOrg.performClick();
	}

	/**
	 * Toggles one of the two preset job options; a non-null tag marks an option as selected.
	 * Selecting clears the last sibling (the free-text option); the job then becomes both labels
	 * joined by JOB_SPLIT when the siblings at count-3 and count-2 are both selected, or this
	 * label alone otherwise. Deselecting removes this label and every separator from the job text:
	 * with labels A and B, "A、B" minus A gives "B". The job field stays hidden in both cases.
	 */
	private void setChoose(View v){
		if(v.getTag() != null){
			LinearLayout ll = (LinearLayout) v;
			ll.setTag(null);
			((ImageView) ll.getChildAt(0)).setImageResource(R.drawable.radio_off);
			String val = ((TextView) ll.getChildAt(1)).getText().toString();
			
			val = this.mEtJob.getText().toString().replace(val, "").replace(JOB_SPLIT, "");
			
			this.mEtJob.setText(val);
			this.mEtJob.setVisibility(View.GONE);
		}else{
			ViewGroup parent = (ViewGroup) v.getParent();
			//撤销其它选择
			LinearLayout other = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
			if(other.getTag() != null){
				other.setTag(null);
				((ImageView) other.getChildAt(0)).setImageResource(R.drawable.radio_off);
			}
			
			LinearLayout ll = (LinearLayout) v;
			ll.setTag(true);
			((ImageView) ll.getChildAt(0)).setImageResource(R.drawable.radio_on_f);
			
			LinearLayout ll1 = (LinearLayout) parent.getChildAt(parent.getChildCount() - 3);
			LinearLayout ll2 = (LinearLayout) parent.getChildAt(parent.getChildCount() - 2);
			String val;
			if(ll1.getTag() != null && ll2.getTag() != null){
				val = ((TextView) ll1.getChildAt(1)).getText().toString();
				String val2 = ((TextView) ll2.getChildAt(1)).getText().toString();
				val += JOB_SPLIT + val2;
				
				this.mEtJob.setText(val);
				this.mEtJob.setVisibility(View.GONE);
			}else{
				val = ((TextView) ll.getChildAt(1)).getText().toString();
				this.mEtJob.setText(val);
				this.mEtJob.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Every option row from child index 2 onward is cleared, this one is marked, and the job field
	 * is emptied and shown for typing. A click while it is already selected changes nothing.
	 */
	private void setOtherChoose(View v){
		if(v.getTag() == null){
			ViewGroup parent = (ViewGroup) v.getParent();
			//撤销其它选择
			for(int i = 2; i< parent.getChildCount(); i++){
				LinearLayout ll = (LinearLayout) parent.getChildAt(i);
				if(ll.getTag() != null){
					ll.setTag(null);
					((ImageView) ll.getChildAt(0)).setImageResource(R.drawable.radio_off);
				}
			}
			
			LinearLayout ll = (LinearLayout) v;
			ll.setTag(true);
			((ImageView) ll.getChildAt(0)).setImageResource(R.drawable.radio_on_f);
			this.mEtJob.setText("");
			this.mEtJob.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears each selected option row (children from index 2 on, found through ll_choose1's
	 * parent); the job text is emptied and hidden only when at least one row was selected.
	 */
	private void removeChoose(){
		View v = this.core.findViewById(R.id.ll_choose1);
		ViewGroup parent = (ViewGroup) v.getParent();
		for(int i = 2; i< parent.getChildCount(); i++){
			LinearLayout ll = (LinearLayout) parent.getChildAt(i);
			if(ll.getTag() != null){
				ll.setTag(null);
				((ImageView) ll.getChildAt(0)).setImageResource(R.drawable.radio_off);
				this.mEtJob.setVisibility(View.GONE);
				this.mEtJob.setText("");
			}
		}
	}
	
	/**
	 * The dialog answers through onSelectImg, which is named as a string, so renaming that method
	 * or changing its parameters breaks the link.
	 */
	private void selectImg(View v){
		AssistUtil.buildDialog(this.main)
		.setItems(new String[]{"相册", "拍照"}, new EventReflex(this, "onSelectImg"))
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * When the matching permission is held, item 0 opens the gallery and item 1 the camera;
	 * otherwise grant is called with the same dialog and index so the choice can be retried.
	 */
	public void onSelectImg(DialogInterface dialog, int which) {//依次尝试选择相册、拍照功能的存储权限
		if(which == 0){
			if(!GrantPermission.isGrantedStorage(this.main)) this.grant(dialog, which);
			else ChatGallery.matisse(this.main, 1, false);
		}else if(which == 1){
			if(!GrantPermission.isGrantedCamera(this.main)) this.grant(dialog, which);
			else ChatCamera.record(this.main, 3, false);
		}
	}
	
	/**
	 * Gives TaskDispatcher.pushSafeRef the names and parameter types of onGrant and onSelectImg,
	 * with the arguments for onGrant. Both methods are public and referenced by these strings, so
	 * their signatures must match the Class arrays here.
	 */
	private void grant(DialogInterface dialog, int which){
		//如果没有权限，则先考虑申请并重新尝试
		TaskDispatcher.pushSafeRef(this, 
				"onGrant", new Class<?>[]{DialogInterface.class, int.class}, new Object[]{dialog, which}, 
				"onSelectImg", new Class<?>[]{DialogInterface.class, int.class} );
	}
	
	/**
	 * Runs the permission check for the chosen item, storage for 0 and camera for 1. On success it
	 * returns the dialog and index as an array shaped like onSelectImg's parameters; otherwise it
	 * returns null, as it does for any other index.
	 */
	public Object onGrant(DialogInterface dialog, int which) {
		boolean ok = false;
		if (which == 0) {
			if(GrantPermission.checkStorage(this.main, true)) ok = true;
		} else if (which == 1) {
			if(GrantPermission.checkCamera(this.main, true)) ok = true;
		}

		return ok ? new Object[]{dialog, which} : null;
	}
	
	/**
	 * Copies the picked image into the cache as "audit" + mSelectFile + the source suffix;
	 * "/p/q.png" picked for the license becomes audit1.png, and a path without '.' gets ".jpg".
	 * Each slot has a fixed cache name, so a new pick overwrites the last one, and Glide skips its
	 * memory and disk caches to avoid showing the older image under the same path. A failed copy
	 * leaves the slot and its path field unchanged.
	 */
	private void previewImg(String path){//调整LIB+CER中的一个文件
		String suffix = ".jpg";//缺省的文件后缀
		int last = path.lastIndexOf('.');
		if(last != -1) suffix = path.substring(last);
		File src = new File(path);
		File dst = new File(
				AssistUtil.getCachePath(this.main, "audit" + this.mSelectFile + suffix));
		
		if (DataUtil.copyFile(src, dst)){
			ImageView iv;
			if(this.mSelectFile == 1) {
				iv = (ImageView) this.core.findViewById(R.id.iv_img);
				this.mLicFile = dst.getAbsolutePath();
			}
			else {
				iv = (ImageView) this.core.findViewById(R.id.iv_add);
				this.mCerFile = dst.getAbsolutePath();
			}
			
			Glide.with(this.main).load(dst)
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.dontAnimate().into(iv);
			// Child 1 of the image's parent is the hint label; setOrgCard writes the default hint
			// back into the same place.
			ViewGroup parent = (ViewGroup) iv.getParent();
			((TextView) parent.getChildAt(1)).setText("点击修改");
		}
		
	}
	
	private void selectType(View v){
		AssistUtil.buildDialog(this.main)
		.setItems(ITEMS_TYPE, new EventReflex(this, "onSelectType"))
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * Writes the same choice into each type field that exists, so one dialog serves both the type
	 * row for existing organisations and the new-organisation section.
	 */
	public void onSelectType(DialogInterface dialog, int which) {
		if(this.mEtNewOrgType != null) this.mEtNewOrgType.setText(ITEMS_TYPE[which]);
		if(this.mEtAddOrgType != null) this.mEtAddOrgType.setText(ITEMS_TYPE[which]);
	}
	
	/**
	 * Returns true for an empty string; submit checks emptiness first, so only non-empty names
	 * reach it.
	 */
	private boolean isAllDigit(String input) {
		for (int i = 0; i < input.length(); i++) {
			if(!Character.isDigit(input.charAt(i))) return false;
		}
		return true;
	}
	
	/**
	 * Maps a type label to its 1-based position in ITEMS_TYPE, so "工商企业" gives 2; any other text,
	 * including an empty field, gives 0.
	 */
	private int getOrgType(String type){
		for(int i=0; i<ITEMS_TYPE.length; i++) {
			if(ITEMS_TYPE[i].equals(type)) return i + 1;
		}
		return 0;
	}
	
	/**
	 * The submit case validates in a fixed order and stops at the first failure with a toast, so
	 * each tap shows at most one message.
	 */
	@Override public void onClick(View v) {
		switch(v.getId()){
			case R.id.et_org_type1:
			case R.id.iv_org_type:
				this.selectType(v);
				break;
			case R.id.et_org:
			case R.id.iv_org:
				this.openSearchOrg();
				break;
				//添加新单位
			case R.id.tv_add:
				this.initNewOrgView(v);
				break;
				//职业选择
			case R.id.ll_choose1:
			case R.id.ll_choose2:
				this.setChoose(v);
				break;
			case R.id.ll_choose3:
				this.setOtherChoose(v);
				break;
				//添加个人工牌或名片
			case R.id.iv_add:
				this.mSelectFile = 0;
				this.selectImg(v);
				break;
				//提交
			case R.id.btn_submit:
				// A tap while a request is in flight only shows a toast; onSubmit clears isLock.
				if(this.isLock){
					CommonUtil.toast("提交中...");
					break;
				}
				
				// With no picked organisation, the new-organisation section must exist and be
				// filled, and a license file is required whatever the job.
				if(TextUtils.isEmpty(this.mOrgId)){
					if(this.mEtNewOrgName == null){
						CommonUtil.toast("请选择或创建单位");
						break;
					}
					if(this.mEtNewOrgName.length() == 0) {
						CommonUtil.toast("请输入单位名称");
						break;
					}
					if(this.mEtNewOrgType.length() == 0) {
						CommonUtil.toast("请选择单位类型");
						break;
					}
					if(this.mEtNewOrgAd.length() == 0) {
						CommonUtil.toast("请选择行政区域");
						break;
					}
					if(TextUtils.isEmpty(this.mLicFile)) {
						CommonUtil.toast("请上传营业执照副本");
						break;
					}
				}
				
				String name = this.mEtName.getText().toString();
				String job = this.mEtJob.getText().toString();
				String comment = this.mEtComment.getText().toString();
				
				if(TextUtils.isEmpty(name)) {
					CommonUtil.toast("姓名不能为空");
					break;
				}
				
				if(this.isAllDigit(name)){
					CommonUtil.toast("姓名不能全为数字");
					break;
				}
				
				if(TextUtils.isEmpty(job)) {
					CommonUtil.toast("职务不能为空");
					break;
				}
				
				// For a picked organisation the license is needed only when the job contains 法人,
				// matching the card that afterTextChanged shows for that job.
				if(job.contains("法人")) {//法人岗位要求上传营业执照
					if(this.mLicFile == null){
						CommonUtil.toast("请上传营业执照副本");
						break;
					}
				}
					
				if(this.mCerFile == null){
					CommonUtil.toast("请上传个人工牌或名片");
					break;
				}
				
				// The lock is set and the button disabled before the request starts, so no further
				// tap can send a duplicate.
				this.mPbTips.show("提交中...");
				this.core.findViewById(R.id.btn_submit).setEnabled(false);
				this.isLock = true;
				
				JsonModal jsonModal = new JsonModal(false);
				// A new organisation is sent with the fixed orgId string plus its own title,
				// numeric type, area with the leading '/' restored, and license; a picked one
				// sends its id and a license only if one was chosen.
				if(TextUtils.isEmpty(this.mOrgId)){
					jsonModal.put("orgId", "cn-auditor-group");
					jsonModal.put("orgTitle", this.mEtNewOrgName.getText().toString());
					jsonModal.put("orgType", this.getOrgType(this.mEtNewOrgType.getText().toString()));
					jsonModal.put("govArea", "/" + this.mEtNewOrgAd.getText().toString());
					jsonModal.put("licFile", this.mLicFile); //营业执照
				}else{
					jsonModal.put("orgId", this.mOrgId);
					if(this.mLicFile != null) //营业执照
						jsonModal.put("licFile", this.mLicFile);
				}
				
				jsonModal.put("name", name);
				jsonModal.put("certFile", this.mCerFile);
				jsonModal.put("jobTitle", job);
				if(!TextUtils.isEmpty(comment)) jsonModal.put("comment", comment);
				
				// The part before '@' matches onSubmit on this object, which handles the result
				// code.
				AjwxUtil.runAjwxTask(this.main, "onSubmit@user.applyForJoining", jsonModal, this);
				break;
			// The skip link on the form and the enter button on the success layout both leave
			// through reLaunch.
			case R.id.tv_skip:
			case R.id.btn_enter:
				this.reLaunch();
				break;
			case R.id.et_org_type:
			case R.id.iv_expand_type:
				this.selectType(v);
				break;
			case R.id.et_org_ad:
			case R.id.iv_expand_ad:
				this.openSearchAd();
				break;
			case R.id.iv_img:
				this.mSelectFile = 1;
				this.selectImg(v);
				break;
		}
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	/**
	 * Runs for edits to both name and job, including text set by the option handlers. For a picked
	 * organisation it also shows the license card while the job contains 法人 and hides and clears
	 * it otherwise; for a new organisation the card stays shown.
	 */
	@Override public void afterTextChanged(Editable s) {
		if(this.mEtName.length() > 0 && this.mEtJob.length() > 0)
			this.core.findViewById(R.id.btn_submit).setEnabled(true);
		else this.core.findViewById(R.id.btn_submit).setEnabled(false);
		//根据职务选择确定是否要上传营业执照,凭法人资格直接入群
		if(this.mOrgId != null){
			this.setOrgCard(this.mEtJob.getText().toString().contains("法人"));
		}
	}

	/**
	 * Returns "" to drop an insert equal to a single space and null to keep any other input as
	 * typed, so pasted text that contains spaces still passes.
	 */
	@Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		//限制不能输入空格键
		return source.equals(" ") ? "" : null;
	}
	
	/**
	 * Fires for any editor action on the new name field. A name ending in one of the listed
	 * suffixes gets the business type, and other names leave the type as it was. Returning false
	 * lets the default action still run.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {//新创建名称回车后根据后缀判断是否企业
		String name = this.mEtNewOrgName.getText().toString();
		if(name.endsWith("公司") || name.endsWith("厂") || name.endsWith("集团") || name.endsWith("事务所"))
			this.mEtNewOrgType.setText("工商企业");
		return false;
	}
	
	/**
	 * When an organisation is already picked, it is shared under "org" with its id, title and, if
	 * known, its type; onMessage reads the same key when the search page answers.
	 */
	private void openSearchOrg(){
		JsonModal para = new JsonModal(false);
		para.put("entry", "searchOrg");
		
		if(this.mOrgId != null){
			DepInfo depInfo = new DepInfo(this.mOrgId, this.mEtOrg.getText().toString());
			int type;
			if(this.mEtAddOrgType != null) {
				type = this.getOrgType(this.mEtAddOrgType.getText().toString());
				if(type != 0) depInfo.setType(type);
			}
			this.main.setShared("org", depInfo);
		}
		
		// Type 0 is sent when the type field is empty or unmatched.
		para.put("orgType", this.getOrgType(this.mEtAddOrgType.getText().toString()));
		
		JsonModal header = new JsonModal(false);
		header.put("key", "AuxiTitleBarT9");
		header.put("entry", "search");
		header.put("text", "搜索单位（至少2个关键字）");
		
		FixUtil.openCustomFadePage(this.modal.getWeb(), AuxiSearchOrgPage.class, null, header, para);
	}
	
	/**
	 * Passes the current area with its '/' prefix restored, or no "ad" value when the field is
	 * empty.
	 */
	private void openSearchAd(){
		JsonModal para = new JsonModal(false);
		para.put("entry", "searchAd");
		String tmp = this.mEtNewOrgAd.getText().toString();
		if(tmp.length() > 0) {
			para.put("ad", "/" + tmp);
		}
		//打开搜索页
		FixUtil.openFadePage(this.modal.getWeb(), AuxiSearchAdPage.class, (String) null, "选择行政区域", para);
	}

	//提交结果
	public void onSubmit(Object code){
		// Hides the progress and re-enables submit before handling the code. Code 0 replaces the
		// whole form with the success layout, whose enter button is wired to this object; 1, 2, 3
		// and 101 show specific toasts, and any other value shows a network message.
		this.mPbTips.hide();
		this.core.findViewById(R.id.btn_submit).setEnabled(true);
		
		switch ((Integer) code) {
			case 0: //操作成功
				this.core.removeAllViews();
				View view = this.core.getScaledLayout(R.layout.auxi_dep_edit_success);
				view.findViewById(R.id.btn_enter).setOnClickListener(this);
				this.core.addView(view);
				break;
			case 1:
				CommonUtil.toast("企业不存在");
				break;
			case 2:
				CommonUtil.toast("已经加入该企业");
				break;
			case 3:
				CommonUtil.toast("已经提交过申请，请等待审批");
				break;
			case 101:
				CommonUtil.toast("文件上传失败，请稍后再试");
				break;
			default:
				CommonUtil.toast("网络好像有问题，请稍后再试");
				break;
		}
		// Reached for every code, so a failed request can be retried; after success the form is
		// gone, but the lock is cleared as well.
		this.isLock = false;
	}

	/**
	 * Plain value holder exchanged with the search pages through the shared store under "org" and
	 * "ad"; this page reads only id and title and sets type.
	 */
	public static class DepInfo extends JsonClass {
		private String id;
		private String title;
		private int showOrder;
		private int type;
		private String govArea;
		private String govBranch;
		private String labels;
		
		public DepInfo(){}
		
		public DepInfo(String id, String title){
			this.setId(id);
			this.setTitle(title);
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getShowOrder() {
			return showOrder;
		}

		public void setShowOrder(int showOrder) {
			this.showOrder = showOrder;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getGovArea() {
			return govArea;
		}

		public void setGovArea(String govArea) {
			this.govArea = govArea;
		}

		public String getGovBranch() {
			return govBranch;
		}

		public void setGovBranch(String govBranch) {
			this.govBranch = govBranch;
		}

		public String getLabels() {
			return labels;
		}

		public void setLabels(String labels) {
			this.labels = labels;
		}
		
	}
	
}

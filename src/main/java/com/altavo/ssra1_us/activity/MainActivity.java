/*
 * Hosts the two main tabs, a device list and a personal page, and a popup that lists devices with
 * pending firmware updates or shows a three-page guide. initView must run before initFragment,
 * because the device listener set up there fills the lists and badge that initView creates. Each
 * time DeviceFragment reports its list, one cloud OTA check is started per device; a shared
 * counter finds the last answer, which sets the badge and may open the popup once. The popup is
 * built lazily on first show. A QR scan result handed back to this activity is bound as a share
 * code.
 */
package com.altavo.ssra1_us.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACOTACheckInfo;
import com.accloud.service.ACOTAUpgradeInfo;
import com.accloud.service.ACUserDevice;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.adapter.UpdateListAdapter;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.fragment.DeviceFragment;
import com.altavo.ssra1_us.fragment.PersonalFragment;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private final String TAG = MainActivity.class.getSimpleName();
	private TextView tv_device, tv_personal, tv_point, tv_title,tv1, tv2, tv3;
	private RelativeLayout rl_device, rl_personal;
	private ImageView image_device, image_personal, image_add, image_news;
	private FragmentManager fm;
	private DeviceFragment deviceFragment;
	private PersonalFragment personalFragment;
	/**
	 * View id of the selected tab, either R.id.rl_device or R.id.rl_personal; transformUi compares
	 * against it. Stays -1 until initView runs.
	 */
	private int current = -1;
	public static final String PER_FRAGMENT_TAG = "PersonalFragment";
	public static final String DEV_FRAGMENT_TAG = "DeviceFragment";
	private PopupWindow updatePop;
	private List<ACUserDevice> devNeedUpdate;
	private UpdateListAdapter adapter;
	private List<ACUserDevice> myDevices;
	private RecyclerView recyclerView;
	private LinearLayout ll_nav;
	private ViewPager viewPager;
	private LayoutInflater inflater;
	private View view1, view2, view3;
	private List<View> viewList;
	private int screenWidth;
	private int statusBarHeight;
	/**
	 * Set once the popup has opened automatically after an OTA round, so later rounds only update
	 * the badge.
	 */
	public boolean isAutoShowed;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means the first
	 * press always shows it.
	 */
	private long exitTime=0;
	/**
	 * Number of OTA callbacks, success or error, returned in the current round; reset to 0
	 * whenever a new device list arrives.
	 */
	private int otaChecked;
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//软键盘弹出时平移布局
		setContentView(R.layout.activity_main);
		initView();
		initFragment();//初始化显示DeviceFragment

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Measured only once, on the first focus gain, because the window and its dimensions are
		// available by then; later focus changes keep the stored values.
		if(hasFocus && screenWidth ==0){
			screenWidth = getResources().getDisplayMetrics().widthPixels - 60;//获得屏幕宽度
			statusBarHeight = getStatusBarHeight();
			MyLog.e(TAG,"onWindowFocusChanged screenWidth = " +screenWidth + " statusBarHeight = " +statusBarHeight);
		}
	}
	/**
	 * 判断是否是第一次开启应用
	 */
	public void judgeIsFirst() {
		// 读取flag，判断是否第一次启动应用
		boolean isFirstOpen = SpUtils.getBoolean(context, "isFirst");
		if (!isFirstOpen) {
			SpUtils.saveBoolean(context, "isFirst",true);
		}
	}

	private void initFragment() {
		deviceFragment = new DeviceFragment();
		personalFragment = new PersonalFragment();
		fm = getSupportFragmentManager();//初始化FragmentManager支持工具
		FragmentTransaction ft = fm.beginTransaction();
		// Both fragments are added once and only hidden or shown afterwards, so switching tabs
		// keeps each fragment's state instead of recreating it.
		ft.add(R.id.container,deviceFragment,DEV_FRAGMENT_TAG);
		ft.add(R.id.container,personalFragment,PER_FRAGMENT_TAG);
		ft.hide(personalFragment).show(deviceFragment).commit();
		deviceFragment.setDeviceChangeListener(new DeviceFragment.DeviceListener(){
			@Override
			public void deviceListChange(List<ACUserDevice> deviceList) {
				// Each new list starts a fresh round, so earlier results are cleared and the
				// counter reset before any new check can return.
				myDevices.clear();
				devNeedUpdate.clear();
				otaChecked = 0;
				myDevices.addAll(deviceList);
				// With no devices no OTA callback will ever fire, so the badge has to be hidden
				// here directly.
				if(deviceList.size() == 0){//如果无设备，清空更新状态提醒
					tv_point.setVisibility(View.GONE);
				}else {
					for(int i = 0; i < deviceList.size() ;i++){
						checkOtaUpdate(deviceList, i);
					}
				}
			}
		});
	}



	private void initView() {
		context = MainActivity.this;
		inflater = LayoutInflater.from(context);
		devNeedUpdate = new ArrayList<>();
		myDevices = new ArrayList<>();
		viewList = new ArrayList<>();
		rl_device = findViewById(R.id.rl_device);
		rl_personal = findViewById(R.id.rl_personal);
		image_device = findViewById(R.id.image_device);
		image_personal = findViewById(R.id.image_personal);
		image_add = findViewById(R.id.image_add);
		image_news = findViewById(R.id.image_news);
		tv_device = findViewById(R.id.tv_device);
		tv_personal = findViewById(R.id.tv_personal);
		tv_title = findViewById(R.id.tv_title);
		tv_point = findViewById(R.id.tv_point);
		rl_personal.setOnClickListener(this);
		rl_device.setOnClickListener(this);
		image_add.setOnClickListener(this);
		image_news.setOnClickListener(this);
		image_device.setSelected(true);
		tv_device.setSelected(true);
		current = R.id.rl_device;
	}


	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()){
			case R.id.rl_device:
				transformUi(R.id.rl_device);
				break;
			case R.id.rl_personal:
				transformUi(R.id.rl_personal);
				break;
			case R.id.image_add:
				if (!AC.accountMgr().isLogin()) {
					intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					return;
				}
				if(WifiUtils.isWifiConnected(context)){
					intent = new Intent(this, SelectActivity_.class);
					startActivity(intent);
				}else {
					intent = new Intent(this, WifiActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.image_news:
				showUpdatePop();
				break;
		}
	}

	/**
	 * Starts one asynchronous OTA check for the device at `position`. Devices that report an
	 * update are appended to `devNeedUpdate`, and the final tally is handled in the callbacks
	 * below. The device is taken now: the list may be refreshed before the answer comes.
	 */
	public void checkOtaUpdate(List<ACUserDevice> deviceList,final int position) {
		final ACUserDevice device = deviceList.get(position);
		// Captured per call, so each callback compares the shared otaChecked against the list size
		// when the round started.
		final int count = deviceList.size();
		AC.otaMgr().checkUpdate(
				device.getSubDomain(),
				new ACOTACheckInfo(device.getDeviceId(),
						2),
				new PayloadCallback<ACOTAUpgradeInfo>() {
					@Override
					public void error(ACException e) {
						// The badge and the automatic popup are driven only by the last callback
						// to return, whatever its index. They appear only if at least one device
						// was found to need an update by then. The popup opens automatically at
						// most once per activity, because `isAutoShowed` stays true afterwards.
						if(++otaChecked == count && devNeedUpdate.size() > 0){
							tv_point.setVisibility(View.VISIBLE);
							tv_point.setText(String.valueOf(devNeedUpdate.size()));
							if(!isAutoShowed){
								showUpdatePop();
								isAutoShowed = true;
							}
						}else if(otaChecked == count){
							tv_point.setVisibility(View.GONE);
						}
					}

					@Override
					public void success(ACOTAUpgradeInfo acotaUpgradeInfo) {

						// Only a successful answer that reports an update adds the device. Errors
						// still count toward the tally, so a failing device cannot hold back the
						// badge. For example, with three devices where one errors and one has an
						// update, the third callback sees otaChecked 3 equal count 3 and shows
						// "1".
						if (acotaUpgradeInfo.isUpdate()) {
							devNeedUpdate.add(device);
						}
						if(++otaChecked == count && devNeedUpdate.size() > 0){
							tv_point.setVisibility(View.VISIBLE);
							tv_point.setText(String.valueOf(devNeedUpdate.size()));
							if(!isAutoShowed){
								showUpdatePop();
								isAutoShowed = true;
							}
						}else if(otaChecked == count){
							tv_point.setVisibility(View.GONE);
						}
					}
				});
	}


	public void showUpdatePop(){
		// The popup and its views are built only on the first call. recyclerView, viewPager and
		// ll_nav are assigned in initMenuView, so they are valid only after this block has run
		// once.
		if(updatePop == null){
			View view = LayoutInflater.from(context).inflate(R.layout.layout_popup_update, null);
			int width = WindowManager.LayoutParams.MATCH_PARENT;
			int height = DisplayUtil.dip2px(context,300);
			updatePop = new PopupWindow(view,width,height);
			// An empty background drawable is set together with outside-touchable and focusable,
			// so a tap outside the popup dismisses it.
			updatePop.setBackgroundDrawable(new BitmapDrawable());//空白
			initMenuView(view);
			updatePop.setOutsideTouchable(true);
			updatePop.setFocusable(true);
			updatePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// After dismissal the content returns to the update list on the first guide
					// page, so the next opening starts from the list.
					recyclerView.setVisibility(View.VISIBLE);
					ll_nav.setVisibility(View.GONE);
					viewPager.setVisibility(View.GONE);
					viewPager.setCurrentItem(0);
				}
			});
		}
		// When no device needs an update, the popup shows the guide pager and its dots instead of
		// an empty list.
		if(devNeedUpdate.size()>0){
			recyclerView.setVisibility(View.VISIBLE);
		}else {
			recyclerView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			ll_nav.setVisibility(View.VISIBLE);
		}
		// Calling this again while the popup is open only switches the visible content; the list
		// is refreshed and the popup placed only when it is not already showing.
		if(!updatePop.isShowing()){
			adapter.notifyDataSetChanged();
			// getStatusBarHeight returns 0 when the system dimension is not found, and 0 is also
			// the value before the window first gains focus; 75 pixels is used instead in both
			// cases.
			if(statusBarHeight == 0){
				statusBarHeight = 75;
			}
			updatePop.showAtLocation(image_news, Gravity.START | Gravity.TOP,30,statusBarHeight+115);
		}
	}
	public void initMenuView(View contentView) {
		recyclerView = contentView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The adapter is given devNeedUpdate, and showUpdatePop calls notifyDataSetChanged before
		// showing, so the list reflects the latest OTA round.
		adapter = new UpdateListAdapter(context,devNeedUpdate);
		recyclerView.setAdapter(adapter);
		adapter.setOnClickListener(new UpdateListAdapter.OnClickListener() {
			@Override
			public void onContentClick( int position) {
				recyclerView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				ll_nav.setVisibility(View.VISIBLE);
			}
		});
		ll_nav = contentView.findViewById(R.id.ll_nav);
		viewPager = contentView.findViewById(R.id.viewPager);
		view1 = inflater.inflate(R.layout.view1, null);
		view2 = inflater.inflate(R.layout.view2, null);
		view3 = inflater.inflate(R.layout.view3, null);
		setIcon(view3);

		// These three dots come from the popup content, not from the inflated pages. The tv3
		// inside view3 that setIcon edits is a separate view.
		tv1 = contentView.findViewById(R.id.tv1);
		tv2 = contentView.findViewById(R.id.tv2);
		tv3 = contentView.findViewById(R.id.tv3);
		// Pages are added only here, and this method runs only once because the popup is created
		// once, so the pager always has three pages.
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewPager.setAdapter(new MyPageAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				showNav(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	public void setIcon(View view3) {
		// index is the character position in the view3_text_3 string that the settings icon
		// replaces, chosen by the device language; other languages use 10. For German the span
		// covers characters 20 to 21, so the 21st character is drawn as the icon.
		int index = 10;
		String lan = Locale.getDefault().getLanguage();
		if(lan.equals("de")){
			index = 20;
		}else if(lan.equals("cs")){
			index = 16;
		}else if(lan.equals("es")||lan.equals("it")){
			index = 17;
		}else if(lan.equals("fr")){
			index = 24;
		}else if(lan.equals("nl")||lan.equals("pl")){
			index = 12;
		}else if(lan.equals("pt")){
			index = 14;
		}
		TextView tv_txt = view3.findViewById(R.id.tv3);
		SpannableString spannableString = new SpannableString(getString(R.string.view3_text_3));
		Drawable drawable = getResources().getDrawable(R.drawable.icon_setting);
		// ImageSpan needs explicit bounds; the drawable's own intrinsic size is used.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		spannableString.setSpan(span, index, index + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv_txt.setText(spannableString);
	}

	public void showNav(int position) {
		// All three dots are reset first, then only the selected page's dot is marked. Any
		// position other than 0 or 1 marks the third dot.
		tv1.setBackgroundResource(R.drawable.dian_bai);
		tv2.setBackgroundResource(R.drawable.dian_bai);
		tv3.setBackgroundResource(R.drawable.dian_bai);
		if(position == 0){
			tv1.setBackgroundResource(R.drawable.dian_hei);
		}else if(position == 1){
			tv2.setBackgroundResource(R.drawable.dian_hei);
		}else{
			tv3.setBackgroundResource(R.drawable.dian_hei);
		}
	}

	public void transformUi(int id) {
		// Only two tabs exist, so when id differs from current the target is always the other tab.
		// isDevice describes the tab being left. For example, leaving the device tab selects the
		// personal icons, shows the personal-center title, hides the add button and swaps the
		// fragments.
		FragmentTransaction ft = fm.beginTransaction();
		if(id == current){
			return;
		}
		boolean isDevice = current == R.id.rl_device;
		image_device.setSelected(!isDevice);
		image_personal.setSelected(isDevice);
		tv_device.setSelected(!isDevice);
		tv_personal.setSelected(isDevice);
		tv_title.setText(isDevice ? getString(R.string.main_aty_per_center) : getString(R.string.main_aty_my_dev));
		image_add.setVisibility(isDevice ? View.GONE : View.VISIBLE);//显示隐藏添加按钮
		current = id;
		ft.hide(isDevice ? deviceFragment : personalFragment).show(isDevice ? personalFragment : deviceFragment);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The ZXing helper returns null for request codes that are not its own; those results go
		// to the superclass instead.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		MyLog.e(TAG,"onActivityResult result = " +result);
		if (result != null) {
			String shareCode = result.getContents();
			MyLog.e(TAG,"onActivityResult shareCode = " +shareCode);
			// An empty or missing scan result is ignored; only non-empty contents are sent to the
			// cloud as a share code.
			if (!TextUtils.isEmpty(shareCode)) {
				bindDevice(shareCode);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	public void bindDevice(final String shareCode){
		AC.bindMgr().bindDeviceWithShareCode(shareCode, new PayloadCallback<ACUserDevice>() {

			public void success(ACUserDevice userDevice){
				ToastUtils.showToast(context,getString(R.string.add_aty_bind_suc));
			}

			public void error(ACException e){
				ToastUtils.showToast(context,getString(R.string.main_aty_bind_fail));
			}
		});
	}
	/**
	 * The pages are inflated once and kept in viewList; each view is also its own key, so
	 * isViewFromObject compares by identity.
	 */
	public class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Two back presses within 2000 ms close the activity. A first press at t shows the
			// toast; a second at t+1500 finishes, but one at t+2500 shows the toast again and
			// restarts the window.
			if ((System.currentTimeMillis()-exitTime) > 2000) {
				ToastUtils.showToast(context,getString(R.string.main_aty_press_exit));
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's own status_bar_height dimension by name; an id of 0 means it is
		// not present, and the method returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

}

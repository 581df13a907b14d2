/*
 * Lets the user pick a room mode plus dust and mop suction force for the device whose physical id
 * is stored in preferences. The three spinners start from per-device preference values. A change
 * after setup is turned into a cloud-only device message. On success all three current positions
 * are saved back. On failure an error toast is shown, and 500 ms later the spinner that was
 * changed is set back to position 0.
 */
package com.altavo.ssra1_us.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.badoo.mobile.util.WeakHandler;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;

public class ModeSetActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private final String TAG = ModeSetActivity.class.getSimpleName();
	private ImageView image_back;
	private Context context;
	private String physicalDeviceId;
	/**
	 * Spinner positions loaded from preferences; they are used only to set the initial selections.
	 */
	private int roomMode, dustForce, mopForce;
	private Spinner spRoomMode, spDustForce, spMopForce;
	/**
	 * Id of the spinner whose change was last sent; the error path uses it to decide which spinner
	 * to reset.
	 */
	private int curResId;
	private final int INIT_ALL_STA = 0X11;
	private int selectCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modeset);
		getDeviceInfo();
		initView();
	}

	private void getDeviceInfo() {
		context = this;
		physicalDeviceId = SpUtils.getString(context, "KEY_PHYSICALID");
		// Preference keys are the physical device id followed by the field name, so each device
		// keeps its own settings; id abc gives the key abcroomMode.
		roomMode = SpUtils.getInt(context, physicalDeviceId + "roomMode");
		dustForce = SpUtils.getInt(context, physicalDeviceId + "dustForce");
		mopForce = SpUtils.getInt(context, physicalDeviceId + "mopForce");
	}

	private void initView() {
		image_back = findViewById(R.id.image_back);

		initSpinner();

		setListener();
	}

	public void setAdapter(Spinner spinner,int resID){
		String[] modes = getResources().getStringArray(resID);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, R.id.tv_spinner, modes);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);//简单有下拉的
	}
	private void initSpinner() {
		spRoomMode = findViewById(R.id.spRoomMode);
		spDustForce = findViewById(R.id.spDustForce);
		spMopForce = findViewById(R.id.spMopForce);
		setAdapter(spRoomMode,R.array.room_modes);
		setAdapter(spDustForce,R.array.force_modes);
		setAdapter(spMopForce,R.array.force_modes);
		spRoomMode.setSelection(roomMode);
		spDustForce.setSelection(dustForce);
		spMopForce.setSelection(mopForce);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.image_back:
				this.finish();
				break;
		}
	}
	public void setListener(){
		image_back.setOnClickListener(this);
		spRoomMode.setOnItemSelectedListener(this);
		spDustForce.setOnItemSelectedListener(this);
		spMopForce.setOnItemSelectedListener(this);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// 跳过三个下拉框初始化时触发的选中回调
		selectCount++;
		// The count assumes each of the three spinners fires once during setup; only the fourth
		// and later selections are sent to the device.
		if(selectCount <=3){
			return;
		}
		switch (parent.getId()) {
			case R.id.spDustForce:
				curResId = R.id.spDustForce;
				// Force messages always carry both values, so changing one spinner also resends
				// the other spinner's current position.
				sendToDeviceWithOption(getACDeviceMsg(MsgCodeUtils.CleanForce, position, spMopForce.getSelectedItemPosition()), physicalDeviceId, MsgCodeUtils.CleanForce);
				break;
			case R.id.spMopForce:
				curResId = R.id.spMopForce;
				sendToDeviceWithOption(getACDeviceMsg(MsgCodeUtils.CleanForce, spDustForce.getSelectedItemPosition(), position), physicalDeviceId, MsgCodeUtils.CleanForce);
				break;
			case R.id.spRoomMode:
				curResId = R.id.spRoomMode;
				sendToDeviceWithOption(getACDeviceMsg(MsgCodeUtils.RoomMode,position),physicalDeviceId,MsgCodeUtils.RoomMode);
				break;
		}
	}
	public void sendToDeviceWithOption(ACDeviceMsg msg, String deviceId, final int tag) {
		AC.bindMgr().sendToDeviceWithOption(Constants.subdomain_x430, deviceId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
			public void success(final ACDeviceMsg rsp) {
				rsp.getContent();
				// All three positions are saved after any successful send, not only the one that
				// changed, so the stored settings match what is on screen.
				SpUtils.saveInt(context, physicalDeviceId + "roomMode", spRoomMode.getSelectedItemPosition());
				SpUtils.saveInt(context, physicalDeviceId + "dustForce", spDustForce.getSelectedItemPosition());
				SpUtils.saveInt(context, physicalDeviceId + "mopForce", spMopForce.getSelectedItemPosition());
			}

			public void error(ACException e) {//指令发送出错
				ToastUtils.showErrorToast(context, e.getErrorCode());
				handler.sendEmptyMessageDelayed(INIT_ALL_STA,500);
			}
		});
	}

	WeakHandler handler = new WeakHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int what = msg.what;
			if(what == INIT_ALL_STA){
				initAllSta();
			}
			return false;
		}
	});

	public void initAllSta() {
		switch (curResId){
			case R.id.spDustForce:
				spDustForce.setSelection(0);
				break;
			case R.id.spMopForce:
				spMopForce.setSelection(0);
				break;
			case R.id.spRoomMode:
				spRoomMode.setSelection(0);
				break;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	/**
	 * Position 0, 1 or 2 becomes a one-byte payload with that same value; any other position or
	 * command returns null.
	 */
	public ACDeviceMsg getACDeviceMsg(int cmd, int setVal) {
		if (cmd == MsgCodeUtils.RoomMode) {
			switch (setVal) {
				case 0:
					return new ACDeviceMsg(MsgCodeUtils.RoomMode, new byte[]{0});
				case 1:
					return new ACDeviceMsg(MsgCodeUtils.RoomMode, new byte[]{1});
				case 2:
					return new ACDeviceMsg(MsgCodeUtils.RoomMode, new byte[]{2});
			}
		}
		return null;
	}

	public ACDeviceMsg getACDeviceMsg(int cmd, int dustForce, int mopForce) {
		// Byte 0 holds the dust value and byte 1 the mop value. Positions 0 and 1 map to 0, and
		// position 2 maps to 1. For example, dust 2 with mop 1 gives {1, 0}. Any other position
		// leaves that byte at the array's initial 0.
		byte[] bytes = new byte[2];
		if (cmd == MsgCodeUtils.CleanForce) {
			switch (dustForce) {//吸尘力度的值
				case 0:
					bytes[0] = 0;
					break;
				case 1:
					bytes[0] = 0;
					break;
				case 2:
					bytes[0] = 1;
					break;
			}
			switch (mopForce) {//拖布的值
				case 0:
					bytes[1] = 0;
					break;
				case 1:
					bytes[1] = 0;
					break;
				case 2:
					bytes[1] = 1;
					break;
			}
		}
		return new ACDeviceMsg(MsgCodeUtils.CleanForce, bytes);
	}
}

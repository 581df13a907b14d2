/*
 * Lists the user's bound devices from the AC cloud SDK, or shows an add button and a notice when
 * there are none or nobody is logged in. onResume calls initList, which either clears the list or
 * fetches it through getDeviceList. The fetch fills mAcUserDevices, calls showList or showButton,
 * posts REFRESH_OVER and tells the DeviceListener. showList queues one status query per device on
 * the thread pool, and each reply reaches the WeakHandler as a Message that updates the matching
 * device and redraws the adapter. Tapping an online device saves its identifiers to preferences
 * and opens MapActivity, while the static isStop flag, set in onStop, keeps late replies from
 * being posted.
 */
package com.altavo.ssra1_us.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.accloud.service.ACUserDevice;
import com.badoo.mobile.util.WeakHandler;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.activity.LoginActivity;
import com.altavo.ssra1_us.activity.MapActivity;
import com.altavo.ssra1_us.activity.SelectActivity_;
import com.altavo.ssra1_us.activity.WifiActivity;
import com.altavo.ssra1_us.adapter.DevListAdapter;
import com.altavo.ssra1_us.utils.AlertDialogUtils;
import com.altavo.ssra1_us.utils.BitmapUtils;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.WifiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private Button bt_add;
    private RelativeLayout fgm_dev_relative;
    private TextView tv_notice;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private Context context;
    /**
     * Preference keys under which onContentClick stores the tapped device's identifiers before
     * MapActivity starts.
     */
    public static final String KEY_DEVICEID = "KEY_DEVICEID";
    public static final String KEY_PHYSICALID = "KEY_PHYSICALID";
    public static final String KEY_SUBDOMAIN = "KEY_SUBDOMAIN";
    public static final String KEY_DEVNAME = "KEY_DEVNAME";
    public static final String KEY_OWNER = "KEY_OWNER";
    private DevListAdapter adapter;
    private DeviceListener deviceListener;

    /**
     * Filled by getDeviceList and read by the adapter and the handler; it is cleared and refilled
     * in place and never reassigned after init.
     */
    public List<ACUserDevice> mAcUserDevices;
    /**
     * Built anew in each onCreateView and runs the per-device status queries that showList queues.
     */
    public ThreadPoolExecutor poolExecutor;
    /**
     * One status query, code DevStatus with a single zero byte, reused for every device.
     */
    private ACDeviceMsg deviceMsg;
    private Dialog dialog;
    /**
     * Handler codes: TAG_SUCC and TAG_FAIL carry the physical id in obj and the status byte or SDK
     * error code in arg1, while REFRESH_OVER ends the spinner and the loading dialog.
     */
    private final int TAG_SUCC = 1;
    private final int TAG_FAIL = 2;
    private final int REFRESH_OVER = 17;
    /**
     * Static, so every instance shares it: onStop sets it, a reloading onResume clears it, and
     * while it is true getDeviceStatus drops replies.
     */
    public static boolean isStop = false;
    public static final String TAG = DeviceFragment.class.getSimpleName();
    /**
     * SDK callbacks hand results over as Messages so that list and adapter updates run on the
     * handler's thread; devices are found by physical id because the list may have been refilled
     * since a query was queued.
     */
    WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_SUCC:
                    String physicalId = (String) msg.obj;
                    // Any non-zero byte counts as online: arg1 = 2 sets status 1, and arg1 = 0
                    // sets 0.
                    boolean isOnline = msg.arg1 != 0;
                    // Null when that device is no longer in the list, and the reply is then
                    // ignored.
                    ACUserDevice acUserDevice = getACUserDeviceById(physicalId);
                    if (acUserDevice != null) {
                        acUserDevice.setStatus(isOnline ? 1 : 0);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case TAG_FAIL:
                    String physicalId2 = (String) msg.obj;
                    acUserDevice = getACUserDeviceById(physicalId2);
                    if (acUserDevice != null) {
                        // Only error code 3807 marks the device offline; any other error leaves
                        // its status as it was.
                        if (msg.arg1 == 3807) {
                            acUserDevice.setStatus(0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REFRESH_OVER:
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    DialogUtils.dismiss(dialog);
                    break;
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.fragment_device, null);
        init(view);
        deviceMsg = new ACDeviceMsg(MsgCodeUtils.DevStatus, new byte[]{0});
        // With 3 core threads and a queue of 128, a fourth thread starts only once 128 tasks wait;
        // with 5 threads busy and the queue full, execute throws RejectedExecutionException.
        poolExecutor = new ThreadPoolExecutor(3, 5, 1,
                TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));
        // A new pool comes with each view, so idle threads end instead of piling up.
        poolExecutor.allowCoreThreadTimeOut(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When PersonalFragment.isClick is set, this one resume skips the reload and clears the
        // flag, leaving the list and the subscriptions as they were.
        if (PersonalFragment.isClick) {
            PersonalFragment.isClick = false;
        } else {
            isStop = false;
            initList();
            // Each reloading resume drops the subscriptions to device properties and class data.
            AC.deviceDataMgr().unSubscribeAllProperty();
            AC.classDataMgr().unSubscribeAll();
        }
    }

    private void setListener() {
        refreshLayout.setOnRefreshListener(this);
        bt_add.setOnClickListener(this);
        // Looked up by tag once at init; if that fragment is not in the manager yet, no bind
        // listener is set, and a bind there will not refresh this list.
        PersonalFragment personalFragment = (PersonalFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PersonalFragment");
        if (personalFragment != null) {
            personalFragment.setBindSucListener(new PersonalFragment.BindSucListener() {
                @Override
                public void bindSuc() {
                    MyLog.e(TAG, "setListener = getDeviceList()");
                    getDeviceList();
                }
            });
        }
    }

    int width;
    int height;

    private void init(View view) {
        // Pixel size for the delete dialog: 300 dp wide, wrapping its content in height.
        width = DisplayUtil.dip2px(getActivity(), 300);
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        context = getActivity();
        mAcUserDevices = new ArrayList<>();
        // One loading dialog serves the whole fragment: initList and the delete confirm show it,
        // and REFRESH_OVER, showList, showButton and a failed unbind dismiss it.
        dialog = DialogUtils.createLoadingDialog(context);
        tv_notice = view.findViewById(R.id.tv_notice);
        bt_add = view.findViewById(R.id.bt_add);
        listView = view.findViewById(R.id.listView);
        adapter = new DevListAdapter(context, mAcUserDevices);
        adapter.setOnClickListener(new DevListAdapter.OnClickListener() {
            @Override
            public void onMenuClick(int id) {
                showDeleteDialog(id);
            }

            @Override
            public void onContentClick(int id) {
                // id is the adapter position and indexes mAcUserDevices directly; the status comes
                // from the last fetch or handler update.
                if (isDevOnline(mAcUserDevices, id)) {
                    SpUtils.saveString(context, KEY_PHYSICALID, mAcUserDevices.get(id).getPhysicalDeviceId());
                    SpUtils.saveString(context, KEY_SUBDOMAIN, mAcUserDevices.get(id).getSubDomain());
                    SpUtils.saveString(context, KEY_DEVNAME, mAcUserDevices.get(id).getName());
                    SpUtils.saveLong(context, KEY_DEVICEID, mAcUserDevices.get(id).getDeviceId());
                    SpUtils.saveLong(context, KEY_OWNER, mAcUserDevices.get(id).getOwner());
                    Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                    startActivity(mapIntent);
                } else {
                    showOfflineDialog();
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        //RecyclerView滑动监听
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                adapter.setScrollingMenu(null);
            }
        });
        fgm_dev_relative = view.findViewById(R.id.fgm_dev_relative);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        Bitmap background = BitmapUtils.compressBitmap(context, R.drawable.main_aty_list_bg, 2);
        fgm_dev_relative.setBackground(new BitmapDrawable(getResources(), background));
        setListener();
    }

    AlertDialog alertDialog;

    /**
     * position is read from mAcUserDevices only when confirm is pressed, so it indexes whatever
     * the list holds then. On success the list reloads and the REFRESH_OVER that follows dismisses
     * the loading dialog, while on failure it is dismissed here.
     */
    public void showDeleteDialog(final int position) {
        View inflate = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_delete_device, null);
        alertDialog = AlertDialogUtils.showDialog(context, inflate, width,
                height);
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialogUtils.hidden(alertDialog);
                    }
                });
        inflate.findViewById(R.id.tv_confirm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogUtils.hidden(alertDialog);
                        dialog.show();
                        AC.bindMgr().unbindDevice(mAcUserDevices.get(position).getSubDomain(), mAcUserDevices.get(position).deviceId,
                                new VoidCallback() {

                                    @Override
                                    public void success() {
                                        getDeviceList();
                                        ToastUtils.showToast(context, getString(R.string.device_fragment_unbind_suc));
                                    }

                                    @Override
                                    public void error(ACException e) {
                                        MyLog.e(TAG, "unbindDevice e.toString = " + e.toString());
                                        ToastUtils.showToast(context, getString(R.string.dev_fgm_unbind_fail));
                                        DialogUtils.dismiss(dialog);
                                    }
                                });
                    }
                });
    }

    private void showOfflineDialog() {
        // These locals shadow the width and height fields with the same values.
        int width = DisplayUtil.dip2px(context, 300);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        View inflate = LayoutInflater.from(context).inflate(
                R.layout.offline_dialog, null);
        alertDialog = AlertDialogUtils.showDialog(context, inflate, width,
                height);
        initOfflineView(inflate);
    }

    private void initOfflineView(View inflate) {
        TextView tv_ok = inflate.findViewById(R.id.tv_ok);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
            }
        });
    }

    /**
     * Logged out, this clears the list, passes the empty list to the listener and shows the
     * button, with no network call. Logged in, it shows the loading dialog and fetches.
     */
    public void initList() {
        if (!AC.accountMgr().isLogin()) {
            mAcUserDevices.clear();
            deviceListener.deviceListChange(mAcUserDevices);
            showButton();
        } else {
            dialog.show();
            getDeviceList();
        }
    }

    public boolean isDevOnline(List<ACUserDevice> list, int id) {
        // Status 0 is offline and any other value online; an id outside the list throws
        // IndexOutOfBoundsException.
        boolean isOnline = list.get(id).getStatus() != 0;
        return isOnline;
    }

    /**
     * Called after a fetch returned at least one device; the queries run in the pool, and their
     * replies update statuses later through the handler.
     */
    public void showList() {
        DialogUtils.dismiss(dialog);
        bt_add.setVisibility(View.GONE);
        tv_notice.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            // Taken now: the list may be refreshed before a queued query runs.
            final ACUserDevice device = mAcUserDevices.get(i);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getDeviceStatus(deviceMsg,
                            device.physicalDeviceId,
                            device.subDomain);
                }
            };
            poolExecutor.execute(runnable);
        }
    }

    public void showButton() {
        DialogUtils.dismiss(dialog);
        refreshLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        bt_add.setVisibility(View.VISIBLE);
        tv_notice.setVisibility(View.VISIBLE);
    }

    /**
     * Pull-to-refresh fetches without the loading dialog, and REFRESH_OVER stops the spinner
     * whether the fetch succeeds or fails.
     */
    @Override
    public void onRefresh() {
        getDeviceList();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                // Logged-out users go to LoginActivity; logged-in users go to SelectActivity_ when
                // on Wi-Fi, otherwise to WifiActivity.
                if (!AC.accountMgr().isLogin()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (WifiUtils.isWifiConnected(context)) {
                        Intent selectIntent = new Intent(getActivity(), SelectActivity_.class);
                        startActivity(selectIntent);
                    } else {
                        Intent wifiIntent = new Intent(getActivity(), WifiActivity.class);
                        startActivity(wifiIntent);
                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
    }

    /**
     * On success the list is replaced and the listener told; on error the list, views and listener
     * are left alone, and only REFRESH_OVER is sent.
     */
    public void getDeviceList() {
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> acUserDevices) {
                // Cleared before both branches, so an empty response leaves an empty list and
                // shows the button.
                mAcUserDevices.clear();
                if (acUserDevices.size() == 0) {
                    showButton();
                } else {
                    for (int i = 0; i < acUserDevices.size(); i++) {
                        mAcUserDevices.add(acUserDevices.get(i));
                    }
                    showList();
                }
                // Sent on success and on error, so the spinner and the loading dialog always end.
                handler.sendEmptyMessage(REFRESH_OVER);
                // The same list object is passed every time, so the listener also sees later
                // changes to it.
                deviceListener.deviceListChange(mAcUserDevices);
            }

            @Override
            public void error(ACException e) {
                handler.sendEmptyMessage(REFRESH_OVER);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    /**
     * Sends msg through the cloud only, with Constants.CLOUD_ONLY, and reports the first reply
     * byte or the error code to the handler. While isStop is set both are dropped, and since
     * isStop is static, stopping any instance silences all.
     */
    public void getDeviceStatus(ACDeviceMsg msg, final String physicalId, final String subDomain) {
        AC.bindMgr().sendToDeviceWithOption(subDomain, physicalId,
                msg, Constants.CLOUD_ONLY,
                new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg msg) {
                        MyLog.e(TAG, "getDeviceStatus  success" + msg.getContent()[0]);
                        if (!isStop) {
                            Message message = Message.obtain();
                            // The byte widens with its sign: a reply byte of 0xFF gives arg1 = -1,
                            // which still counts as online.
                            message.arg1 = msg.getContent()[0];
                            message.obj = physicalId;
                            message.what = TAG_SUCC;
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        if (!isStop) {
                            // 操作失败
                            Message message = Message.obtain();
                            message.arg1 = e.getErrorCode();
                            message.obj = physicalId;
                            message.what = TAG_FAIL;
                            handler.sendMessage(message);
                        }
                    }
                });
    }

    /**
     * Linear search that returns the first device whose physicalDeviceId equals physicalId, or
     * null when none does; each stored id must be non-null.
     */
    public ACUserDevice getACUserDeviceById(String physicalId) {
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            if (mAcUserDevices.get(i).physicalDeviceId.equals(physicalId)) {
                return mAcUserDevices.get(i);
            }
        }
        return null;
    }

    /**
     * Must be called before initList or a successful fetch runs, because deviceListener is used
     * without a null check.
     */
    public void setDeviceChangeListener(DeviceListener listener) {
        this.deviceListener = listener;
    }


    /**
     * Receives the live mAcUserDevices after each successful fetch and after a logged-out clear.
     */
    public interface DeviceListener {
        void deviceListChange(List<ACUserDevice> acUserDeviceList);
    }
}

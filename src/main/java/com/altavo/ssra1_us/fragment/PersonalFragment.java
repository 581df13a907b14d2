/*
 * Runs the account screen. It shows the user's nickname and avatar, lets the user rename, change
 * the avatar with the camera or gallery, share an owned device as a QR code, scan a code to bind a
 * device, and log out. onClick dispatches both the screen's rows and the buttons of the bottom
 * dialogs it inflates, and the alertDialog field always points at the latest dialog so that
 * hidden() closes it. Camera, gallery and scan results come back through onActivityResult, which
 * uploads avatar bytes or binds by share code. isOnStop keeps late server callbacks off the views,
 * and isHor holds the share list's collapsed or expanded state.
 */
package com.altavo.ssra1_us.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACObject;
import com.accloud.service.ACUserDevice;
import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.activity.FeedBackActivity;
import com.altavo.ssra1_us.activity.LoginActivity;
import com.altavo.ssra1_us.activity.ProtocolActivity;
import com.altavo.ssra1_us.utils.AlertDialogUtils;
import com.altavo.ssra1_us.utils.AppUtils;
import com.altavo.ssra1_us.utils.BitmapUtils;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.GlideCircleTransform;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.UserUtils;
import com.altavo.ssra1_us.view.LightTextView;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PersonalFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag passed to every MyLog call in this class.
     */
    private final String TAG = PersonalFragment.class.getSimpleName();
    /**
     * Request codes that onActivityResult switches on to decide which image source to read.
     */
    public static final int TAKE_PIC = 17;
    public static final int LOCAL_PIC = 18;
    /**
     * Request code passed by startPhotoZoom and cropBitmap.
     */
    private final int CROP_PIC = 19;
    /**
     * localPic only launches when this package is installed, and pins the pick intent to it.
     */
    public static final String GALLERY_PACKAGE_NAME = "com.android.gallery3d";
    private RelativeLayout rl_top, rl_share, rl_scan, rl_exit, rl_feedback, rl_delete, rl_agreement, rl_policy;
    private TextView tv_name, tv_version;
    private ImageView image_top_go, image_share_hor, image_share_ver, image_avatar;
    private Context context;
    /**
     * imageFile is the working directory; tempFile receives the camera output and cropFile the
     * crop output. All three are set by initFile.
     */
    private File imageFile, tempFile, cropFile;
    /**
     * A content URI from FileProvider on API 24 and above, otherwise a plain file URI.
     */
    private Uri takePicUri;
    TextView tv_takePic, tv_localPic;
    private LayoutInflater inflater;
    /**
     * isHor true means the owned-device list is collapsed and the horizontal arrow shows. isOnStop
     * is true between onStop and the next onResume.
     */
    private boolean isHor, isOnStop;
    private LinearLayout linear_device;
    /**
     * Rebuilt by getOwnerList on every share tap, so it reflects DeviceFragment's current list.
     */
    private List<ACUserDevice> myDeviceOwnerList;
    /**
     * Whichever dialog was opened most recently; cancel and confirm handlers close it through
     * AlertDialogUtils.hidden.
     */
    AlertDialog alertDialog;
    /**
     * qrDialog is also kept on its own so MyListener can tell whether a QR dialog is already on
     * screen.
     */
    private AlertDialog dialog, qrDialog;
    /**
     * Configured with CaptureActivity in initView; the scan row builds its own intent to
     * CaptureActivity instead.
     */
    private IntentIntegrator integrator;
    /**
     * Called by bindDevice on success without a null check, so the host must call
     * setBindSucListener before a scan can bind.
     */
    private BindSucListener sucListener;
    private long userId;
    /**
     * Names of the permissions granted during the current avatar request.
     */
    private ArrayList<String> permissions;
    /**
     * index counts permission results received for the avatar request. width, height and offSet
     * size the bottom dialogs.
     */
    int index, offSet, width, height;
    /**
     * Set to true just before each runtime permission request. It is public static so code outside
     * this instance can read it.
     */
    public static boolean isClick;
    /**
     * Extra key put as true on the intent that starts CaptureActivity from the scan row.
     */
    public static final String IS_QR = "IS_QR";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order below matters: initView assigns context and tv_version, and initData reads
        // both.
        View view = inflater.inflate(R.layout.fragment_personal, null);
        initView(view);
        initData();
        initFile();
        return view;
    }

    private void initData() {
        // Bottom dialogs are 300dp wide, WRAP_CONTENT tall and offset 30dp from the bottom.
        width = DisplayUtil.dip2px(context, 300);
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        offSet = DisplayUtil.dip2px(context, 30);
        permissions = new ArrayList<>();
        // getVersion returns null when the package lookup fails, and then the version label keeps
        // its layout text. Otherwise it reads "Version <versionName> US".
        String version = getVersion();
        if (!TextUtils.isEmpty(version)) {
            tv_version.setText("Version " + version + " US");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the stop flag so profile and avatar callbacks may update views again.
        isOnStop = false;
        boolean isLogin = AC.accountMgr().isLogin();
        // The arrow shows only when logged out, because tapping the top row then leads to the
        // login screen.
        image_top_go.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        if (isLogin) {
            // Cached here for getOwnerList, which compares each device's owner against it.
            userId = AC.accountMgr().getUserId();
            getNameAndAvatar();
        } else {
            tv_name.setText(getString(R.string.personal_fragment_login_register));
        }
    }

    /**
     * Collects the devices whose owner equals userId, so devices shared to this user are left out.
     */
    public void getOwnerList() {
        myDeviceOwnerList = new ArrayList<>();
        // DeviceFragment must already be added to the same activity under the tag
        // "DeviceFragment"; otherwise deviceFragment is null and the next line throws.
        DeviceFragment deviceFragment = (DeviceFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DeviceFragment");
        List<ACUserDevice> acUserDevices = deviceFragment.mAcUserDevices;
        if (acUserDevices.size() > 0) {
            for (int i = 0; i < acUserDevices.size(); i++) {
                if (acUserDevices.get(i).getOwner() == userId) {
                    myDeviceOwnerList.add(acUserDevices.get(i));
                }
            }
        }

    }

    /**
     * Binds views and routes all row clicks and the name and avatar clicks to this fragment's
     * onClick. It must run before initData because it sets context.
     */
    public void initView(View view) {
        context = getActivity();
        inflater = LayoutInflater.from(context);
        image_avatar = view.findViewById(R.id.image_avatar);
        image_top_go = view.findViewById(R.id.image_top_go);
        image_share_hor = view.findViewById(R.id.image_share_hor);
        image_share_ver = view.findViewById(R.id.image_share_ver);
        tv_name = view.findViewById(R.id.tv_name);
        tv_version = view.findViewById(R.id.tv_version);
        rl_top = view.findViewById(R.id.rl_top);
        rl_share = view.findViewById(R.id.rl_share);
        rl_scan = view.findViewById(R.id.rl_scan);
        rl_exit = view.findViewById(R.id.rl_exit);
        rl_feedback = view.findViewById(R.id.rl_feedback);
        rl_delete = view.findViewById(R.id.rl_delete);
        rl_agreement = view.findViewById(R.id.rl_agreement);
        rl_policy = view.findViewById(R.id.rl_policy);
        linear_device = view.findViewById(R.id.linear_device);

        image_avatar.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_scan.setOnClickListener(this);
        rl_exit.setOnClickListener(this);
        rl_feedback.setOnClickListener(this);
        rl_delete.setOnClickListener(this);
        rl_agreement.setOnClickListener(this);
        rl_policy.setOnClickListener(this);
        rl_top.setOnClickListener(this);
        tv_name.setOnClickListener(this);
        integrator = new IntentIntegrator(getActivity());
        integrator.setCaptureActivity(CaptureActivity.class);
        // The list starts collapsed, matching the horizontal arrow shown by default.
        isHor = true;
    }

    public void getNameAndAvatar() {
        AC.accountMgr().getUserProfile(new PayloadCallback<ACObject>() {
            @Override
            public void success(ACObject acObject) {
                // After onStop the result is dropped; the next onResume or onHiddenChanged(false)
                // fetches the profile again.
                if (isOnStop) {
                    return;
                }
                // Both profile fields are cast to String, so a non-string value under "_avatar" or
                // "nick_name" would throw here.
                String avatarUrl = (String) acObject.get("_avatar");
                String nickName = (String) acObject.get("nick_name");
                MyLog.e(TAG, "PersonalFragment getNameAndAvatar success " + avatarUrl);
                // An empty avatar URL leaves whatever image is already shown.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Glide.with(context)
                            .load(avatarUrl)
                            .transform(new GlideCircleTransform(context))
                            .into(image_avatar);
                }
                // With no nickname the label prompts the user to set one.
                if (!TextUtils.isEmpty(nickName)) {
                    tv_name.setText(nickName);
                } else {
                    tv_name.setText(getString(R.string.personal_fragment_set_username));
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getNameAndAvatar e = " + e.toString());
            }
        });
    }

    public void initFile() {
        // The "/ilife" folder sits under the external storage root. mkdirs can fail before storage
        // permission is granted, which is why the avatar flow calls initFile again.
        imageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/ilife");
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }
        // Only File objects are made here; neither file is created on disk.
        tempFile = new File(imageFile, "temp.png");
        cropFile = new File(imageFile, "crop.jpg");
    }

    /**
     * The photo dialog's two buttons dispatch to onClick under tv_takePic and tv_localPic.
     */
    public void initPhotoView(View view) {
        tv_takePic = view.findViewById(R.id.tv_takePic);
        tv_localPic = view.findViewById(R.id.tv_localPic);
        tv_takePic.setOnClickListener(this);
        tv_localPic.setOnClickListener(this);
    }

    /**
     * The exit dialog's buttons go to onClick, where tv_confirm logs out and tv_cancel closes the
     * dialog.
     */
    public void initExitView(View view) {
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    /**
     * The local width and height shadow the fields, giving a 260dp square dialog. The dialog is
     * stored in both alertDialog and qrDialog.
     */
    private void showQrDialog(String shareCode) {
        View view = inflater.inflate(R.layout.dialor_qrcode, null);
        ImageView image_code = view.findViewById(R.id.image_qr);
        createCode(image_code, shareCode);
        int width = DisplayUtil.dip2px(context, 260);
        int height = DisplayUtil.dip2px(context, 260);
        alertDialog = qrDialog = AlertDialogUtils.showDialog(context, view, width, height);
    }

    public void createCode(ImageView image_code, String shareCode) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encodes the share code as a QR matrix of 170dp by 170dp, converted to pixels by
            // dip2px.
            BitMatrix bitMatrix = multiFormatWriter.encode(shareCode, BarcodeFormat.QR_CODE, DisplayUtil.dip2px(context, 170), DisplayUtil.dip2px(context, 170));
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            if (bitmap != null) {
                image_code.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the camera with tempFile as its output; onActivityResult later reads tempFile under
     * TAKE_PIC.
     */
    public void takePic() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24 a file URI in an intent throws FileUriExposedException, so a FileProvider
        // content URI under authority packageName + ".provider" is used, with read permission
        // granted to the camera app.
        if (Build.VERSION.SDK_INT >= 24) {
            takePicUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", tempFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            takePicUri = Uri.fromFile(tempFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takePicUri);
        startActivityForResult(intent, TAKE_PIC);
    }

    public void localPic() {
        // When that package is absent the method returns without starting anything or showing a
        // message.
        if (AppUtils.isAppInstalled(context, GALLERY_PACKAGE_NAME)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setPackage(GALLERY_PACKAGE_NAME);
            startActivityForResult(intent, LOCAL_PIC);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles both the screen's own views and the buttons of dialogs wired in initPhotoView
        // and initExitView, told apart by view id.
        switch (view.getId()) {
            // Logged-out users go to login; logged-in users get the rename dialog, whose buttons
            // use their own listeners from initReNameView rather than this method.
            case R.id.tv_name:
                if (!AC.accountMgr().isLogin()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }
                View view_dialog = LayoutInflater.from(context).inflate(R.layout.dialog_username, null);
                alertDialog = AlertDialogUtils.showDialogBottom(context, view_dialog, width, height, offSet);
                initReNameView(view_dialog);
                break;
            case R.id.image_avatar:
                // Resets the counter and the granted list, and disables the avatar until both
                // permission results arrive, so a second tap can't start an overlapping request.
                index = 0;
                permissions.clear();
                view.setClickable(false);
                if (AC.accountMgr().isLogin()) {
                    isClick = true;
                    // requestEach emits one Permission per requested name, so accept runs twice
                    // and index reaches 2 on the last result.
                    new RxPermissions(getActivity())
                            .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                            .subscribe(new Consumer<Permission>() {
                                @Override
                                public void accept(@NonNull Permission permission) throws Exception {
                                    index++;
                                    if (permission.granted) {
                                        permissions.add(permission.name);
                                    }
                                    // For example, storage granted and camera denied gives
                                    // permissions of size 1 without CAMERA, so the camera toast
                                    // shows. Both denied gives size 0 and the combined toast.
                                    if (index == 2) {
                                        if (permissions.size() == 2) {
                                            initFile(); // the folder may not have been made before storage was granted
                                            showPhotoDialog();
                                        } else if (permissions.size() == 1) {
                                            if (permissions.contains(Manifest.permission.CAMERA)) {
                                                ToastUtils.showToast(context, getString(R.string.access_storage));
                                            } else {
                                                ToastUtils.showToast(context, getString(R.string.access_camera));
                                            }
                                        } else {
                                            ToastUtils.showToast(context, getString(R.string.access_camera_storage));
                                        }
                                        // Re-enabled after the second result, whatever was
                                        // granted.
                                        view.setClickable(true);
                                    }
                                }
                            });
                } else {
                    // Logged out: re-enabled at once, since no request is made.
                    view.setClickable(true);
                    ToastUtils.showToast(context, getString(R.string.per_frag_not_login));
                }
                break;
            case R.id.tv_takePic:
                // The photo dialog is closed before the camera or gallery activity opens.
                AlertDialogUtils.hidden(alertDialog);
                takePic();
                break;
            case R.id.tv_localPic:
                AlertDialogUtils.hidden(alertDialog);
                localPic();
                break;
            // Only CAMERA is requested. On grant, CaptureActivity starts with request code 161,
            // and onActivityResult requires 161 as both the request and the result code.
            case R.id.rl_scan:
                if (AC.accountMgr().isLogin()) {
                    isClick = true;
                    new RxPermissions(getActivity())
                            .requestEach(Manifest.permission.CAMERA)
                            .subscribe(new Consumer<Permission>() {
                                @Override
                                public void accept(@NonNull Permission permission) throws Exception {
                                    if (permission.granted) {
                                        Intent intent = new Intent(context, CaptureActivity.class);
                                        intent.putExtra(IS_QR, true);
                                        startActivityForResult(intent, 161);
                                    } else {
                                        ToastUtils.showToast(context, getString(R.string.access_camera));
                                    }
                                }
                            });
                } else {
                    ToastUtils.showToast(context, getString(R.string.per_frag_not_login));
                }
                break;
            // Toggles the owned-device list. For example, with isHor true a tap builds the list,
            // shows it with the vertical arrow and sets isHor false. The next tap hides it again
            // without rebuilding.
            case R.id.rl_share:
                if (AC.accountMgr().isLogin()) {
                    getOwnerList();
                    if (myDeviceOwnerList.size() > 0) {
                        if (isHor) {
                            showDeviceList();
                        }
                        linear_device.setVisibility(isHor ? View.VISIBLE : View.GONE);
                        image_share_ver.setVisibility(isHor ? View.VISIBLE : View.GONE);
                        image_share_hor.setVisibility(isHor ? View.GONE : View.VISIBLE);
                        isHor = !isHor;
                    } else {
                        // With no owned devices the toggle state is left unchanged.
                        ToastUtils.showToast(context, getString(R.string.personal_fragment_nodeivce_toshare));
                    }
                } else {
                    ToastUtils.showToast(context, getString(R.string.per_frag_not_login));
                }
                break;
            case R.id.rl_exit:
                if (AC.accountMgr().isLogin()) {
                    View view_exit = inflater.inflate(R.layout.dialog_exit, null);
                    alertDialog = AlertDialogUtils.showDialogBottom(context, view_exit, width, height, offSet);
                    initExitView(view_exit);
                } else {
                    ToastUtils.showToast(context, getString(R.string.per_frag_not_login));
                }
                break;
            // Logout path: it clears the "userInfo_" and "avatar" preference keys and collapses
            // the share list. It loads the default avatar with skipMemoryCache so the previous
            // circular avatar isn't reused, then opens login.
            case R.id.tv_confirm:
                AlertDialogUtils.hidden(alertDialog);
                SpUtils.remove(context, "userInfo_");
                SpUtils.remove(context, "avatar");
                AC.accountMgr().logout();
                tv_name.setText("");
                isHor = true;
                linear_device.setVisibility(View.GONE);
                image_share_ver.setVisibility(View.GONE);
                image_share_hor.setVisibility(View.VISIBLE);
                Glide.with(context).load(R.drawable.fgm_per_login)
                        .skipMemoryCache(true)
                        .transform(new GlideCircleTransform(context))
                        .into(image_avatar);
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.tv_cancel:
                AlertDialogUtils.hidden(alertDialog);
                break;
            case R.id.rl_feedback:
                if (AC.accountMgr().isLogin()) {
                    startActivity(new Intent(context, FeedBackActivity.class));
                } else {
                    ToastUtils.showToast(context, getString(R.string.per_frag_not_login));
                }
                break;
            // ProtocolActivity is told which text to show by extra_tag: 2 here and 1 for the
            // agreement row.
            case R.id.rl_policy:
                Intent intent1 = new Intent(getActivity(), ProtocolActivity.class);
                intent1.putExtra("extra_tag", 2);
                startActivity(intent1);
                break;
            case R.id.rl_agreement:
                Intent intent = new Intent(getActivity(), ProtocolActivity.class);
                intent.putExtra("extra_tag", 1);
                startActivity(intent);
                break;
            case R.id.rl_delete:
                showDeleteDialog();
                break;
            case R.id.rl_top:
                // The top row acts only as a login entry, so it does nothing when logged in.
                if (AC.accountMgr().isLogin()) return;
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
        }
    }

    /**
     * Called only after both storage and camera are granted; its buttons route to the takePic and
     * localPic cases of onClick.
     */
    public void showPhotoDialog() {
        View view = inflater.inflate(R.layout.dialog_photo, null);
        alertDialog = AlertDialogUtils.showDialogBottom(context, view, width, height, offSet);
        initPhotoView(view);
    }

    public void showDeleteDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.delete_dialog, null);
        // Tapping outside doesn't close this dialog; its OK button does, through initDeleteView.
        alertDialog = AlertDialogUtils.showDialog(context, view, width, height);
        alertDialog.setCanceledOnTouchOutside(false);
        initDeleteView(view);

    }

    private void initDeleteView(View view) {
        TextView ok = view.findViewById(R.id.tv_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
            }
        });
    }

    /**
     * Uses its own listeners, so the tv_confirm and tv_cancel ids in this layout never reach
     * onClick's logout branch.
     */
    private void initReNameView(View view_dialog) {
        final EditText editText = view_dialog.findViewById(R.id.et_username);
        UserUtils.setInputFilter(editText);
        TextView tv_cancel = view_dialog.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view_dialog.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogUtils.hidden(alertDialog);
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed, so whitespace-only input counts as empty: a toast shows
                // and the dialog stays open.
                final String nickname = editText.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtils.showToast(context, getString(R.string.fgm_per_input_name));
                } else {
                    // The dialog closes before the request. On success the label shows the trimmed
                    // name; on failure it keeps the old text.
                    AlertDialogUtils.hidden(alertDialog);
                    AC.accountMgr().changeNickName(nickname, new VoidCallback() {
                        @Override
                        public void success() {
                            ToastUtils.showToast(context, getString(R.string.fgm_per_reset_suc));
                            tv_name.setText(nickname);
                        }

                        @Override
                        public void error(ACException e) {
                            ToastUtils.showToast(context, getString(R.string.fgm_per_reset_fail));
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the rows from myDeviceOwnerList, so getOwnerList must run first.
     */
    public void showDeviceList() {
        linear_device.removeAllViews();
        for (int i = 0; i < myDeviceOwnerList.size(); i++) {
            // Separators go before the first row and between rows, but not after the last. Three
            // devices give line, row, line, row, line, row: six children.
            if (0 == i) {
                addLine();
            }
            LightTextView textView = new LightTextView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setPadding(DisplayUtil.dip2px(context, 70), DisplayUtil.dip2px(context, 15), DisplayUtil.dip2px(context, 15), DisplayUtil.dip2px(context, 15));
            textView.setLayoutParams(layoutParams);
            String name = myDeviceOwnerList.get(i).getName();
            String physicalDeviceId = myDeviceOwnerList.get(i).getPhysicalDeviceId();
            long deviceId = myDeviceOwnerList.get(i).getDeviceId();
            // A device with no name is shown by its physical device id.
            if (!TextUtils.isEmpty(name)) {
                textView.setText(name);
            } else {
                textView.setText(physicalDeviceId);
            }
            textView.setTextSize(14f);
            textView.setTextColor(getResources().getColor(R.color.color_ac));
            textView.setBackgroundResource(R.drawable.rl_top_back);
            // Each row gets its own listener holding that row's device id.
            textView.setOnClickListener(new MyListener(deviceId));
            linear_device.addView(textView);
            if (i != myDeviceOwnerList.size() - 1) {
                addLine();
            }
        }
    }

    /**
     * Requests a share code for one device and shows it as a QR dialog.
     */
    public class MyListener implements View.OnClickListener {
        private long devId;

        public MyListener(long devId) {
            this.devId = devId;
        }

        @Override
        public void onClick(View v) {
            AC.bindMgr().refreshShareCode(devId, 60, new PayloadCallback<String>() {
                @Override
                public void success(String code) {
                    // A QR dialog is opened only if none is showing, so a code arriving while one
                    // is open is not shown.
                    if (qrDialog == null || !qrDialog.isShowing()) {
                        showQrDialog(code);
                    }
                }

                @Override
                public void error(ACException e) {
                    ToastUtils.showToast(context, getString(R.string.per_fgm_gain_fail));
                }
            });
        }
    }

    /**
     * A 1dp grey separator with a 70dp left margin, lining up with the 70dp left padding of the
     * device rows.
     */
    public void addLine() {
        View view = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 1));
        params.leftMargin = DisplayUtil.dip2px(getActivity(), 70);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#e2e2e2"));
        linear_device.addView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image branch runs only on RESULT_OK. The scan branch below checks result code 161
        // separately, so it does not depend on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case TAKE_PIC:
                    // The camera image is read from tempFile directly and scaled to the avatar
                    // view's current size.
                    bitmap = BitmapUtils.compressBitmap(getActivity(), Uri.fromFile(tempFile), image_avatar.getWidth(), image_avatar.getHeight());
                    break;
                case LOCAL_PIC:
                    // The gallery result's data URI is read, so data must be non-null here.
                    bitmap = BitmapUtils.compressBitmap(getActivity(), data.getData(), image_avatar.getWidth(), image_avatar.getHeight());
                    break;
            }
            // bitmap stays null for any other request code, and then nothing is uploaded.
            if (bitmap != null) {
                byte[] bytes = BitmapUtils.bitmapToByte(bitmap);
                setAvatar(bytes);
            }
        }
        // Only a non-empty "qr_scan_result" extra starts a bind; a missing intent or empty text is
        // ignored.
        if (requestCode == 161 && resultCode == 161) {
            if (data != null) {
                String content = data.getStringExtra("qr_scan_result");
                MyLog.e(TAG, "onActivityResult content = " + content);
                if (!TextUtils.isEmpty(content)) {
                    bindDevice(content);
                }
            }
        }
    }

    /**
     * On success the host is notified first through sucListener, then the toast shows.
     */
    public void bindDevice(String shareCode) {
        AC.bindMgr().bindDeviceWithShareCode(shareCode, new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(ACUserDevice acUserDevice) {
                sucListener.bindSuc();
                ToastUtils.showToast(context, getString(R.string.add_aty_bind_suc));
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.main_aty_bind_fail));
            }
        });
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory. Closing a ByteArrayOutputStream has
     * no effect, so the catch only logs.
     */
    public byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] bytes = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Uploads the bytes. On success the avatar is drawn from these same bytes rather than a
     * reloaded URL, with skipMemoryCache so an older cached image isn't reused.
     */
    public void setAvatar(final byte[] bytes) {
        AC.accountMgr().setAvatar(bytes, new PayloadCallback<String>() {
            @Override
            public void success(String s) {
                // After onStop both the image update and the success toast are skipped.
                if (isOnStop) {
                    return;
                }
                Glide.with(context)
                        .load(bytes)
                        .skipMemoryCache(true)
                        .transform(new GlideCircleTransform(context))
                        .into(image_avatar);
                ToastUtils.showToast(context, getString(R.string.personal_fragment_setavatar_suc));
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.register2_aty_modify_fail));
                MyLog.e(TAG, "setAvatar error " + e.toString());
            }
        });
    }

    /**
     * Launches a system crop of the given URI into cropFile at a 3:4 ratio, with output of 30dp by
     * 40dp. return-data false makes the cropper write to the file instead of returning a bitmap.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri cropUri = Uri.fromFile(cropFile);
        // On API 24 and above, read and write grants are added; both branches set the same data
        // and output.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setDataAndType(uri,"image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", DisplayUtil.dip2px(context, 30));
        intent.putExtra("outputY", DisplayUtil.dip2px(context, 40));
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_PIC);
    }
    /**
     * Like startPhotoZoom, but it deletes and recreates cropFile first so the crop target exists
     * empty, and it asks the cropper to scale.
     */
    public void cropBitmap(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        //缩放比例
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("outputX", DisplayUtil.dip2px(context, 30));
        intent.putExtra("outputY", DisplayUtil.dip2px(context, 40));
        intent.putExtra("scale", true);

        try {
            if (cropFile != null && cropFile.exists()) {
                cropFile.delete();
            }
            // If createNewFile throws IOException, the trace is printed and the crop intent is
            // still launched.
            cropFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //添加输出路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(cropFile));
        //输出结果
        intent.putExtra("return-data",false);

        startActivityForResult(intent,CROP_PIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Makes pending profile and avatar callbacks return early instead of touching views.
        isOnStop = true;
    }

    /**
     * Show and hide transactions don't call onResume, so this handles a return to the tab. Hiding
     * collapses an open device list; showing fetches the profile again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (!isHor) {
                linear_device.setVisibility(View.GONE);
                image_share_ver.setVisibility(View.GONE);
                image_share_hor.setVisibility(View.VISIBLE);
                isHor = !isHor;
            }
        } else {
            getNameAndAvatar();
        }
    }

    /**
     * Returns the app's versionName, or null if the package lookup fails.
     */
    public String getVersion() {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setBindSucListener(BindSucListener listener) {
        this.sucListener = listener;
    }

    /**
     * Implemented by the host to hear that a scanned share code was bound successfully.
     */
    public interface BindSucListener {
        public void bindSuc();
    }
}

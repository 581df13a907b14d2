/*
 * Builds a focusable popup from popup_control that an outside touch dismisses. Each of its five
 * buttons sends a one-byte move command to one robot through the cloud. Showing the popup first
 * lays a dimming view over the parent's root view, and dismissing it removes that view. So
 * showAtLocation and dismiss must go through this class for the mask to come and go with the
 * popup. A send's success is ignored, and a failure only shows a toast with the cloud's error
 * code.
 */
package com.altavo.ssra1_us.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.ToastUtils;

/**
 * Remote control popup: direction buttons that each send MsgCodeUtils.Proceed with their
 * direction (1 forward, 2 back, 3 left, 4 right, 5 stop) to one robot. While it shows, a
 * translucent mask over the parent's window dims the screen behind it.
 */
public class PopupWindowWithMask extends PopupWindow implements View.OnClickListener {
    private final Context context;
    private final View parent;
    private final String physicalId;
    private final String subdomain;
    /**
     * The dimming view while the popup shows, null otherwise. addMask only creates one when this
     * is null, so repeated shows never stack two masks.
     */
    private View mask;

    public PopupWindowWithMask(Context context, View parent, String physicalId, String subdomain) {
        super(context);
        this.context = context;
        this.parent = parent;
        this.physicalId = physicalId;
        this.subdomain = subdomain;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_control, null);
        view.findViewById(R.id.bt_forward).setOnClickListener(this);
        view.findViewById(R.id.bt_backward).setOnClickListener(this);
        view.findViewById(R.id.bt_left).setOnClickListener(this);
        view.findViewById(R.id.bt_right).setOnClickListener(this);
        view.findViewById(R.id.bt_stop).setOnClickListener(this);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so outside touches can dismiss the popup. It is fully
        // transparent, so only the layout shows.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    @Override
    public void showAtLocation(View anchor, int gravity, int x, int y) {
        // The mask goes in before the popup window opens, so it lies over the screen behind and
        // under the popup.
        addMask();
        super.showAtLocation(anchor, gravity, x, y);
    }

    @Override
    public void dismiss() {
        removeMask();
        super.dismiss();
    }

    private void addMask() {
        View root = parent.getRootView();
        // Only a ViewGroup root can take a child. Otherwise the popup shows without dimming.
        if (mask == null && root instanceof ViewGroup) {
            mask = new View(context);
            mask.setBackgroundColor(0x99000000);
            ((ViewGroup) root).addView(mask, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void removeMask() {
        if (mask != null && mask.getParent() instanceof ViewGroup) {
            ((ViewGroup) mask.getParent()).removeView(mask);
        }
        if (mask != null) {
            mask = null;
        }
    }

    @Override
    public void onClick(View v) {
        byte direction;
        switch (v.getId()) {
            case R.id.bt_forward:
                direction = 1;
                break;
            case R.id.bt_backward:
                direction = 2;
                break;
            case R.id.bt_left:
                direction = 3;
                break;
            case R.id.bt_right:
                direction = 4;
                break;
            // bt_stop, and any other id, falls through to 5 (stop).
            default:
                direction = 5;
                break;
        }
        // The payload is the single direction byte. For example, tapping left sends {3} under the
        // Proceed code.
        ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.Proceed, new byte[]{direction});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }
}

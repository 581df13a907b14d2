package com.altavo.ssra1_us.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Dialogs of a given size that hold the caller's view: centred, or near the bottom. */
public class AlertDialogUtils {

    /** Shows `view` in a centred dialog `width` x `height` px (or a LayoutParams constant). */
    public static AlertDialog showDialog(Context context, View view, int width, int height) {
        return show(context, view, width, height, Gravity.CENTER, 0);
    }

    /** Shows `view` in a dialog at the bottom of the screen, `offSet` px above its edge. */
    public static AlertDialog showDialogBottom(Context context, View view, int width, int height, int offSet) {
        return show(context, view, width, height, Gravity.BOTTOM, offSet);
    }

    public static void hidden(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static AlertDialog show(Context context, View view, int width, int height, int gravity, int y) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = height;
            params.gravity = gravity;
            params.y = y;
            window.setAttributes(params);
        }
        return dialog;
    }
}

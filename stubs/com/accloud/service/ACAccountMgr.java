// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/** Accounts and the session. Verify codes are written to the log (tag "ACAccountMgr"). */
public class ACAccountMgr {
    private final ACCloud c;

    ACAccountMgr(ACCloud c) {
        this.c = c;
    }

    public void checkExist(final String email, PayloadCallback<Boolean> cb) {
        c.call(cb, () -> c.account(email) != null);
    }

    /** Makes a fresh 6-digit code for the email; no mail leaves this machine, so it is logged. */
    public void sendVerifyCode(final String email, int template, VoidCallback cb) {
        c.call(cb, () -> {
            if (!ACCloud.key(email).matches("[^@\\s]+@[^@\\s]+")) {
                throw new ACException(ACException.INVALID_PARAM, "invalid email " + email);
            }
            String code = String.format(Locale.US, "%06d", c.random.nextInt(1000000));
            c.verifyCodes.put(ACCloud.key(email), code);
            Log.i("ACAccountMgr", "verify code for " + email + ": " + code);
            return null;
        });
    }

    /** true when the code is the last one sent to this email. */
    public void checkVerifyCode(final String email, final String code, PayloadCallback<Boolean> cb) {
        c.call(cb, () -> {
            String sent = c.verifyCodes.get(ACCloud.key(email));
            return sent != null && code != null && sent.equals(code.trim());
        });
    }

    /** Creates the account with the last code sent to the email and signs it in. */
    public void register(final String email, final String phone, final String password, final String name,
                         final String verifyCode, PayloadCallback<ACUserInfo> cb) {
        c.call(cb, () -> {
            if (c.account(email) != null) {
                throw new ACException(ACException.ACCOUNT_EXIST, "account exists: " + email);
            }
            if (TextUtils.isEmpty(password)) {
                throw new ACException(ACException.INVALID_PARAM, "empty password");
            }
            c.useVerifyCode(email, verifyCode);
            ACCloud.Account a = new ACCloud.Account();
            a.userId = c.nextUserId++;
            a.email = ACCloud.key(email);
            a.password = password;
            a.nickName = name;
            c.accounts.add(a);
            return signIn(a);
        });
    }

    public void login(final String email, final String password, PayloadCallback<ACUserInfo> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = existing(email);
            if (!a.password.equals(password)) {
                throw new ACException(ACException.PASSWORD_WRONG, "wrong password");
            }
            return signIn(a);
        });
    }

    /** Sets a new password with the last code sent to the email and signs the user in. */
    public void resetPassword(final String email, final String password, final String verifyCode,
                              PayloadCallback<ACUserInfo> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = existing(email);
            if (TextUtils.isEmpty(password)) {
                throw new ACException(ACException.INVALID_PARAM, "empty password");
            }
            c.useVerifyCode(email, verifyCode);
            a.password = password;
            return signIn(a);
        });
    }

    public boolean isLogin() {
        synchronized (c) {
            return c.current != null;
        }
    }

    /** The signed-in user's id, 0 when signed out. */
    public long getUserId() {
        synchronized (c) {
            return c.current == null ? 0 : c.current.userId;
        }
    }

    public void logout() {
        synchronized (c) {
            c.current = null;
            c.subscribed.clear();
        }
    }

    /** "nick_name" and "_avatar" (a file:// URL of the stored avatar, or ""). */
    public void getUserProfile(PayloadCallback<ACObject> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = c.requireLogin();
            ACObject o = new ACObject();
            o.put("nick_name", a.nickName == null ? "" : a.nickName);
            o.put("_avatar", a.avatar != null && a.avatar.exists() ? Uri.fromFile(a.avatar).toString() : "");
            return o;
        });
    }

    public void changeNickName(final String name, VoidCallback cb) {
        c.call(cb, () -> {
            ACCloud.Account a = c.requireLogin();
            if (TextUtils.isEmpty(name)) {
                throw new ACException(ACException.INVALID_PARAM, "empty name");
            }
            a.nickName = name;
            return null;
        });
    }

    /** Stores the picture in the app's files folder; the result is its URL. */
    public void setAvatar(final byte[] bytes, PayloadCallback<String> cb) {
        c.call(cb, () -> {
            ACCloud.Account a = c.requireLogin();
            if (bytes == null || bytes.length == 0) {
                throw new ACException(ACException.INVALID_PARAM, "empty picture");
            }
            // Each upload gets its own address, so an image cache never shows the old picture.
            File file = new File(c.context.getFilesDir(), "accloud_avatar_" + a.userId + "_" + UUID.randomUUID() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                throw new ACException(ACException.INVALID_PARAM, "cannot store picture: " + e.getMessage());
            }
            a.avatar = file;
            return Uri.fromFile(file).toString();
        });
    }

    private ACCloud.Account existing(String email) throws ACException {
        ACCloud.Account a = c.account(email);
        if (a == null) {
            throw new ACException(ACException.ACCOUNT_NOT_EXIST, "no account " + email);
        }
        return a;
    }

    private ACUserInfo signIn(ACCloud.Account a) {
        c.current = a;
        c.subscribed.clear();
        return new ACUserInfo();
    }
}

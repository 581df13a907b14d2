// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** The signed-in user, as login, register and resetPassword hand it back. */
public class ACUserInfo {
    private final long userId;
    private final String email;
    private final String nickName;

    ACUserInfo(long userId, String email, String nickName) {
        this.userId = userId;
        this.email = email;
        this.nickName = nickName;
    }

    public long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getNickName() {
        return nickName;
    }
}

// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

/** The signed-in user, as login, register and resetPassword hand it back. */
public class ACUserInfo {
}

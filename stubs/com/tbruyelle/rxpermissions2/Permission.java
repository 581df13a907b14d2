// Stand-in for com.tbruyelle.rxpermissions2.Permission (the RxPermissions library, not served
// here): the answer for one runtime permission.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}

/*
 * Plain holder for an icon, name and pkg string, with isOpen starting true.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.bean;

public class ItemApps {
    public boolean isOpen = true;
    public String icon, name, pkg;

    public ItemApps(String icon, String name, String pkg) {
        this.icon = icon;
        this.name = name;
        this.pkg = pkg;
    }
}

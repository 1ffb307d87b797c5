package com.xd.intl.common.entities;

/**
 * The text of the dialog shown when the server blocks this network (error 40040).
 */
public class NetBlockTips {
    public String title;
    public String content;
    public String confirmText;
}

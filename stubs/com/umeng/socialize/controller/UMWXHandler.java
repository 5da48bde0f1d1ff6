/*
 * Both setters overwrite one shared title.
 */
package com.umeng.socialize.controller;

/**
 * Stand-in for the share SDK (not served): a share target's settings; its title heads the chooser.
 */
public class UMWXHandler {

    String mTitle;

    public void setWXTitle(String title) {
        mTitle = title;
    }

    public void setCircleTitle(String title) {
        mTitle = title;
    }
}

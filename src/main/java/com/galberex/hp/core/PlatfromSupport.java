package com.galberex.hp.core;

/**
 * The user types. Each name is the type string stored in O2obUser.usertype.
 */
public enum PlatfromSupport {
    EMAIL, PHONE, MAIN_ACCOUNT, QQ, SinaWeibo, WeChat, Facebook, Twitter
}

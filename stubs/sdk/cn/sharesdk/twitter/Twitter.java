/*
 * Stand-in for ShareSDK's Twitter platform class: its name.
 */
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}

/*
 * Stand-in for ShareSDK's QQClientNotExistException: QQ's client app is not installed.
 */
package cn.sharesdk.tencent.qq;

public class QQClientNotExistException extends Exception {
    public QQClientNotExistException() {
        super("QQ client not installed");
    }
}

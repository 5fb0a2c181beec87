// Stands in for JShare's PlatActionListener: the type of the share result listener (the app passes none).
package cn.jiguang.share.android.api;

public interface PlatActionListener {
}

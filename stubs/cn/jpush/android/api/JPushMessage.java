// Stands in for JPush's JPushMessage: the type of an alias/tag operation result.
package cn.jpush.android.api;

public class JPushMessage {
}

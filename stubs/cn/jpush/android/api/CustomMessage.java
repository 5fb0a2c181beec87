// Stands in for JPush's CustomMessage: the type of a custom (non-notification) message.
package cn.jpush.android.api;

public class CustomMessage {
}

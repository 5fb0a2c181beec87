// Stand-in for ImmersionBar 2.x (status and navigation bar styling): applies the colours and
// flags to the window with the platform calls, which is all the app asks of it.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class ImmersionBar {
    private final Window window;
    private final Activity activity;
    private Integer navigationBarColor;
    private Boolean darkFont;
    private boolean transparent;
    private boolean hideNavigation;
    private boolean keyboardEnable;

    private ImmersionBar(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, activity.getWindow());
    }

    public static ImmersionBar with(DialogFragment fragment) {
        return new ImmersionBar(fragment.getActivity(),
                fragment.getDialog() != null ? fragment.getDialog().getWindow() : fragment.getActivity().getWindow());
    }

    public ImmersionBar navigationBarColor(String color) {
        navigationBarColor = Color.parseColor(color);
        return this;
    }

    public ImmersionBar navigationBarColor(int colorRes) {
        navigationBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        keyboardEnable = enable;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean dark) {
        darkFont = dark;
        return this;
    }

    public ImmersionBar transparentBar() {
        transparent = true;
        return this;
    }

    public ImmersionBar transparentNavigationBar() {
        navigationBarColor = Color.TRANSPARENT;
        return this;
    }

    public ImmersionBar hideBar(BarHide barHide) {
        hideNavigation = barHide == BarHide.FLAG_HIDE_NAVIGATION_BAR;
        return this;
    }

    /**
     * The listener is dropped, so onKeyboardChange never fires; ImmersionBar calls it whenever the
     * soft keyboard opens or closes.
     */
    public ImmersionBar setOnKeyboardListener(OnKeyboardListener listener) {
        return this;
    }

    public void init() {
        if (window == null) return;
        int flags = window.getDecorView().getSystemUiVisibility();
        if (darkFont != null) flags = darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (hideNavigation) flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (transparent) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        window.getDecorView().setSystemUiVisibility(flags);
        if (navigationBarColor != null) window.setNavigationBarColor(navigationBarColor);
        // Only the resize mode is set here; ImmersionBar's keyboardEnable also pads the content so
        // an input field stays above the keyboard.
        if (keyboardEnable) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void destroy() {
    }
}

// Stand-in for ImmersionBar's BarHide flags.
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_HIDE_NAVIGATION_BAR
}

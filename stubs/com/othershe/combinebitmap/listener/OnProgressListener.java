// Stands in for the CombineBitmap library's OnProgressListener: told when combining starts and given the result.
package com.othershe.combinebitmap.listener;

import android.graphics.Bitmap;

public interface OnProgressListener {
    void onStart();

    void onComplete(Bitmap bitmap);
}

// Stand-in for the Baidu face SDK's liveness screen. The camera and the liveness check are a device and
// an identity service: once the screen is showing, this captures one frame of what its window shows and
// hands it to onLivenessCompletion as a base64 JPEG.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

public abstract class FaceLivenessActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        final View window = getWindow().getDecorView();
        window.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                Bitmap frame = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(frame));
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                onLivenessCompletion(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            }
        });
    }

    protected abstract void onLivenessCompletion(String faceImage);
}

// Stand-in for the Baidu face SDK's manager, an identity service. Its licence check stays in force:
// initialising fails unless the named licence file is among the app's assets, and none is shipped.
// It keeps the capture settings the liveness screen (ui.FaceLivenessActivity) reads.
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public final class FaceSDKManager {
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String licenseId, String licenseFileName, IInitCallback callback) {
        try {
            context.getAssets().open(licenseFileName).close();
        } catch (java.io.IOException e) {
            android.util.Log.w("FaceSDKManager", "license file " + licenseFileName + " not found");
            callback.initFailure(-1, "license file " + licenseFileName + " not found");
            return;
        }
        callback.initSuccess();
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}

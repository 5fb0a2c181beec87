// Stand-in for the Baidu face SDK's capture settings: the liveness actions asked of the user, and voice prompts.
package com.baidu.idl.face.platform;

import java.util.Collections;
import java.util.List;

public class FaceConfig {
    private List<LivenessTypeEnum> livenessTypeList = Collections.singletonList(LivenessTypeEnum.Eye);
    private boolean sound = true;

    public List<LivenessTypeEnum> getLivenessTypeList() {
        return livenessTypeList;
    }

    public void setLivenessTypeList(List<LivenessTypeEnum> livenessTypeList) {
        this.livenessTypeList = livenessTypeList;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }
}

// Stand-in for the Baidu face SDK's liveness actions (Eye = blink).
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum { Eye }

// Stand-in for the BJCA signet SDK's RegisterResult: the error code of the device's answer ("0x00000000" = done).
package cn.org.bjca.signet.component.core.bean.results;

public class RegisterResult {
    private final String errCode;

    public RegisterResult(String errCode) {
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "RegisterResult(errCode=" + errCode + ")";
    }
}

// Stand-in for the BJCA signet SDK's UserStateResult: the key state the device reports for a user.
package cn.org.bjca.signet.component.core.bean.results;

public class UserStateResult {
    private String userStateCode;

    public UserStateResult(String userStateCode) {
        this.userStateCode = userStateCode;
    }

    public String getUserStateCode() {
        return userStateCode;
    }

    public void setUserStateCode(String userStateCode) {
        this.userStateCode = userStateCode;
    }

    @Override
    public String toString() {
        return "UserStateResult(userStateCode=" + userStateCode + ")";
    }
}

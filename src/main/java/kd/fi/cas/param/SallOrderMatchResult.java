package kd.fi.cas.param;

import java.util.List;

/**
 * 销售订单匹配结果 (status SUCCESS or ERROR, a message, and the details with their own status)
 */
public class SallOrderMatchResult {

    /**
     * status is a plain String, "SUCCESS" or "ERROR", compared case by case.
     */
    private String status;

    private String errMsg;

    /**
     * details is null until set and is stored as the list given, not copied.
     */
    private List<SallDetailParams> details;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<SallDetailParams> getDetails() {
        return details;
    }

    public void setDetails(List<SallDetailParams> details) {
        this.details = details;
    }
}

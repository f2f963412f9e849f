/*
 * Holds a request: an operate value, a batch number and the details. The setter keeps the list
 * reference it is given, so changes the caller makes to that list afterwards show through here.
 */
package kd.fi.cas.param;

import java.util.List;

/**
 * 销售订单匹配收款单参数 (a request to match or unmatch sales order payments with receipts)
 */
public class SallOrderParams {

    /**
     * A free String; nothing in this class limits it to particular operation values.
     */
    private String operate;

    private String batchNumber;

    private List<SallDetailParams> details;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public List<SallDetailParams> getDetails() {
        return details;
    }

    public void setDetails(List<SallDetailParams> details) {
        this.details = details;
    }
}

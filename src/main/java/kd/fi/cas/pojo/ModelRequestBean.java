package kd.fi.cas.pojo;

import java.util.List;

/**
 * 余额模型批量请求 (several accounts asked of the balance model at once; the answer has the same shape)
 */
public class ModelRequestBean {

    /**
     * bizBeans is null until set and is stored as the list given, not copied.
     */
    private List<BizBalanceModelBean> bizBeans;

    public List<BizBalanceModelBean> getBizBeans() {
        return bizBeans;
    }

    public void setBizBeans(List<BizBalanceModelBean> bizBeans) {
        this.bizBeans = bizBeans;
    }
}

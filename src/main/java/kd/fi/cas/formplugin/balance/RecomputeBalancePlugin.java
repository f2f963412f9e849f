/*
 * Runs a dialog that either checks or recalculates balance models for an organization and
 * accounting period. On creation it reads the balanceFormName, check and recal custom parameters.
 * From these it fixes the balance model type, hides the account field that does not apply, and
 * shows the matching buttons. A button click requires org and period, builds a
 * RequestBalanceParameter from the form fields, then runs the check, the recalculation, or both,
 * according to the flags. A failed check stores recalculation parameters as JSON in the page cache
 * under "check" and asks for confirmation; confirmCallBack reads that entry, recalculates on Yes,
 * clears it and closes the dialog.
 */
package kd.fi.cas.formplugin.balance;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.calculate.service.ICalculateBalanceService;
import kd.fi.cas.business.balancemodel.check.BalanceCheckResult;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.util.EmptyUtil;

/**
 * 余额模型重算、余额检查
 */

public class RecomputeBalancePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(RecomputeBalancePlugin.class);
    private static final String BTN_ONE_OK = "btnok";
    private static final String BTN_ALL_OK = "btnallok";
    private static final String BTN_ONE_CHECK = "btncheck";
    /**
     * Custom parameter key that opens the dialog in check mode; the same string also serves as the
     * page cache key and the confirm callback id.
     */
    private static final String CHECK = "check";//余额检查
    /**
     * Custom parameter key that opens the dialog in recalculation mode.
     */
    private static final String RECAL = "recal";//余额重算

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three buttons share click(), which tells them apart by their lowercase key.
        this.addClickListeners(new String[]{BTN_ONE_OK});
        this.addClickListeners(new String[]{BTN_ALL_OK});
        this.addClickListeners(new String[]{BTN_ONE_CHECK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //根据传入参数带出余额模型类型
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A substring match is enough to pick the type, and with a null name nothing is set and no
        // account field is hidden.
        String formName = (String) customParams.get("balanceFormName");
        logger.info("====RecomputeBalancePlugin====formName:{}", formName);
        //设置余额模型类型，并隐藏不相关的账户字段
        if (formName != null) {
            // Journal and state models hide the cash account field, while the cash model hides the
            // bank account field; the tests run in this order, so the first matching meta name
            // wins.
            if (formName.contains(BalanceModelMeta.JOURNAL.getMetaName())) {
                this.getModel().setValue("balanceformname", BalanceModelMeta.JOURNAL.getMetaName());
                this.getView().setVisible(false,new String[]{"accountcash"});
            } else if (formName.contains(BalanceModelMeta.CASH.getMetaName())) {
                this.getModel().setValue("balanceformname", BalanceModelMeta.CASH.getMetaName());
                this.getView().setVisible(false,new String[]{"accountbank"});
            } else if (formName.contains(BalanceModelMeta.STATE.getMetaName())) {
                this.getModel().setValue("balanceformname", BalanceModelMeta.STATE.getMetaName());
                this.getView().setVisible(false,new String[]{"accountcash"});
            }
        }
        //控制按钮可见性
        this.setButtonVisible();
    }

    private void setButtonVisible() {
        //如果是从余额检查进来的，则隐藏全部重算和重算，只显示余额检查
        Map<String, Object> showParams = this.getView().getFormShowParameter().getCustomParams();
        // A flag counts only when it is present and true.
        if (EmptyUtil.isNoEmpty(showParams.get(CHECK)) && (Boolean) showParams.get(CHECK)) {
            this.getView().setVisible(false, new String[]{BTN_ALL_OK, BTN_ONE_OK});
            this.getView().setVisible(true, new String[]{BTN_ONE_CHECK});
        }
        // This runs after the check flag, so when both flags are true the recalculation buttons
        // end up visible and the check button hidden.
        if (EmptyUtil.isNoEmpty(showParams.get(RECAL)) && (Boolean) showParams.get(RECAL)) {
            //如果是从余额重算进来的，只显示全部重算和重算，不显示余额检查
            this.getView().setVisible(true, new String[]{BTN_ALL_OK, BTN_ONE_OK});
            this.getView().setVisible(false, new String[]{BTN_ONE_CHECK});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lowercased so they compare against the lowercase button constants.
        String key = c.getKey().toLowerCase();
        // checkValue returns true when org or period is missing, so the dialog stays open with a
        // tip and nothing runs.
        if (this.checkValue()) {
            this.getView().showTipNotification(ResManager.loadKDString("必录项没有录。", "RecomputeBalancePlugin_02", "fi-cas-formplugin"));
            return;
        }
        //获取传给余额重算、余额检查的参数
        RequestBalanceParameter parameter = this.getParameter(key);

        // When both flags are true, the check runs before the recalculation, and both use the same
        // parameter.
        Map<String, Object> showParams = this.getView().getFormShowParameter().getCustomParams();
        //如果是从余额检查进来的
        if (EmptyUtil.isNoEmpty(showParams.get(CHECK)) && (Boolean) showParams.get(CHECK)) {
            //余额检查
            this.getPageCache().remove(CHECK);
            // The entry was removed just before, so the cache test below only sees an entry
            // written by this click's failed check.
            this.doCheck(parameter);
        }
        //如果是从余额重算进来的
        if (EmptyUtil.isNoEmpty(showParams.get(RECAL)) && (Boolean) showParams.get(RECAL)) {
            //余额重算
            this.doRecal(parameter);
        }

        // A confirm raised by doCheck is answered in confirmCallBack, which then closes the view;
        // the page cache entry written under CHECK is what carries the recalculation parameters
        // into confirmCallBack.
        if (this.getPageCache().get(CHECK) != null) {
            // The view stays open for the confirm dialog; otherwise the dialog closes once the
            // check passes or the recalculation finishes.
            return;
        }
        this.getView().close();
    }

    /**
     * 获取传给余额重算、余额检查的参数
     */
    private RequestBalanceParameter getParameter(String key) {
        // btnallok gives isRecomputeCurrent false, and btnok or btncheck give true.
        if (BTN_ALL_OK.equals(key) || BTN_ONE_OK.equals(key) || BTN_ONE_CHECK.equals(key)) {
            Boolean isRecomputeCurrent = false;
            if (BTN_ALL_OK.equals(key)) {
                //全部重算，不限于当前
                isRecomputeCurrent = false;
            } else if (BTN_ONE_OK.equals(key) || BTN_ONE_CHECK.equals(key)) {
                //仅处理当前
                isRecomputeCurrent = true;
            }
            logger.info("====RecomputeBalancePlugin====isRecomputeCurrent:{}", isRecomputeCurrent);
            IDataModel model = this.getModel();
            //余额计算参数
            RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
            // Any exception while reading the fields, such as an empty balance type, is logged and
            // turned into a KDBizException with a localized message.
            try {
                //获取余额模型类型
                String entityName = (String) model.getValue("balanceformname");
                //获取会计期间
                DynamicObject period = (DynamicObject) model.getValue("period");
                //获取银行账户
                DynamicObjectCollection accountBanks = (DynamicObjectCollection) model.getValue("accountbank");
                Set<Long> bankIds = new HashSet<>(16);
                // Collects each selected bank account's fbasedataid_id; duplicates collapse in the
                // set, and an empty selection leaves accountIds unset.
                if (accountBanks != null && EmptyUtil.isNoEmpty(accountBanks)) {
                    for (DynamicObject accountBank : accountBanks) {
                        Long accountBankId = accountBank.getLong("fbasedataid_id");
                        bankIds.add(accountBankId);
                    }
                }
                //获取币别
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                Long currencyId = null;
                // Currency is optional: with none selected, currencyIds is never set.
                if (EmptyUtil.isNoEmpty(currency)) {
                    currencyId = currency.getLong("id");
                }
                //获取组织
                DynamicObject org = (DynamicObject) model.getValue("org");
                //动态对象赋值
                DynamicObject createOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
                createOrg.set("id", Long.valueOf(org.getLong("id")));
                //设置余额组织
                requestBalanceParameter.setOrgIds(Collections.singleton(org.getLong("id")));
                //设置银行账户id，类型为Set
                if (bankIds != null && bankIds.size() > 0) {
                    requestBalanceParameter.setAccountIds(bankIds);
                }
                //设置币别
                if (currencyId != null) {
                    requestBalanceParameter.setCurrencyIds(Collections.singleton(currencyId));
                }
                //设置起止日期
                requestBalanceParameter.setStartDate(period.getDate("begindate"));
                requestBalanceParameter.setEndDate(period.getDate("enddate"));
                //设置标识
                requestBalanceParameter.setRecomputeCurrent(isRecomputeCurrent);
                //设置余额模型类型
                if (entityName.contains(BalanceModelMeta.JOURNAL.getMetaName())) {
                    requestBalanceParameter.setType(BalanceType.JOURNAL.getValue());
                } else if (entityName.contains(BalanceModelMeta.CASH.getMetaName())) {
                    requestBalanceParameter.setType(BalanceType.CASH.getValue());
                } else if (entityName.contains(BalanceModelMeta.STATE.getMetaName())) {
                    requestBalanceParameter.setType(BalanceType.STATE.getValue());
                }
            } catch (Exception ex) {
                logger.error("error:", ex);
                throw new KDBizException(ResManager.loadKDString("余额参数获取失败。", "RecomputeBalancePlugin_03", "fi-cas-formplugin"));
            }
            return requestBalanceParameter;
        }
        return null;
    }


    /**
     * 校验余额
     */
    private void doCheck(RequestBalanceParameter parameter) {
        BalanceCheckResult checkResult = BalanceModelCheckHelper.checkBalance(parameter);
        if (!checkResult.isCheckOk()) {
            // On failure the check result's recalculation object is serialized to JSON, so that
            // confirmCallBack can rebuild it as a RequestBalanceParameter; a passing check writes
            // nothing, so click closes the dialog.
            this.getPageCache().put(CHECK, JSON.toJSONString(checkResult.getReCalObj()));
            this.getView().showConfirm(ResManager.loadKDString(
                    "余额检查不通过，是否进行余额重算？", "RecomputeBalancePlugin_01",
                    "fi-cas-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CHECK, this));
        }
    }


    /**
     * 重算余额
     */
    private void doRecal(RequestBalanceParameter parameter) {
        try {
            // Recalculation errors are logged and reported to the user, and the form stays open.
            ICalculateBalanceService calculateBalanceService = CalculateBalanceServiceService.getInstance();
            calculateBalanceService.reCalculate(parameter);
        }catch (Exception ex){
            logger.error("error:", ex);
            // The original exception goes only to the log; the user sees a generic localized
            // message.
            throw new KDBizException(ResManager.loadKDString("余额重算失败。", "RecomputeBalancePlugin_04", "fi-cas-formplugin"));
        }
    }

    /**
     * 余额重算必录校验
     */
    private boolean checkValue() {
        //组织、会计期间必录校验
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // Only org and period are required; bank accounts and currency may be empty.
        return EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(period);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any answer other than Yes skips the recalculation but still clears the cache entry and
        // closes the dialog.
        if (e.getCallBackId().equals(CHECK) && e.getResult() == MessageBoxResult.Yes) {
            // Parses the JSON stored by doCheck back into the parameter type.
            RequestBalanceParameter reCalParam = JSON.parseObject(this.getPageCache().get(CHECK), RequestBalanceParameter.class);
            this.doRecal(reCalParam);
        }
        // Clearing the entry keeps a later click from seeing a stale pending confirmation.
        this.getPageCache().put(CHECK, null);
        if (CHECK.equals(e.getCallBackId())) {
            this.getView().close();
        }
    }
}

/*
 * Handles the confirm operation for payment information change bills, from either a bill list or a
 * single bill form, and starts a signing step when one is needed. afterDoOperation loads the
 * selected bills and sets aside receipt changes from payment application bills. It locks the
 * remaining bills and stores the locked ids in the page cache. createHandler rebuilds a
 * SignHandler from those cached ids, so the cache must be written before it is called, both in
 * afterDoOperation and later in signCallback. Locks are released in afterDoOperation when no
 * signing is pending, and otherwise in signCallback.
 */
package kd.fi.cas.formplugin.payinfochg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.sign.PayChgReviewExecutor;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.sign.ISignInvoker;
import kd.fi.cas.sign.SignHandler;

public class PayInfoChgCrossBillSignPlugin extends AbstractFormPlugin implements ISignInvoker {

    private static final long serialVersionUID = -3173590293011834686L;
    /**
     * This chgtype value marks a receipt change. Such bills from cas_payapplybill skip locking and
     * signing.
     */
    private static final String RECCHG = "recchg";
    private static Log logger = LogFactory.getLog(PayInfoChgCrossBillSignPlugin.class);
    public static final String OP_CONFIRM = "confirm";
    /**
     * Page cache key for the JSON list of ids whose locks were granted. afterDoOperation,
     * createHandler and signCallback all share it.
     */
    public static final String KEY_SUCCESSIDLIST = "_KEY_SUCCESSIDLIST_";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (OP_CONFIRM.equals(op.getOperateKey())) {
            //批量操作分批大小设为0
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        }
    }

    /**
     * 获取加锁的主键id集
     * 调用加签处理器，弹出审批流
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();

        // Runs only when the confirm operation itself succeeded.
        if (OP_CONFIRM.equals(opKey) && result.isSuccess()) {
            //获取选中单据
            List<Object> pkList = this.getPayChgBillIdList();
            String entityName = getEntityName();
            AtomicBoolean needSign = new AtomicBoolean(false);//是否需要进入工作流
            List<String> requestIds = null;

            DynamicObject[] dataList = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            List<DynamicObject> fillerlist = new ArrayList<>(dataList.length);
            boolean hasdata = false;
            boolean isPayApply = false;
            for (DynamicObject object : dataList) {
                // Receipt changes sourced from payment application bills are left out of locking
                // and signing. All other bills go into fillerlist.
                if (object.getString("chgtype").equals(RECCHG) && object.getString("sourcetype").equals("cas_payapplybill")) {
                    isPayApply = true;
                } else {
                    fillerlist.add(object);
                    hasdata = true;
                }
            }
            // When every loaded bill was set aside, success is shown directly and no lock is
            // requested.
            if (!hasdata && isPayApply) {
                getView().showSuccessNotification(ResManager.loadKDString("确认成功", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
                return;
            }
            List<OperateErrorInfo> errors = new ArrayList<>();

            List<String> idList = fillerlist.stream().map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // Locks are requested only for fillerlist ids, with the entity name and confirm as the
            // lock scope.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityName, OP_CONFIRM);
            try {
                // The granted ids are cached before createHandler is called, because createHandler
                // reads them back from the page cache rather than taking them as arguments.
                requestIds = MutexServiceHelper.getRequestResultList(dataList, errors, request);
                this.getPageCache().put(KEY_SUCCESSIDLIST, SerializationUtils.toJsonString(requestIds));
                SignHandler handler = createHandler(true);
                // When sign() returns true, signing goes on through workflow. needSign is read in
                // finally so that the locks stay held until signCallback.
                needSign.set(handler.sign());

                if (!needSign.get()) {
                    // 不需要工作流，获取结果
                    String errorMessage = handler.getErrorMessage();
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The selection is read again here. With more than one selected bill, a
                        // combined message shows the errors as detail. With a single bill, only
                        // the error is shown.
                        if (this.getPayChgBillIdList().size() > 1) {
                            //多张：显示确认成功，提示有部分数据业务验证不通过
                            getView().showMessage(ResManager.loadKDString("确认成功, 但有部分错误消息需要确认", "PayInfoChgCrossBillSignPlugin_1", "fi-cas-formplugin"), errorMessage, MessageTypes.Default);
                        } else {
                            //单张：业务验证不通过，在报错中查看
                            getView().showErrorNotification(errorMessage);
                        }
                    } else {
                        //所有提交的单据都执行业务验证通过，显示：确认成功！
                        getView().showSuccessNotification(ResManager.loadKDString("确认成功", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));

                    }
                }

            } catch (Exception e) {
                needSign.set(false);
                // IllegalArgumentException is the mixed source type rejection from createHandler
                // and is shown as a notification. Any other exception propagates after finally has
                // released the locks.
                if (e instanceof IllegalArgumentException) {
                    getView().showErrorNotification(e.getMessage());
                } else {
                    throw e;
                }
            } finally {
                // 释放锁
                if (!needSign.get()) {
                    MutexServiceHelper.batchRelease(requestIds, entityName, OP_CONFIRM);
                }
            }
        }
    }

    /**
     * isInit is passed to SignHandler. It is true when starting from afterDoOperation and false
     * when resuming in signCallback.
     */
    public SignHandler createHandler(boolean isInit) {
        String entityName = getEntityName();
        String successIdList = this.getPageCache().get(KEY_SUCCESSIDLIST);
        List<Object> pkIdList = SerializationUtils.fromJsonString(successIdList, List.class);

        // Cached ids go through toString and Long.parseLong, so each one must be a numeric string.
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load(pkIdList.stream().map(Object::toString).map(Long::parseLong).toArray(), EntityMetadataCache.getDataEntityType(entityName));
        Map<String, List<DynamicObject>> result = new HashMap<String, List<DynamicObject>>(0);
        for (DynamicObject tpayBillArr : payBillArr) {
            String sourceType = tpayBillArr.getString("sourcetype");
            List<DynamicObject> tList;
            // Groups the loaded bills by sourcetype, starting a new list the first time a type
            // appears.
            if (result.get(sourceType) == null) {
                tList = new ArrayList<>();
            } else {
                tList = result.get(sourceType);
            }
            tList.add(tpayBillArr);
            result.put(sourceType, tList);
        }
        //不支持不同的来源单据
        if (result.size() > 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("请选择同一源单类型的数据进行变更确认。", "PayInfoChgCrossBillSignPlugin_3", "fi-cas-formplugin"));
        }
        List<PayChgReviewExecutor> tPayChgReviewExecutorList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : result.entrySet()) {
            tPayChgReviewExecutorList.add(new PayChgReviewExecutor(entry.getValue(), entry.getKey()));
        }
        return new SignHandler(getView(), this, isInit, tPayChgReviewExecutorList.toArray(new PayChgReviewExecutor[tPayChgReviewExecutorList.size()]));
    }

    @Override
    public void signCallback(SignCallbackEvent evt) {
        try {
            SignHandler handler = createHandler(false);
            // Resumes handling of the signing result for the same cached ids that were locked in
            // afterDoOperation.
            handler.signCallback(evt);

            // 获取结果
            String errorMessage = handler.getErrorMessage();
            if (errorMessage != null && errorMessage.length() > 0) {
                if (this.getPayChgBillIdList().size() > 1) {
                    getView().showMessage(ResManager.loadKDString("确认成功, 但有部分错误消息需要确认%s", "PayInfoChgCrossBillSignPlugin_1_1", "fi-cas-formplugin"), errorMessage, MessageTypes.Default);
                } else {
                    getView().showErrorNotification(errorMessage);
                }
            } else {
                //所有提交的单据都执行业务验证通过，显示：确认成功！
                getView().showSuccessNotification(ResManager.loadKDString("确认成功", "PayInfoChgCrossBillSignPlugin_2", "fi-cas-formplugin"));
            }
        } catch (Exception e) {
            logger.error(e);
            String message;
            // Business exceptions show their own message, and other exceptions show the stack
            // trace text.
            if (e instanceof KDException) {
                message = e.getMessage();
            } else {
                message = ExceptionUtils.getExceptionStackTraceMessage(e);
            }
            getView().showErrorNotification(message);
        } finally {
            // Locks are released and the list is refreshed whether the callback succeeded or
            // failed.
            String successIdList = this.getPageCache().get(KEY_SUCCESSIDLIST);
            List<String> requestIds = SerializationUtils.fromJsonString(successIdList, List.class);
            MutexServiceHelper.batchRelease(requestIds, getEntityName(), OP_CONFIRM);
            doRefresh(getEntityName());
        }
    }

    /**
     * 获得选中行
     */
    private List<Object> getPayChgBillIdList() {
        List<Object> pkList = new ArrayList<Object>();
        // A billlistap control means the plugin runs on a list. Without it, the current bill on
        // the form supplies the only id.
        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            ListSelectedRowCollection selectRows = billList.getSelectedRows();
            if (selectRows.size() == 0) {
                // An empty list selection stops the operation with a business exception instead of
                // returning an empty list.
                throw new KDBizException(ResManager.loadKDString("请选择要确认的数据", "PayInfoChgCrossBillSignPlugin_0", "fi-cas-formplugin"));
            }
            Object[] pkArr = selectRows.getPrimaryKeyValues();
            pkList.addAll(Arrays.asList(pkArr));
        } else {
            // 单据表单的情况
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object id = dataEntity.getPkValue();
            pkList.add(id);
        }
        return pkList;
    }

    /**
     * 获取列表模型/单据模型对应的实体标识
     */
    private String getEntityName() {
        String entityName;
        // Uses the same billlistap test as getPayChgBillIdList, so the ids and the entity name
        // come from the same view.
        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            entityName = billList.getEntityType().getName();
        } else {
            // 单据表单的情况
            DynamicObject dataEntity = this.getModel().getDataEntity();
            entityName = dataEntity.getDataEntityType().getName();
        }
        return entityName;
    }

    private void doRefresh(String entityName) {
        BillList billList = this.getControl("billlistap");
        // Only a list is refreshed; on a bill form nothing happens.
        if (billList != null) {
            billList.refresh();
        }

    }
}

/*
 * Runs the two list actions of a claim workbench over transaction details (bei_transdetail_cas):
 * sending claim notices and cancelling them. itemClick reads the selected primary keys and
 * dispatches to noticeClaim or cancelNotice. Both actions reload the details through getSelectRow
 * and check operation permission per company before doing anything else. noticeClaim matches each
 * detail that has no notice yet against receipt rules and pushes the matched ones at once. For
 * details with no match, it asks the user to confirm and then opens a modal form to pick
 * recipients, and confirmCallBack and closedCallBack finish that flow using ids kept in the page
 * cache and recipient JSON kept in a shared app cache keyed by detail id. cancelNotice deletes the
 * linked claim bills in a new transaction and sends cancel messages only for bills whose deletion
 * succeeded.
 */
package kd.fi.cas.formplugin.recclaim;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.EmptyUtil;

/**
 * 说明：智能认领工作台列表插件.<br>
 */
public class ClaimRecWorkbenchPlugin extends AbstractListPlugin {

    /**
     * The static modifier means every instance of this plugin shares this app cache. Keys are
     * transaction detail ids holding recipient JSON, plus id + "rulesname" holding the matched
     * rule name. Entries written in one request are read back in later ones by noticeRulePushed
     * and closedCallBack.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim") ;
    /**
     * Resource project name passed to every ResManager.loadKDString call, so localized texts
     * resolve within this module's resource set.
     */
    private static final String SYSTEMTYPE="fi-cas-formplugin";

    /**
     * Only the two item keys below are acted on; every other toolbar item falls through to the
     * default branch. An empty selection returns before dispatch, so neither action shows any
     * message in that case.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();// 操作ID
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // These are the transaction detail ids. Each action reloads the records by these ids
        // instead of reading the list rows.
        Object[] selectids =  selectedRows.getPrimaryKeyValues();

        if(EmptyUtil.isEmpty(selectids)){
            return;
        }

        switch (operateKey) {
            case "noticeclaim":  //通知认领
                noticeClaim(selectids);
                break;
            case "cancelnotice" : //取消通知认领
                this.cancelNotice(selectids);
                break;
            default:
                break;
        }
    }

    /**
     * Passes if the user holds the operation's permission in every company among the
     * selected details. It throws a KDBizException when any company does not grant it. An empty
     * selection passes unchecked.
     */
    private void checkOpPerm(String operKey, String operKeyName, DynamicObject[] transdetails){
        if(CasHelper.isEmpty(transdetails)){
            return;
        }
        // The permission item comes from the metadata of the cas_intelrec operation, so the check
        // uses whatever permission that operation is bound to.
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cas_intelrec",operKey);
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = false;
        // A set removes duplicate companies so each is checked once; for example, five details
        // spread over two companies cause two permission queries.
        Set<Long> orgIds = new HashSet<>(transdetails.length);

        for(DynamicObject transdetail : transdetails){
            orgIds.add(transdetail.getDynamicObject("company").getLong("id"));
        }
        // The loop stops at the first company without permission, which leaves hasPerm false so
        // the exception below is thrown.
        for(Long org : orgIds){
            hasPerm = PermissionHelper.checkCurrentUserPermission(org, "cas_intelrec", permission + "");
            if(!hasPerm){
                break;
            }
        }

        if(!hasPerm){
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！","RecWorkbenchPlugin_5",SYSTEMTYPE,new Object[0]),operKeyName));
        }
    }

    /**
     * @Description:取消通知认领
     */
    private void cancelNotice(Object[] selectids) {
        // A permission failure throws here, before any record is read for cancelling or changed,
        // and ends the whole cancel action.
        DynamicObject[] transdetails = this.getSelectRow(selectids);
        this.checkOpPerm("cancelnotice", ResManager.loadKDString("取消通知认领","ClaimRecWorkbenchPlugin_8",SYSTEMTYPE,new Object[0]),transdetails);

        // Failures are collected per row while the valid rows continue. The bill count is the
        // number of details actually loaded, which can be fewer than the selected ids.
        OperationResult result = new OperationResult();
        result.setBillCount(transdetails.length);
        List<String> noticeNos = new ArrayList<>();
        // Maps each claim bill number back to the detail's own billno, so errors raised against a
        // claim bill can still name the detail the user selected.
        Map<String, String> billNoMap = new HashMap<>();
        for (DynamicObject transdetail : transdetails) {
            // 校验:已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领
            String claimBillno = transdetail.getString("claimnoticebillno");
            // A detail without a notice bill number cannot be cancelled and gets the error in the
            // else branch.
            if (CasHelper.isNotEmpty(claimBillno)) {
                String receredtype = transdetail.getString("receredtype");
                if ("3".equals(receredtype)) {//已入账
                    result.addErrorInfo(
                            CasHelper.getOperateErrorInfo(transdetail.getPkValue(),
                                    String.format(ResManager.loadKDString(
                                            "交易明细已入账,无法取消通知认领！交易明细（编号：%s）取消通知认领失败",
                                            "ClaimRecWorkbenchPlugin_23", SYSTEMTYPE, new Object[0]),
                                            transdetail.getString("billno")),
                                    ResManager.loadKDString("取消通知认领", "ClaimRecWorkbenchPlugin_8", SYSTEMTYPE, new Object[0])));
                } else {
                    String billno = transdetail.getString("claimnoticebillno");
                    noticeNos.add(billno);
                    billNoMap.put(billno, transdetail.getString("billno"));
                }
            } else {
                result.addErrorInfo(CasHelper.getOperateErrorInfo(transdetail.getPkValue(),
                        String.format(ResManager.loadKDString(
                                "只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！交易明细（编号：%s）取消通知认领失败",
                                "ClaimRecWorkbenchPlugin_9", SYSTEMTYPE, new Object[0]),
                                transdetail.getString("billno")),
                        ResManager.loadKDString("取消通知认领", "ClaimRecWorkbenchPlugin_8", SYSTEMTYPE, new Object[0])));
            }
        }

        // 需要删除的收款认领单pkids(不区分组织)
        Set<Object> claimIds = new HashSet<>();
        Map<Object, Map<String, List<Object>>> claimType = new HashMap<>(
                claimIds.size());
        Map<String, List<Object>> typeValue = null;
        List<Object> noticeMes = null;
        DynamicObjectCollection dycoll = null;
        StringBuilder message = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        // The claim bills are loaded only when at least one detail passed the first checks, so a
        // selection that fails entirely makes no query.
        if (noticeNos.size() > 0) {
            // 校验认领状态为待认领，且收款认领未被合并
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,billno,claimstatus,sourceid,currency,mergestatus,reamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid",
                    new QFilter[] { new QFilter("billno", "in", noticeNos) });
            for (DynamicObject noticeBill : noticeBills) {
                // Only bills still in WAIT claim status qualify. These errors are keyed by the
                // claim bill's pk, not the detail's pk.
                if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
                    result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString(
                                    "只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！交易明细（编号：%s）取消通知认领失败",
                                    "ClaimRecWorkbenchPlugin_9", SYSTEMTYPE, new Object[0]),
                                    billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领", "ClaimRecWorkbenchPlugin_8", SYSTEMTYPE, new Object[0])));
                } else if (MergeStatusEnum.MARFED.getValue().equals(noticeBill.getString("mergestatus"))) {
                    // A bill that is still waiting but has merge status MARFED is rejected with
                    // its own message.
                    result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString(
                                    "只有已发起收款认领通知，且未被合并，才能取消通知认领！交易明细（编号：%s）取消通知认领失败",
                                    "ClaimRecWorkbenchPlugin_24", SYSTEMTYPE, new Object[0]),
                                    billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领", "ClaimRecWorkbenchPlugin_8", SYSTEMTYPE, new Object[0])));
                } else {
                    // Only bills that pass both checks are queued for deletion. Their message data
                    // is built now but sent only if the delete succeeds for that bill.
                    claimIds.add(noticeBill.getPkValue());

                    // 人，账号组，组织，角色单据字段不同，所以用多个字段存放，便于区分
                    dycoll = noticeBill.getDynamicObjectCollection("entryentity1");
                    typeValue = new HashMap<>();
                    typeValue.put("userids",
                            dycoll.stream()
                                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(),
                                            dy.getString("claimtype")))
                                    .map(dy -> dy.get("claimtypeid"))
                                    .collect(Collectors.toList()));
                    typeValue.put("usergroupids",
                            dycoll.stream()
                                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(),
                                            dy.getString("claimtype")))
                                    .map(dy -> dy.get("claimtypeid"))
                                    .collect(Collectors.toList()));
                    typeValue.put("orgids",
                            dycoll.stream()
                                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(),
                                            dy.getString("claimtype")))
                                    .map(dy -> dy.get("claimtypeid"))
                                    .collect(Collectors.toList()));
                    typeValue.put("roleids",
                            dycoll.stream()
                                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(),
                                            dy.getString("claimtype")))
                                    .map(dy -> dy.get("claimtypeid"))
                                    .collect(Collectors.toList()));
                    // The builder is shared across loop passes; clearing it keeps text from the
                    // previous bill out of this one.
                    message.setLength(0);
                    noticeMes = new ArrayList<>();
                    // The title is a one-element list: currency sign plus the received amount
                    // formatted by CasHelper.formatDecimal with scale 2.
                    noticeMes.add(String.format(ResManager.loadKDString(
                            "1笔收款（金额：%1$s%2$s）已取消通知认领。", "ClaimRecWorkbenchPlugin_15",
                            SYSTEMTYPE, new Object[0]),
                            noticeBill.getDynamicObject("currency").getString("sign"),
                            CasHelper.formatDecimal(
                                    noticeBill.getBigDecimal("reamount"), 2)));
                    typeValue.put("title", noticeMes);

                    message.setLength(0);
                    noticeMes = new ArrayList<>();
                    message.append(String.format(ResManager.loadKDString(
                            "以下收款已取消通知认领。收款金额：%1$s%2$s，对方户名：%3$s，摘要：%4$s",
                            "ClaimRecWorkbenchPlugin_18", SYSTEMTYPE, new Object[0]),
                            noticeBill.getDynamicObject("currency").getString("sign"),
                            CasHelper.formatDecimal(
                                    noticeBill.getBigDecimal("reamount"), 2),
                            noticeBill.getString("oppunit"),
                            noticeBill.getString("description")));
                    // The trade time section is appended only when the bill has a date, so bills
                    // without one get no time text. The date pattern prints the month without
                    // padding and the day with two digits.
                    if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
                        message.append(String.format(
                                ResManager.loadKDString("交易时间：%s",
                                        "ClaimRecWorkbenchPlugin_21", SYSTEMTYPE,
                                        new Object[0]),
                                sdf.format(noticeBill.getDate("tradetime"))));
                    }
                    message.append(String.format(
                            ResManager.loadKDString("交易明细编号 ：%s",
                                    "ClaimRecWorkbenchPlugin_22", SYSTEMTYPE,
                                    new Object[0]),
                            noticeBill.getString("tradedetailno")));
                    noticeMes.add(message.toString());
                    typeValue.put("content", noticeMes);
                    // Keyed by claim bill pk so that, after the delete, entries can be matched
                    // against its success pk ids.
                    claimType.put(noticeBill.getPkValue(), typeValue);

                }
            }
        }
        // Deleting and messaging happen only when at least one bill qualified. Otherwise, only the
        // collected errors are shown.
        if (claimIds.size() > 0) {
            // 先删除收款认领单
            OperationResult execOperate = null;
            // requiresNew runs the delete in its own transaction. From a failed delete only the
            // first error is copied into the result, so when several bills fail the user sees one
            // of their messages.
            try (TXHandle tx = TX.requiresNew()) {
                execOperate = OperateServiceHelper.execOperate("delete",
                        "cas_claimcenterbill", claimIds.toArray(),
                        OperateOption.create());
                if (!execOperate.isSuccess()) {
                    if (execOperate.getAllErrorInfo().size() > 0) {
                        result.addErrorInfo((OperateErrorInfo) execOperate.getAllErrorInfo().get(0));
                    }
                }
            }
            // 发送消息(取消通知认领)
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimIds.size());
            // Only successfully deleted bills get a message. For example, if three bills are
            // queued and two are deleted, two messages are sent with type "cancel".
            List<Object> successPkid = execOperate.getSuccessPkIds();
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkid.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());

                }
            }
            RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
        }
        // Any error, whether from the selection checks or from the delete, switches the feedback
        // to the multi-row result dialog. The list is refreshed in both branches so that removed
        // notices disappear from view.
        if (result.getAllErrorInfo().size() > 0) {
            ((ListView)this.getView()).refresh();
            // The serialized result stays in the page cache under "operationresult" for later
            // requests on this page.
            this.getPageCache().put("operationresult", DataEntitySerializer.serializerToString(result));
            CasHelper.showOperationResultMulti(result,
                    ResManager.loadKDString("取消通知认领",
                            "ClaimRecWorkbenchPlugin_8", SYSTEMTYPE,
                            new Object[0]),
                    getView());
        } else {
            ((ListView)this.getView()).refresh();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功", "ClaimRecWorkbenchPlugin_2",
                            SYSTEMTYPE, new Object[0]));
        }
    }


    /**
     * @Description:通知认领
     */
    private void noticeClaim(Object[] ids) {
        // Permission is checked per company before anything is split or pushed; a failure throws
        // and ends the action.
        DynamicObject[] transdetails = this.getSelectRow(ids);
        this.checkOpPerm("noticeclaim", ResManager.loadKDString("通知认领","ClaimRecWorkbenchPlugin_7",SYSTEMTYPE,new Object[0]),transdetails);
        // noticeds holds details that already carry a notice bill number, and unnotices holds
        // those without one. Only unnotices go through rule matching.
        List<DynamicObject> noticeds = new ArrayList<>(10);
        List<DynamicObject> unnotices = new ArrayList<>(10);
        Set<Long> orgSet = new HashSet<>(10);
        // The loop aborts the whole action on the first booked detail (receredtype "3") or as soon
        // as a second company appears. Nothing is pushed in either case.
        for (DynamicObject transdetail : transdetails) {
            if (StringUtils.equals("3", transdetail.getString("receredtype"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("已入账数据不能通知认领","ClaimRecWorkbenchPlugin_10", SYSTEMTYPE,new Object[0]));
                return;
            }
            orgSet.add(transdetail.getDynamicObject("company").getLong("id"));
            // orgSet grows one company at a time, so a size above 1 means a second distinct
            // company was just added.
            if (orgSet.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持多个资金组织的交易明细批量通知认领","ClaimRecWorkbenchPlugin_14", SYSTEMTYPE,new Object[0]));
                return;
            }
            if (EmptyUtil.isEmpty((String) transdetail.get("claimnoticebillno"))) {
                unnotices.add(transdetail);
            } else {
                noticeds.add(transdetail);
            }
        }

        // 按方案进行收款通知认领
        List<DynamicObject> failIds = new ArrayList<>(10);
        List<DynamicObject> successIds = new ArrayList<>(10);
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        Map<String, String> ruleNotice = new HashMap<>();
        for (DynamicObject unnotice : unnotices) {
            Object id = unnotice.get("id");
            // A match counts as success only when the handling scheme is "recv" and
            // e_savenotifi_TAG is not empty. That tag value is the recipient JSON that
            // noticeMessage parses later. An empty result goes straight to failIds.
            DynamicObject ruleResult = RecPayRuleHelper.getClaimInfoByMatchRule((Long)id, "rec", "claim");
            if (EmptyUtil.isEmpty(ruleResult)) {
                failIds.add(unnotice);
                continue;
            } else if ("recv".equals(ruleResult.get("e_handlescheme"))&&!EmptyUtil.isEmpty(ruleResult.get("e_savenotifi_TAG"))){
                successIds.add(unnotice);
                // The JSON is cached under the detail id so a later callback request can read it.
                // ruleNotice keeps a copy for sending within this request.
                cache.put(id.toString() , ruleResult.get("e_savenotifi_TAG"));
                ruleNotice.put(id.toString() , ruleResult.get("e_savenotifi_TAG").toString());
            } else {
                failIds.add(unnotice);
            }
            // The rule name is cached whenever the scheme is "recv" and a name exists, even if the
            // notify tag was empty and the detail went to failIds.
            if("recv".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(ruleResult.get("e_rulesname"))) {
                cache.put(id.toString() + "rulesname" , ruleResult.get("e_rulesname"));
            }
        }
        OperationResult result = null;
        if (!successIds.isEmpty()) {
            // pushandsave runs only on matched details and reports errors in the result instead of
            // throwing.
            result = OperateServiceHelper.execOperateWithoutThrow(
                    "pushandsave", "bei_transdetail_cas", successIds.stream().map(e -> e.get("id")).toArray(), OperateOption.create());

            // The matched ids are kept in the page cache so that the confirm or close callbacks
            // can send their notices after the user decides about the rest.
            this.getPageCache().put("successIds", String.join(",", successIds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList())));
        }
        // If any detail had no usable rule, the user must confirm before continuing. The detail
        // text lists one outcome line per detail: already noticed, succeeded or needs recipients.
        if (!failIds.isEmpty()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("claimconfirm", this);
            String confirmMessage = "";
            noticeds.stream().forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "ClaimRecWorkbenchPlugin_4", SYSTEMTYPE, new Object[0]), detail.get("billno"))));
            successIds.stream().forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：通知认领操作成功。\r\n", "ClaimRecWorkbenchPlugin_5", SYSTEMTYPE, new Object[0]), detail.get("billno"))));
            failIds.stream().forEach(detail -> recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "ClaimRecWorkbenchPlugin_1", SYSTEMTYPE, new Object[0]), detail.get("billno"))));
            // ids.length is the total selected. For example, with 5 selected, 3 matched and 2
            // failed, the message reports 5 records, 3 noticed by rule and 2 needing recipients.
            if(noticeds.isEmpty()){
                confirmMessage =  String.format(ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，需指定参与认领用户信息%3$s条，确认是否继续？", "ClaimRecWorkbenchPlugin_0", SYSTEMTYPE, new Object[0]), ids.length, successIds.size(), failIds.size());
            }else {
                confirmMessage =  String.format(ResManager.loadKDString("共%1$s条记录，无需通知%2$s条，已按规则通知认领%3$s条，需指定参与认领用户信息%4$s条，确认是否继续？", "ClaimRecWorkbenchPlugin_6", SYSTEMTYPE, new Object[0]), ids.length, noticeds.size(), successIds.size(), failIds.size());
            }
            this.getView().showConfirm(
                    confirmMessage,
                    recPayRuleFailMessage.toString(),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks);
            // The unmatched ids are saved for closedCallBack, which pushes them once recipients
            // have been chosen.
            this.getPageCache().put("failids", String.join(",", failIds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList())));
        } else {
            // Reached when no detail lacked a rule, so no recipient form is needed. The message is
            // a plain success or a summary that includes the already-noticed details.
            if(noticeds.isEmpty()){
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功","ClaimRecWorkbenchPlugin_2",SYSTEMTYPE,new Object[0]));
            }else{
                noticeds.stream().forEach(detail ->
                        recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "ClaimRecWorkbenchPlugin_4", SYSTEMTYPE, new Object[0]), detail.get("billno")))
                );
                // Every unnoticed detail is reported as successful here, because failIds is empty
                // on this path.
                unnotices.stream().forEach(detail ->
                        recPayRuleFailMessage.append(String.format(ResManager.loadKDString("%s：通知认领操作成功。\r\n", "ClaimRecWorkbenchPlugin_5", SYSTEMTYPE, new Object[0]), detail.get("billno")))
                );
                this.getView().showMessage(
                        String.format(
                                ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，无需通知%3$s条", "ClaimRecWorkbenchPlugin_3", SYSTEMTYPE, new Object[0]),
                                        transdetails.length, unnotices.size(), noticeds.size()),
                        recPayRuleFailMessage.toString(), MessageTypes.Default);
            }

            // result is non-null exactly when successIds was not empty. Messages for the
            // rule-matched details are sent immediately on this path, and the page cache entry is
            // dropped because no callback will follow.
            if(null != result){
                noticeMessage(ruleNotice);
                this.getPageCache().remove("successIds");
            }
            ((ListView)this.getView()).refresh();
        }
    }

    /**
     * Parses each recipient JSON into a map and copies its four id lists into the structure that
     * RecClaimHelper.sendClaimNoticeMessage takes, keyed by detail id string. All entries are then
     * sent together as "notice" messages. A key that is absent from the JSON puts a null list.
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // 收集发送消息时需要的人，账号组，组织，角色
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        Map<String, List<Object>> typeValue = null;
        Map<String, Object> map;
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            // Each value is JSON text, either taken from a rule match or serialized from the
            // recipient form's return data.
            map = (Map<String, Object>)SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List<Object>)map.get("usergroupids"));
            typeValue.put("orgids", (List<Object>)map.get("orgids"));
            typeValue.put("roleids", (List<Object>)map.get("roleids"));
            typeValue.put("userids", (List<Object>)map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

    /**
     * On Yes for "claimconfirm", this opens cas_noticeclaim modally so the user can name
     * recipients for the unmatched details. Its close arrives at closedCallBack under action id
     * "noticetype". Any other result or callback id sends notices for the rule-matched details
     * only.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getCallBackId().equals("claimconfirm")
                && e.getResult() == MessageBoxResult.Yes) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            formParameter.setCloseCallBack(new CloseCallBack(this, "noticetype"));
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // The selected rows are reloaded to take the company of the first detail as orgId.
            // noticeClaim rejects mixed companies, so that company holds for all of them.
            DynamicObject[] transdetails = BusinessDataServiceHelper.load("bei_transdetail_cas",
                    "id, billno, claimnoticebillno , receredtype , company",
                    new QFilter[] { new QFilter("id", "in", selectedRows.getPrimaryKeyValues()) });
            // If no detail could be loaded, the form opens without an orgId parameter.
            if(EmptyUtil.isNoEmpty(transdetails)){
                formParameter.setCustomParam("orgId", transdetails[0].getDynamicObject("company").getPkValue());
            }
            getView().showForm(formParameter);
        } else {
            noticeRulePushed();
        }
    }

    /**
     * The rule-matched details were already pushed, so their notices are sent even when no
     * recipient is chosen for the others. Their recipient JSON is read back from the app cache
     * under each id.
     */
    private void noticeRulePushed() {
        String successString = this.getPageCache().get("successIds");
        if (EmptyUtil.isNotEmpty(successString)) {
            String[] successIds = successString.split(",");
            Map<String, String> ruleNotice = new HashMap<>(successIds.length);
            for (int i = 0; i < successIds.length; i++) {
                // The JSON for each id is read from the app cache that noticeClaim filled when the
                // rule matched.
                ruleNotice.put(successIds[i] , (String) cache.get(successIds[i], String.class));
            }
            this.noticeMessage(ruleNotice);
        }
        // The entry is removed even when it was empty, so the same ids are not sent a second time
        // by a later callback.
        this.getPageCache().remove("successIds");
        ((ListView)this.getView()).refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("noticetype".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the form without return data is handled like declining: only the
            // rule-matched details are notified.
            if(EmptyUtil.isEmpty(returnData)){
                noticeRulePushed();
                return;
            }
            // 将通知类型选择的信息存入缓存
            Map<String, Object> noticeData = (Map<String, Object>) returnData;
            // A single JSON is built from the form's choices, so every unmatched detail gets the
            // same recipients.
            String jsonString = SerializationUtils.toJsonString(noticeData);
            String failidString = this.getPageCache().get("failids");
            String[] failids = failidString.split(",");
            Map<String, String> ruleNotice = new HashMap<>(failids.length);
            for (int i = 0; i < failids.length; i++) {
                // Each failed id is cached the same way the rule path caches matched ids, and also
                // added to ruleNotice for sending below.
                cache.put(failids[i], jsonString);
                ruleNotice.put(failids[i], jsonString);
            }
            // The page cache holds ids as a comma-joined string; for example, "101,102" becomes
            // the Long array [101, 102] needed for the push.
            Long[] ids = Arrays.stream(failids).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            OperateServiceHelper.execOperateWithoutThrow(
                    "pushandsave", "bei_transdetail_cas", ids, OperateOption.create());

            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功","ClaimRecWorkbenchPlugin_2",SYSTEMTYPE,new Object[0]));

            // 将按规则发起通知的选择的收款认领信息收集后，发送消息
            String successString = this.getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i] , (String) cache.get(successIds[i], String.class));
                }
            }
            this.noticeMessage(ruleNotice);

            this.getPageCache().remove("successIds");
            ((ListView)this.getView()).refresh();
        }
    }

    /**
     * A click on the notice bill number opens the linked claim bill in view mode on a new main
     * tab, replacing the default detail view. The detail is reloaded from the focus row to read
     * its current notice number.
     */
    @Override
    public void billListHyperLinkClick(
            HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("claimnoticebillno".equals(fieldName)) {
            args.setCancel(true);// 取消超链接默认打开详情
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(focusRowPkId, "bei_transdetail_cas",
                    "id,claimnoticebillno");
            String recBillNo = detail.getString("claimnoticebillno");
            // With no notice number nothing opens, but the default link action stays cancelled.
            if (StringUtils.isEmpty(recBillNo)) {
                return;
            }
            QFilter filter = new QFilter("billno", "=", recBillNo);
            DynamicObject recbillDo = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus",
                    new QFilter[]{filter});
            // If no claim bill carries that billno, the click does nothing further.
            if (!CasHelper.isEmpty(recbillDo)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setFormId("cas_claimcenterbill");
                showParameter.setPkId(recbillDo.getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Loads the details by id with only the fields the actions read: id, billno, notice bill
     * number, booked type and company. Ids with no matching record are absent from the result, so
     * the array can be shorter than the input.
     */
    public DynamicObject[] getSelectRow(Object[] ids) {
        DynamicObject[] transdetails = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id, billno, claimnoticebillno , receredtype , company",
                new QFilter[] { new QFilter("id", "in", ids) });
        return transdetails;
    }

}

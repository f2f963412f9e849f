/*
 * Builds and edits one batch of claim bills ("cas_claimbill") from the claim notices whose primary
 * keys arrive in the "claimannounceid" custom parameter, showing one row per bill in the
 * "cas_claim" entry grid. Before binding, each notice is matched to a saved CLAIM bill that the
 * current user created, or a new bill is pushed from the notice through the enabled conversion
 * rule. The grid is then filled from those bills, and the bills are also cached in serialized
 * form. While the user edits, row fields are enabled or locked, amounts are recomputed, and the
 * info pop-ups write their return values back into the current row. The OK and Submit buttons copy
 * each grid row onto the bill with the same claim number, then save or submit those bills in a new
 * transaction and report the outcome. The form's entity name chooses the field set:
 * "cas_batchpayclaim" uses the payment fields and "payentity", and any other name uses the receipt
 * fields and "entryentity".
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DevHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

/**
 * @descri 认领点送插件
 */
public class BatchClaimPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	/**
	 * Buffer that showResult appends every error or validation message to, one per line, before
	 * handing it to the result form as "errorMsg"; nothing in this class resets it, so it lives as
	 * long as the plugin instance.
	 */
	private StringBuilder errorMessage = new StringBuilder();

	/**
	 * Registers click listeners on the summary text fields of the grid; click() sends the first
	 * six keys to the receipt info pop-up and the last four to the payment info pop-up, so a new
	 * summary field must be added in both places.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners("recpaytypestr");
		addClickListeners("paymenttypestr");
		addClickListeners("payer");
		addClickListeners("settleorgstr");
		addClickListeners("corebilltypestr");
		addClickListeners("corebillno");

		addClickListeners("paysettleorgstr");
		addClickListeners("paytypestr");
		addClickListeners("recviewpayee");
		addClickListeners("payeetypestr");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The two buttons are registered here rather than in initialize; click() tells them apart
		// by control key, next to the summary fields.
		addClickListeners("btnok");
		addClickListeners("btnsubmit");

		// "cas_claim" serves as both the grid control key and the entry entity key that the model
		// calls use throughout the class, so the two must keep the same name.
		EntryGrid billList = this.getControl("cas_claim");
		// 为单据体单据编号超链接增加监听
		billList.addHyperClickListener(this);
	}

	/**
	 * Only "batchinput" changes anything here: it opens the batch input dialog. The "save" branch
	 * reads the data entity and does nothing with it.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		if ("batchinput".equals(opKey)) {
			doBatchInput();
		} else if ("save".equals(opKey)) {
			getModel().getDataEntity();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every registered click lands here, and the source control's key picks the branch. Keys
		// that match no branch are ignored.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("recpaytypestr".equals(key) || "paymenttypestr".equals(key) || "payer".equals(key)
				|| "settleorgstr".equals(key) || "corebilltypestr".equals(key) || "corebillno".equals(key)) {
			showRecInfo();
		} else if ("paysettleorgstr".equals(key) || "paytypestr".equals(key) || "recviewpayee".equals(key)
				|| "payeetypestr".equals(key)) {
			showPayInfo();
		} else if ("btnok".equals(key)) {
			// The OK flow needs at least one grid row; with an empty grid it returns before
			// loading anything.
			DynamicObjectCollection casClaimCol = (DynamicObjectCollection) getModel().getEntryEntity("cas_claim");
			if (CasHelper.isEmpty(casClaimCol)) {
				return;
			}
			// The opener supplies the custom parameters. When they are missing or empty, the click
			// does nothing, and "claimannounceid" is cast to a list of notice primary keys without
			// a check.
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

			if (params != null && params.size() > 0) {

				List<Object> clAnId = (List<Object>) params.get("claimannounceid");
				// Notices are reloaded with their full type so that pushs can read their entity
				// name and primary key if a new bill has to be generated from them.
				DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(),
						EntityMetadataCache.getDataEntityType("cas_claimannounce"));

				// 当前操作人下面是否有已保存的操作认领单，如果有就更新，没有就点送
				List<String> claimnos = (List<String>) casClaimCol.stream()
						.map(v -> ((DynamicObject) v).getString("claimno")).collect(Collectors.toList());
				// 可以认领的认领id
				List<Object> claimBillListId = new ArrayList<Object>(10);
				// 需要点送的认领通知单
				List<DynamicObject> claimAnPush = new ArrayList<>(10);

				// 过滤出已保存的操作认领单，找到最新的一个
				for (DynamicObject claimAnnounce : claimAnnounces) {
					// Only notices whose bill number appears as a claimno in the grid are handled;
					// a notice without a matching grid row is neither updated nor pushed.
					String billNo = claimAnnounce.getString("billno");
					// 已有可操作的就更新
					if (claimnos.contains(billNo)) {
						// The four filters limit the search to this notice's bills that are still
						// in SAVE status, were created by the logged-in user and have claim type
						// CLAIM, so bills belonging to other users are never picked up.
						QFilter qFilter = new QFilter("claimno", "=", billNo);
						QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
						QFilter creatorQf = new QFilter("creator", "=",
								Long.valueOf(RequestContext.get().getUserId()));
						QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
						DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime",
								new QFilter[] { qFilter, billstatusQf, creatorQf, claimtypeQf });
						// When at least one bill matches, the loop keeps one id for this notice;
						// when none matches, the notice is queued for pushing instead.
						if (claimblls.length >= 1) {
							Object recentDateId = null;
							Date recentDate = null;
							// 找到最近一天的一条
							for (DynamicObject claimbill : claimblls) {
								Date createtime = claimbill.getDate("createtime");
								// The first bill seeds both recentDate and recentDateId; every
								// later bill is compared only against that first creation time.
								if (recentDate == null) {
									recentDate = createtime;
									recentDateId = claimbill.getPkValue();
								}
								recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue()
										: recentDateId;
							}
							// Only ids are collected here; the full bills are loaded in one batch
							// after the loop.
							claimBillListId.add(recentDateId);
						} else {
							// A notice that has a grid row but no saved bill for this user gets a
							// new bill pushed from it below.
							claimAnPush.add(claimAnnounce);
						}
					}
				}

				// 要返回的认领单同步使用
				DynamicObject[] claimBills = new DynamicObject[0];
				// 点送出来的认领单
				DynamicObject[] pushClaimBills = new DynamicObject[0];

				// 找到的认领单数据
				if (claimBillListId.size() >= 1) {
					// The matching bills are loaded with the full cas_claimbill type so that
					// getOperationResult can set header and entry fields on them.
					claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(),
							EntityMetadataCache.getDataEntityType("cas_claimbill"));
				}
				// 点送出来的
				if (claimAnPush.size() >= 1) {
					// Pushing runs before the transaction opens; pushs throws when no enabled
					// conversion rule exists, or when a bill gets no number outside a development
					// environment.
					pushClaimBills = pushs(claimAnPush.toArray(new DynamicObject[0]), "cas_claimbill");
				}
				// 将整个保存过程放入 TX内。
				try (TXHandle tx = TX.requiresNew()) {
					try {
						// 更新并保存
						OperationResult result = getOperationResult(claimBills, "save");
						OperationResult resultPush = getOperationResult(pushClaimBills, "save");
						showResult(result, resultPush, "save");
					} catch (Exception e1) {
						tx.markRollback();
						throw new KDBizException(e1.getMessage());
					}
				}
			}
		} else if ("btnsubmit".equals(key)) {
			// The Submit flow repeats the lookup from OK but never pushes: a notice with no saved
			// bill for this user is simply left out of the submit.
			DynamicObjectCollection casClaimCol = (DynamicObjectCollection) getModel().getEntryEntity("cas_claim");
			if (CasHelper.isEmpty(casClaimCol)) {
				return;
			}
			// As in OK, missing custom parameters end the click silently.
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

			if (params != null && params.size() > 0) {

				List<Object> clAnId = (List<Object>) params.get("claimannounceid");
				DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(),
						EntityMetadataCache.getDataEntityType("cas_claimannounce"));
				// 当前操作人下面是否有已保存的操作认领单，如果有就更新，没有就点送
				List<String> claimnos = (List<String>) casClaimCol.stream()
						.map(v -> ((DynamicObject) v).getString("claimno")).collect(Collectors.toList());
				// 可以认领的认领id
				List<Object> claimBillListId = new ArrayList<Object>(10);

				// 过滤出已保存的操作认领单，找到最新的一个
				for (DynamicObject claimAnnounce : claimAnnounces) {
					// The notice's bill number must match a grid row's claimno before any bill is
					// searched for.
					String billNo = claimAnnounce.getString("billno");
					// 已有可操作的就更新
					if (claimnos.contains(billNo)) {
						// These are the same filters as in OK: this notice, SAVE status, current
						// creator, CLAIM type.
						QFilter qFilter = new QFilter("claimno", "=", billNo);
						QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
						QFilter creatorQf = new QFilter("creator", "=",
								Long.valueOf(RequestContext.get().getUserId()));
						QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
						DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime",
								new QFilter[] { qFilter, billstatusQf, creatorQf, claimtypeQf });
						// With no matching bill there is no else branch, so the notice contributes
						// nothing to the submit.
						if (claimblls.length >= 1) {
							Object recentDateId = null;
							Date recentDate = null;
							// 找到最近一天的一条
							for (DynamicObject claimbill : claimblls) {
								Date createtime = claimbill.getDate("createtime");
								// As in OK, the first bill sets the reference time that every
								// later bill is compared with.
								if (recentDate == null) {
									recentDate = createtime;
									recentDateId = claimbill.getPkValue();
								}
								recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue()
										: recentDateId;
							}
							claimBillListId.add(recentDateId);
						}
					}
				}

				// 要返回的认领单同步使用
				DynamicObject[] claimBills = new DynamicObject[0];

				// 找到的认领单数据
				if (claimBillListId.size() >= 1) {
					// When no ids were collected, claimBills stays an empty array and the submit
					// runs on zero bills.
					claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(),
							EntityMetadataCache.getDataEntityType("cas_claimbill"));
				}

				// resultPush is a fresh OperationResult that is passed only so that showResult can
				// use its two-result signature; nothing is pushed on submit.
				OperationResult result = new OperationResult();
				OperationResult resultPush = new OperationResult();
				// 将整个提交过程放入 TX内。
				try (TXHandle tx = TX.requiresNew()) {
					try {
						// 更新并提交
						result = getOperationResult(claimBills, "submit");
						showResult(result, resultPush, "submit");
					} catch (Exception e1) {
						tx.markRollback();
						throw new KDBizException(e1.getMessage());
					}
				}

				// The row cleanup runs after the transaction block closes. It reloads the bills
				// that submitted successfully only to read back their claim numbers.
				List<Object> successPkIds = result.getSuccessPkIds();
				DynamicObject[] cas_claimbills = BusinessDataServiceHelper.load(successPkIds.toArray(),
						EntityMetadataCache.getDataEntityType("cas_claimbill"));
				// 查出提交成功的认领编码
				List<String> successBillNo = Arrays.stream(cas_claimbills).map(o -> o.getString("claimno"))
						.collect(Collectors.toList());
				// 删除操作成功的单据行
				for (int i = casClaimCol.size() - 1; i >= 0; i--) {
					if (successBillNo.contains(casClaimCol.get(i).getString("claimno"))) {
						getModel().deleteEntryRow("cas_claim", i);
					}
				}
			}
		}
	}

	/**
	 * 操作提示
	 * 
	 * @param result
	 * @param resultPush
	 * @param option
	 */
	private void showResult(OperationResult result, OperationResult resultPush, String option) {
		// Both results are read up front, so neither result may be null when this is called; the
		// later null checks never see a null.
		final List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
		final ValidateResultCollection validateResult = result.getValidateResult();

		final List<IOperateInfo> errorInfosPush = resultPush.getAllErrorOrValidateInfo();
		final ValidateResultCollection validateResultPush = resultPush.getValidateResult();

		// Messages from the existing-bill result come first and those from the push result after,
		// each ending with a newline.
		for (final IOperateInfo errorInfo : errorInfos) {
			this.errorMessage = this.errorMessage.append(errorInfo.getMessage()).append('\n');
		}
		for (final IOperateInfo errorInfo : errorInfosPush) {
			this.errorMessage = this.errorMessage.append(errorInfo.getMessage()).append('\n');
		}

		// Success requires both results to succeed. The Submit button, hidden in beforeBindData,
		// is shown only on this path, so a bill can be submitted only after a fully successful OK.
		if (result != null && result.isSuccess() && resultPush != null && resultPush.isSuccess()) { // 成功了
			this.getView().setVisible(Boolean.TRUE, new String[] { "btnsubmit" });
			if ("submit".equals(option)) {
				this.getView()
						.showSuccessNotification(
								ResManager.loadKDString("提交成功", "BatchClaimPlugin_3", "fi-cas-formplugin", new Object[0]));
			} else {
				this.getView()
						.showSuccessNotification(
								ResManager.loadKDString("认领成功", "BatchClaimPlugin_2", "fi-cas-formplugin", new Object[0]));
			}
		} else {
			// 失败了
			final FormShowParameter parameter = new FormShowParameter();
			// On any failure a floating "bos_operationresult" form opens with a confirmation
			// caption; the parameters below decide what it lists.
			parameter.setFormId("bos_operationresult");
			parameter.setCaption(ResManager.loadKDString("确认操作", "BatchClaimPlugin_0", "fi-cas-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Floating);
			if (errorInfos.size() > 0 || errorInfosPush.size() > 0) {
				// The total counts the successful primary keys plus the validation errors of both
				// results. For example, 3 saved, 1 pushed and 2 validation errors give a total of
				// 6, with 4 successes and 2 failures in the title.
				final int size = result.getSuccessPkIds().size() + resultPush.getSuccessPkIds().size()
						+ validateResult.errorSize() + validateResultPush.errorSize();
				parameter.setCustomParam("title",
						String.format(ResManager.loadKDString("共%1$s条单据，认领成功%2$s张，失败%3$s张", "BatchClaimPlugin_1",
								"fi-cas-formplugin", new Object[0]), size,
								result.getSuccessPkIds().size() + resultPush.getSuccessPkIds().size(),
								validateResult.errorSize() + validateResultPush.errorSize()));
				// The whole accumulated errorMessage buffer is passed, including any text kept
				// from earlier calls.
				parameter.setCustomParam("errorMsg", errorMessage);
				this.getView().showForm(parameter);
			}
			StringBuilder message = new StringBuilder();
			// A result with neither error infos nor successes contributes its plain message
			// instead, such as when the operation ran on no bills.
			if (errorInfos.size() == 0 && result.getSuccessPkIds().size() == 0) {
				message.append(result.getMessage());
			}
			if (errorInfosPush.size() == 0 && resultPush.getSuccessPkIds().size() == 0) {
				// When both results are in that state, their messages are joined and used as
				// errorMsg. When only the push result is, its message is used alone if it is not
				// empty.
				if (message.length() > 0) {
					message.append(resultPush.getMessage());
					parameter.setCustomParam("errorMsg", message);
				} else if (CasHelper.isNotEmpty(resultPush.getMessage()) && resultPush.getMessage().length() > 0) {
					parameter.setCustomParam("errorMsg", resultPush.getMessage());
				}
			}
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 执行认领单更新,保存或者提交
	 * 
	 * @param claimBills
	 * @param optionStr
	 * @return
	 */
	private OperationResult getOperationResult(DynamicObject[] claimBills, String optionStr) {
		// The form entity's field names are read once; the loop below uses them to carry any field
		// whose name contains "customer_" from the grid onto the bill.
		Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
		Set<String> entryPropertyAll = allFields.keySet();
		// 列表界面认领编号数组数据
		for (DynamicObject claimBill : claimBills) {
			// A bill's claimno is the join key to its grid row. Each bill is written from every
			// row with the same claimno, so duplicate rows overwrite one another in grid order.
			String billNo = claimBill.getString("claimno");
			DynamicObjectCollection casClaimCol = (DynamicObjectCollection) getModel().getEntryEntity("cas_claim");
			// The claim status is set to WAIT for every bill passed in, even one that no grid row
			// matches.
			claimBill.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
			if ("cas_batchpayclaim".equals(getModel().getDataEntityType().getName())) {
				// Only the first row of the bill's "payentity" is written, so each bill must have
				// at least one payment entry row.
				DynamicObject entryDt = claimBill.getDynamicObjectCollection("payentity").get(0);
				for (DynamicObject casClaim : casClaimCol) {
					String billNoPage = casClaim.getString("claimno");
					String payeeType = casClaim.getString("payeetype");
					Object payeeid = casClaim.get("recbasepayee");
					// An empty claimno on the bill never matches, so such a bill keeps its stored
					// values apart from the status change.
					if (CasHelper.isNotEmpty(billNo) && billNo.equals(billNoPage)) {
						claimBill.set("bizdate", casClaim.get("bizdate"));
						claimBill.set("paytype", casClaim.get("paytype"));
						claimBill.set("payeetype", casClaim.get("payeetype"));
						claimBill.set("recbasetype", casClaim.get("recbasetype"));
						claimBill.set("recbasepayee", casClaim.get("recbasepayee"));
						// The payee text depends on the payee type. For types other than "other"
						// it is the name of the selected base payee, or the row's recpayee when no
						// base payee is chosen. For "other" it is the free-text recviewpayee.
						if (EmptyUtil.isNotEmpty(payeeType) && !StringUtils.equals(payeeType, "other")
								&& CasHelper.isNotEmpty(payeeid)) {
							// 动态对象名称属性
							claimBill.set("recpayee", casClaim.getDynamicObject("recbasepayee").getString("name"));
						}
						if (EmptyUtil.isNotEmpty(payeeType) && !StringUtils.equals(payeeType, "other")
								&& CasHelper.isEmpty(payeeid)) {

							claimBill.set("recpayee", casClaim.get("recpayee"));
						}
						if (EmptyUtil.isNotEmpty(payeeType) && StringUtils.equals(payeeType, "other")) {
							claimBill.set("recpayee", casClaim.getString("recviewpayee"));
						}
						claimBill.set("claimamount", casClaim.get("claimamount"));
						claimBill.set("recviewpayee", casClaim.get("recviewpayee"));
						// The grid's settleorg and paytype fill the entry's e_paysettleorg and
						// e_paymenttype, so one grid column feeds both a header field and an entry
						// field.
						entryDt.set("e_paysettleorg", casClaim.get("settleorg"));
						entryDt.set("e_paymaterial", casClaim.get("material"));
						entryDt.set("e_expenseitem", casClaim.get("expenseitem"));
						entryDt.set("e_payableamt", casClaim.get("payableamt"));
						entryDt.set("e_paydiscountamt", casClaim.get("paydiscountamt"));
						entryDt.set("e_payactamt", casClaim.get("payactamt"));
						entryDt.set("project", casClaim.get("project"));
						entryDt.set("e_payfundflowitem", casClaim.get("fundflowitem"));
						entryDt.set("e_contractnumber", casClaim.get("contractnumber"));
						entryDt.set("e_payremark", casClaim.get("remark"));
						entryDt.set("e_paymenttype", casClaim.get("paytype"));
						entryDt.set("pcostcenter", casClaim.get("pcostcenter"));
						entryDt.set("pproductline", casClaim.get("pproductline"));
						// A field whose name contains "entry_customer_" also contains "customer_",
						// so the continue sends it to the entry row only, not to the header as
						// well. For example, "entry_customer_a" goes to entryDt and "customer_b"
						// goes to claimBill.
						for (String entryProperty : entryPropertyAll) {
							if (entryProperty.contains("entry_customer_")) {
								entryDt.set(entryProperty, casClaim.get(entryProperty));
								continue;
							}
							if (entryProperty.contains("customer_")) {
								claimBill.set(entryProperty, casClaim.get(entryProperty));
							}
						}
					}
				}
			} else {
				// The receipt bill's first "entryentity" row receives the entry-level values, so
				// that bill must have at least one entry row.
				DynamicObject entryDt = claimBill.getDynamicObjectCollection("entryentity").get(0);
				for (DynamicObject casClaim : casClaimCol) {
					String billNoPage = casClaim.getString("claimno");
					String paymentType = casClaim.getString("paymenttype");
					Object payerid = casClaim.get("payerid");
					// The same claimno join applies as in the payment branch, and a bill with an
					// empty claimno is skipped.
					if (CasHelper.isNotEmpty(billNo) && billNo.equals(billNoPage)) {
						claimBill.set("bizdate", casClaim.get("bizdate"));
						claimBill.set("recpaytype", casClaim.get("recpaytype"));
						claimBill.set("paymenttype", casClaim.get("paymenttype"));
						claimBill.set("paymentbasetype", casClaim.get("paymentbasetype"));
						claimBill.set("recbasepayer", casClaim.get("payerid"));
						// recpayer takes a different value for each payer type. When the type is
						// not "other" and a base payer is selected, recpayer holds the payer's
						// primary key, not its name. Without a base payer it copies the row's
						// recpayer. For "other" it holds the free-text payer.
						if (EmptyUtil.isNotEmpty(paymentType) && !StringUtils.equals(paymentType, "other")
								&& CasHelper.isNotEmpty(payerid)) {
							// 动态对象主键属性
							claimBill.set("recpayer", casClaim.getDynamicObject("payerid").getPkValue());
						}
						if (EmptyUtil.isNotEmpty(paymentType) && !StringUtils.equals(paymentType, "other")
								&& CasHelper.isEmpty(payerid)) {
							claimBill.set("recpayer", casClaim.get("recpayer"));
						}
						if (EmptyUtil.isNotEmpty(paymentType) && StringUtils.equals(paymentType, "other")) {
							claimBill.set("recpayer", casClaim.getString("payer"));
						}
						claimBill.set("claimamount", casClaim.get("claimamount"));
						claimBill.set("recviewpayer", casClaim.get("payer"));
						// The receipt entry fields are the settlement org, the core bill
						// references and the amount breakdown; the grid's recpaytype also fills
						// e_receivingtype.
						entryDt.set("e_settleorg", casClaim.get("settleorg"));
						entryDt.set("e_corebilltype", casClaim.get("corebilltype"));
						entryDt.set("e_corebillno", casClaim.get("corebillno"));
						entryDt.set("e_corebillid", casClaim.get("corebillid"));
						entryDt.set("e_corebillentryseq", casClaim.get("corebillentryseq"));
						entryDt.set("e_itemname", casClaim.get("itemname"));
						entryDt.set("e_material", casClaim.get("material"));
						entryDt.set("e_receivableamt", casClaim.get("receivableamt"));
						entryDt.set("e_discountamt", casClaim.get("discountamt"));
						entryDt.set("e_fee", casClaim.get("fee"));
						entryDt.set("e_actamt", casClaim.get("actamt"));
						entryDt.set("e_project", casClaim.get("project"));
						entryDt.set("e_fundflowitem", casClaim.get("fundflowitem"));
						entryDt.set("e_saleman", casClaim.get("saleman"));
						claimBill.set("description", casClaim.get("description"));
						entryDt.set("e_remark", casClaim.get("remark"));
						entryDt.set("e_receivingtype", casClaim.get("recpaytype"));
						// This pass routes the extension fields by name exactly as in the payment
						// branch.
						for (String entryProperty : entryPropertyAll) {
							if (entryProperty.contains("entry_customer_")) {
								entryDt.set(entryProperty, casClaim.get(entryProperty));
								continue;
							}
							if (entryProperty.contains("customer_")) {
								claimBill.set(entryProperty, casClaim.get(entryProperty));
							}
						}
					}
				}
			}
		}
		OperateOption option = OperateOption.create();
		// The operation receives "ishasright" with the value "true" as a variable through
		// OperateOption; its effect depends on the operation's own handling.
		option.setVariableValue("ishasright", "true");
		// 执行保存或提交操作
		OperationResult saveCZ = OperationServiceHelper.executeOperate(optionStr,
				"cas_claimbill", claimBills, option);
		return saveCZ;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 默认隐藏提交按钮
		this.getView().setVisible(Boolean.FALSE, new String[] { "btnsubmit" });
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params != null && params.size() > 0) {
			// 点送出的认领单 和 查找出来的认领单 同步以后使用，包含认领单上的认领通知单同步
			List<DynamicObject> claimBillList = new ArrayList<>(10);
			List<Object> clAnId = (List<Object>) params.get("claimannounceid");
			// Without notice ids, binding continues with an empty grid and nothing is cached.
			if (CasHelper.isEmpty(clAnId)) {
				return;
			}
			DynamicObject[] claimAnnounces = BusinessDataServiceHelper.load(clAnId.toArray(),
					EntityMetadataCache.getDataEntityType("cas_claimannounce"));

			List<String> billNoList = Arrays.stream(claimAnnounces).map(o -> o.getString("billno"))
					.collect(Collectors.toList());
			// 已有可操作的就更新
			QFilter qFilter = new QFilter("claimno", "in", billNoList);
			QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
			QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
			QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
			DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimno,createtime",
					new QFilter[] { qFilter, billstatusQf, creatorQf, claimtypeQf });

			// The bills are grouped by claimno so that each notice can find its own bills through
			// its billno.
			Map<String, List<DynamicObject>> claimBillListMap = Arrays.stream(claimblls)
					.collect(Collectors.groupingBy(o -> o.getString("claimno")));
			// 可以认领的认领id
			List<Object> claimBillListId = new ArrayList<Object>(10);
			List<DynamicObject> claimAnPush = new ArrayList<>(10);

			// 过滤出已保存的操作认领单，找到最新的一个
			for (DynamicObject claimAnnounce : claimAnnounces) {
				List<DynamicObject> claimBills = claimBillListMap.get(claimAnnounce.getString("billno"));
				// A notice with no saved bill for this user is pushed, so opening the form can
				// create new bills through the conversion rule.
				if (null == claimBills || claimBills.size() < 1) {
					claimAnPush.add(claimAnnounce);
				} else {
					Object recentDateId = null;
					Date recentDate = null;
					// 找到最近一天的一条
					for (DynamicObject claimbill : claimBills) {
						Date createtime = claimbill.getDate("createtime");
						if (recentDate == null) {
							recentDate = createtime;
							recentDateId = claimbill.getPkValue();
						}
						recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
					}
					claimBillListId.add(recentDateId);
				}
			}

			// 要返回的认领单同步使用
			DynamicObject[] claimBills = new DynamicObject[0];

			// 点送出来的认领单
			DynamicObject[] pushClaimBills = new DynamicObject[0];

			// 找到的认领单数据
			if (claimBillListId.size() >= 1) {
				// Loaded bills are added to the list before pushed bills, and the grid is filled
				// in the same order, so existing bills appear first.
				claimBills = BusinessDataServiceHelper.load(claimBillListId.toArray(),
						EntityMetadataCache.getDataEntityType("cas_claimbill"));
				for (DynamicObject claimBill : claimBills) {
					claimBillList.add(claimBill);
				}
			}
			if (claimAnPush.size() >= 1) {
				// Pushed bills have numbers but are not saved here; they are stored only when OK
				// saves them.
				pushClaimBills = pushs(claimAnPush.toArray(new DynamicObject[0]), "cas_claimbill");
				for (DynamicObject claimBill : pushClaimBills) {
					claimBillList.add(claimBill);
				}

			}
			// 返回认领单更新返回操作队列(序列化)
			List<String> serializeDtObjList = new ArrayList<>(10);
			// Each bill is serialized to a string, and the list is stored as JSON under
			// "claimBillList" in the page cache, to be read outside this class.
			for (DynamicObject dt : claimBillList) {
				String serializeDynamicObj = SerializeHelper.serializeDynamicObj(dt);
				serializeDtObjList.add(serializeDynamicObj);
			}
			getPageCache().put("claimBillList", SerializationUtils.toJsonString(serializeDtObjList));

			// The entity name chooses the field layout: "cas_batchpayclaim" uses the payment
			// columns and any other name uses the receipt columns.
			if ("cas_batchpayclaim".equals(getModel().getDataEntityType().getName())) {
				importPayEntry(claimBills, pushClaimBills);
			} else {
				importEntry(claimBills, pushClaimBills);
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// 添加界面默认设置，根据导入的单据类型和分录的收付类型进行判断
		super.afterBindData(e);
		// Editability is set per row after binding, because setEnable with a row index acts only
		// on grid rows that already exist.
		DynamicObjectCollection casClaimCol = (DynamicObjectCollection) getModel().getEntryEntity("cas_claim");
		if ("cas_batchclaim".equals(getModel().getDataEntityType().getName())) {
			for (int i = 0; i < casClaimCol.size(); i++) {
				DynamicObject recpaytype = casClaimCol.get(i).getDynamicObject("recpaytype");
				// A receipt type that does not allow partial receipt locks the breakdown fields;
				// an empty type leaves them editable.
				if (CasHelper.isNotEmpty(recpaytype) && !recpaytype.getBoolean("ispartreceivable")) {
					// 收款类型不支持部分收款
					getView().setEnable(false, i, "corebillentryseq", "itemname", "material", "discountamt", "saleman");
				} else {
					getView().setEnable(true, i, "corebillentryseq", "itemname", "material", "discountamt", "saleman");
				}
			}
		} else {
			for (int i = 0; i < casClaimCol.size(); i++) {
				DynamicObject payType = casClaimCol.get(i).getDynamicObject("paytype");
				// For payment rows the two sets flip. When partial payment is not allowed,
				// payactamt alone is editable. When it is allowed or no type is chosen, the
				// breakdown is editable and payactamt is locked.
				if (CasHelper.isNotEmpty(payType) && !payType.getBoolean("ispartpayment")) {
					// 付款类型不支持部分付款
					getView().setEnable(false, i, "material", "payableamt", "paydiscountamt", "discountamt", "saleman");
					getView().setEnable(true, i, "payactamt");
				} else {
					getView().setEnable(true, i, "material", "payableamt", "paydiscountamt", "discountamt", "saleman");
					getView().setEnable(false, i, "payactamt");
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty iDataEntityProperty = e.getProperty();
		String propertyName = iDataEntityProperty.getName();
		// Only the first change-set entry is read, and the current grid row is taken as the row
		// that changed. Both assume a single-row edit in "cas_claim".
		Object recpaytypeObj = e.getChangeSet()[0].getNewValue();
		int entryInd = getModel().getEntryCurrentRowIndex("cas_claim");
		if (StringUtils.equals(propertyName, "receivableamt") || StringUtils.equals(propertyName, "discountamt")
				|| StringUtils.equals(propertyName, "fee")) {
			BigDecimal receivableamt = BigDecimal.ZERO;
			BigDecimal discountamt = BigDecimal.ZERO;
			BigDecimal fee = BigDecimal.ZERO;
			BigDecimal claimAmount = BigDecimal.ZERO;
			receivableamt = (BigDecimal) getModel().getValue("receivableamt", entryInd);
			discountamt = (BigDecimal) getModel().getValue("discountamt", entryInd);
			fee = (BigDecimal) getModel().getValue("fee", entryInd);
			// The actual amount is receivable minus discount minus fee. For example, 1000 − 50 −
			// 10 gives 940. All three values must be non-null, or the subtraction throws
			// NullPointerException.
			getModel().setValue("actamt", receivableamt.subtract(discountamt).subtract(fee), entryInd);
			// claimAmount starts at zero and adds only the receivable amount, so claimamount ends
			// up equal to receivableamt; in the example it becomes 1000.
			claimAmount = claimAmount.add(receivableamt);
			getModel().setValue("claimamount", claimAmount, entryInd);
		} else if (StringUtils.equals(propertyName, "recpaytype")) {
			DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
			// This toggles the same field set as afterBindData, but only for the edited row.
			if (CasHelper.isNotEmpty(recpaytype) && !recpaytype.getBoolean("ispartreceivable")) {
				getView().setEnable(false, entryInd, "corebillentryseq", "itemname", "material", "discountamt",
						"saleman");
			} else {
				getView().setEnable(true, entryInd, "corebillentryseq", "itemname", "material", "discountamt",
						"saleman");
			}
		} else if (StringUtils.equals(propertyName, "paytype")) {
			DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// Amounts are cleared only when both the old and new payment types are set and their
			// ispartpayment flags differ; choosing a first type, or clearing the type, keeps the
			// amounts.
			if (null != recpaytype && null != oldValue) {
				if (recpaytype.getBoolean("ispartpayment") && !oldValue.getBoolean("ispartpayment")) {
					// 部分付款属性变化时清空金额
					this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
					this.getModel().setValue("paydiscountamt", BigDecimal.ZERO, entryInd);
					this.getModel().setValue("payactamt", BigDecimal.ZERO, entryInd);
				}
				if (!recpaytype.getBoolean("ispartpayment") && oldValue.getBoolean("ispartpayment")) {
					// 部分付款属性变化时清空金额
					this.getModel().setValue("payableamt", BigDecimal.ZERO, entryInd);
					this.getModel().setValue("paydiscountamt", BigDecimal.ZERO, entryInd);
					this.getModel().setValue("payactamt", BigDecimal.ZERO, entryInd);
				}
			}
			// Editability follows the new payment type with the same rules afterBindData uses.
			if (null != recpaytype && !recpaytype.getBoolean("ispartpayment")) {
				// 付款类型不支持部分付款
				getView().setEnable(false, entryInd, "material", "payableamt", "paydiscountamt", "discountamt",
						"saleman");
				getView().setEnable(true, entryInd, "payactamt");
			} else {
				getView().setEnable(true, entryInd, "material", "payableamt", "paydiscountamt", "discountamt",
						"saleman");
				getView().setEnable(false, entryInd, "payactamt");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The action ids match the CloseCallBack ids set in showRecInfo and showPayInfo. The
		// returned map is written into the grid row that is current when the pop-up closes.
		if ("cas_batchclaim_info".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (!CasHelper.isEmpty(returnData)) {
				int entryInd = getModel().getEntryCurrentRowIndex("cas_claim");
				DynamicObject recPayType = (DynamicObject) returnData.get("recpaytype");
				String paymentType = (String) returnData.get("paymenttype");
				DynamicObject settleorg = (DynamicObject) returnData.get("settleorg");
				String corebilltype = (String) returnData.get("corebilltype");
				String corebillno = (String) returnData.get("corebillno");
				/**
				 * 更新分录
				 */
				if (CasHelper.isNotEmpty(recPayType)) {
					// Display strings are set only for the values that were returned; the raw
					// values below are set even when they are null.
					String recPayTypeStr = recPayType.getLocaleString("name").getLocaleValue();
					getModel().setValue("recpaytypestr", recPayTypeStr, entryInd);
				}
				if (CasHelper.isNotEmpty(paymentType)) {
					// getType turns the entity name into the payer-type display name; an unknown
					// entity name gives an empty string.
					String paymenttypestr = (String) getType(paymentType);
					getModel().setValue("paymenttypestr", paymenttypestr, entryInd);
				}
				if (CasHelper.isNotEmpty(settleorg)) {
					String settleorgstr = settleorg.getLocaleString("name").getLocaleValue();
					getModel().setValue("settleorgstr", settleorgstr, entryInd);
				}
				if (CasHelper.isNotEmpty(corebilltype)) {
					String corebilltypestr = (String) getCoreBillType(corebilltype);
					getModel().setValue("corebilltypestr", corebilltypestr, entryInd);
				}
				if (CasHelper.isNotEmpty(corebillno)) {
					// The core bill type serves as the entity name for the lookup by billno, and
					// the first hit's id becomes corebillid. When nothing is found, the previous
					// corebillid stays.
					DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(corebilltype, "id",
							new QFilter[] { new QFilter("billno", "=", corebillno) });
					if (EmptyUtil.isNoEmpty(coreBillColl)) {
						this.getModel().setValue("corebillid", coreBillColl[0].getLong("id"), entryInd);
					}
				}
				// These assignments are unconditional, so a key missing from the returned map
				// clears that row field.
				getModel().setValue("recpaytype", recPayType, entryInd);
				getModel().setValue("paymenttype", paymentType, entryInd);
				getModel().setValue("paymentbasetype", returnData.get("payerbasetype"), entryInd);
				getModel().setValue("settleorg", settleorg, entryInd);
				getModel().setValue("corebilltype", corebilltype, entryInd);
				getModel().setValue("corebillno", returnData.get("corebillno"), entryInd);
				// payer receives the returned text and payerid the returned base-data object.
				getModel().setValue("payer", returnData.get("payer"), entryInd);
				getModel().setValue("payerid", returnData.get("payerid"), entryInd);

				DynamicObject payerid = (DynamicObject) returnData.get("payerid");
				if (CasHelper.isNotEmpty(payerid)) {
					// When a base payer is returned, recpayer is set to its primary key, matching
					// what getOperationResult later copies onto the bill.
					getModel().setValue("recpayer", payerid.getPkValue(), entryInd);
				}

			}
		} else if ("cas_batchpayclaim_info".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (!CasHelper.isEmpty(returnData)) {
				int entryInd = getModel().getEntryCurrentRowIndex("cas_claim");
				DynamicObject payType = (DynamicObject) returnData.get("paytype");
				String payeetype = (String) returnData.get("payeetype");
				DynamicObject settleorg = (DynamicObject) returnData.get("settleorg");
				/**
				 * 更新分录
				 */
				if (CasHelper.isNotEmpty(payType)) {
					String payTypeStr = payType.getLocaleString("name").getLocaleValue();
					getModel().setValue("paytypestr", payTypeStr, entryInd);
				}
				if (CasHelper.isNotEmpty(payeetype)) {
					String payeetypestr = (String) getType(payeetype);
					getModel().setValue("payeetypestr", payeetypestr, entryInd);
				}
				if (CasHelper.isNotEmpty(settleorg)) {
					String settleorgstr = settleorg.getLocaleString("name").getLocaleValue();
					getModel().setValue("paysettleorgstr", settleorgstr, entryInd);
				}

				// These are the raw values for the payment row, also set even when null.
				getModel().setValue("paytype", payType, entryInd);
				getModel().setValue("payeetype", payeetype, entryInd);
				getModel().setValue("recbasetype", returnData.get("recbasetype"), entryInd);
				getModel().setValue("settleorg", settleorg, entryInd);
				getModel().setValue("recviewpayee", returnData.get("recpayee"), entryInd);
				// recpayee first gets the returned text. A returned base payee then replaces it
				// with that payee's primary key.
				getModel().setValue("recpayee", returnData.get("recpayee"), entryInd);
				getModel().setValue("recbasepayee", returnData.get("recbasepayee"), entryInd);

				DynamicObject recbasepayee = (DynamicObject) returnData.get("recbasepayee");
				if (CasHelper.isNotEmpty(recbasepayee)) {
					getModel().setValue("recpayee", recbasepayee.getPkValue(), entryInd);
				}

			}
		}
	}

	private void importPayEntry(DynamicObject[] claimBills, DynamicObject[] pushClaimBills) {
		// The field order added here must match the value order in addPayClaimBill's addRow
		// exactly, since the setter pairs them by position. beginInit and endInit wrap the batch
		// row creation.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("org", new Object[0]);
		vs.addField("billno", new Object[0]);
		vs.addField("claimno", new Object[0]);
		vs.addField("oppunit", new Object[0]);
		vs.addField("currency", new Object[0]);
		vs.addField("payamount", new Object[0]);
		vs.addField("unclaimamount", new Object[0]);
		vs.addField("claimedamount", new Object[0]);
		vs.addField("claimstatus", new Object[0]);
		vs.addField("businesstype", new Object[0]);
		vs.addField("tradetime", new Object[0]);
		vs.addField("tradedetailno", new Object[0]);
		vs.addField("detailid", new Object[0]);
		vs.addField("bankdetailno", new Object[0]);

		// 单据体
		vs.addField("bizdate", new Object[0]);// 认领日期
		vs.addField("paytypestr", new Object[0]);// 付款类型
		vs.addField("paytype", new Object[0]);// 付款类型
		vs.addField("payeetypestr", new Object[0]);// 收款人类型
		vs.addField("payeetype", new Object[0]);// 收款人类型
		vs.addField("recbasetype", new Object[0]);// 基础资料类型
		vs.addField("recbasepayee", new Object[0]);// 基础资料收款人
		vs.addField("recpayee", new Object[0]);// 收款人
		vs.addField("recviewpayee", new Object[0]);// 收款人
		vs.addField("material", new Object[0]);// 物料
		vs.addField("paysettleorgstr", new Object[0]);// 结算组织
		vs.addField("settleorg", new Object[0]);// 结算组织
		vs.addField("expenseitem", new Object[0]);// 费用项目
		vs.addField("payableamt", new Object[0]);// 应付金额
		vs.addField("paydiscountamt", new Object[0]);// 折扣金额
		vs.addField("payactamt", new Object[0]);// 实付金额
		vs.addField("project", new Object[0]); // 项目
		vs.addField("fundflowitem", new Object[0]);// 资金流向项目
		vs.addField("contractnumber", new Object[0]);// 合同号
		vs.addField("remark", new Object[0]);// 备注
		vs.addField("pcostcenter", new Object[0]);// 成本中心
		vs.addField("pproductline", new Object[0]);// 产品线
		vs.addField("claimtag", new Object[0]);// 认领标识

		vs.addField("claimamount", new Object[0]);// 认领金额

		// Existing bills and pushed bills fill the same setter, so all rows are created in one
		// batch, existing ones first.
		addPayClaimBill(claimBills, vs);
		// 点送生成的认领单
		addPayClaimBill(pushClaimBills, vs);
		model.batchCreateNewEntryRow("cas_claim", vs);
		model.endInit();

	}

	private void importEntry(DynamicObject[] claimBills, DynamicObject[] pushClaimBills) {
		// This is the receipt version of importPayEntry. The field order must match the value
		// order in addClaimBill's addRow.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("org", new Object[0]);
		vs.addField("billno", new Object[0]);
		vs.addField("claimno", new Object[0]);
		vs.addField("oppunit", new Object[0]);
		vs.addField("currency", new Object[0]);
		vs.addField("reamount", new Object[0]);
		vs.addField("unclaimamount", new Object[0]);
		vs.addField("claimedamount", new Object[0]);
		vs.addField("claimstatus", new Object[0]);
		vs.addField("businesstype", new Object[0]);
		vs.addField("tradetime", new Object[0]);
		vs.addField("tradedetailno", new Object[0]);
		vs.addField("drawername", new Object[0]);
		vs.addField("detailid", new Object[0]);
		vs.addField("bankdetailno", new Object[0]);

		// 单据体
		vs.addField("bizdate", new Object[0]);// 认领日期
		vs.addField("recpaytypestr", new Object[0]);// 收款类型
		vs.addField("recpaytype", new Object[0]);// 收款类型
		vs.addField("paymenttypestr", new Object[0]);// 付款方类型
		vs.addField("paymenttype", new Object[0]);// 付款方类型
		vs.addField("paymentbasetype", new Object[0]);// 基础资料类型
		vs.addField("payerid", new Object[0]);// 基础资料付款方
		vs.addField("recpayer", new Object[0]);// 付款方
		vs.addField("payer", new Object[0]); // 付款单位
		vs.addField("settleorgstr", new Object[0]);// 结算组织
		vs.addField("settleorg", new Object[0]);// 结算组织

		vs.addField("corebilltypestr", new Object[0]);// 核心单据类型
		vs.addField("corebilltype", new Object[0]);// 核心单据类型
		vs.addField("corebillno", new Object[0]); // 核心单据编码
		vs.addField("corebillid", new Object[0]);// 核心单据ID
		vs.addField("corebillentryseq", new Object[0]);// 核心单据分录序列
		vs.addField("itemname", new Object[0]);// 品名

		vs.addField("material", new Object[0]);// 物料
		vs.addField("receivableamt", new Object[0]); // 应收金额
		vs.addField("discountamt", new Object[0]);// 折扣金额
		vs.addField("fee", new Object[0]);// 手续费
		vs.addField("actamt", new Object[0]);// 实收金额

		vs.addField("project", new Object[0]);// 项目
		vs.addField("fundflowitem", new Object[0]);// 资金流向项目
		vs.addField("saleman", new Object[0]); // 业务员
		vs.addField("description", new Object[0]);// 摘要
		vs.addField("remark", new Object[0]);// 备注
		vs.addField("claimtag", new Object[0]);// 认领标识
		vs.addField("accountbank", new Object[0]);// 银行账号
		vs.addField("oppbanknumber", new Object[0]);// 对方银行账号
		vs.addField("claimamount", new Object[0]);// 认领金额

		// Both arrays go into one setter, with existing bills before pushed ones.
		addClaimBill(claimBills, vs);
		// 点送生成的认领单
		addClaimBill(pushClaimBills, vs);

		model.batchCreateNewEntryRow("cas_claim", vs);
		model.endInit();
	}

	private void addPayClaimBill(DynamicObject[] claimBills, TableValueSetter vs) {
		// Each bill becomes one grid row. Values from the bill are used unless an audited bill
		// with the same claim number exists, in which case that bill's type and payee data take
		// over.
		for (DynamicObject claimBill : claimBills) {
			Object payee = null;
			Object payTypeStr = null;
			Object payeeTypeValue = null;
			DynamicObject payType = claimBill.getDynamicObject("paytype");
			// The first "payentity" row supplies the entry-level values, so every bill needs one.
			DynamicObject entryDt = claimBill.getDynamicObjectCollection("payentity").get(0);
			if (CasHelper.isNotEmpty(payType)) {
				payTypeStr = payType.get("name");
			}
			String payeeType = claimBill.getString("payeetype");
			if (CasHelper.isNotEmpty(payeeType)) {
				payeeTypeValue = getType(payeeType);
			}
			payee = claimBill.getString("recviewpayee");
			// With no settlement org and no fallback found, the row gets id 0 and a null display
			// name.
			long defaultOrgId = 0;
			Object defaultOrgIdStr = null;
			DynamicObject settleOrg = entryDt.getDynamicObject("e_paysettleorg");
			if (CasHelper.isNotEmpty(settleOrg)) {
				// The cast to long assumes the org primary key is a Long.
				defaultOrgId = (long) settleOrg.getPkValue();
				defaultOrgIdStr = settleOrg.get("name");
			} else {
				// 取结算组织默认当前组织
				DynamicObject recOrg = (DynamicObject) getModel().getValue("org");
				DynamicObject defaultOrg = null;
				if (EmptyUtil.isNoEmpty(recOrg)) {
					// 否则判断如果当前组织是财务组织，就用当前组织
					DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
							recOrg.getDynamicObjectType().getName(), "fisaccounting");
					if (EmptyUtil.isNoEmpty(centerOrg)) {
						if (centerOrg.getBoolean("fisaccounting")) {
							defaultOrg = recOrg;
						}
					}
					// 资金组织根据银行账号的开户组织
					if (claimBill.getDynamicObject("accountbank") != null) {
						DynamicObject recAccount = claimBill.getDynamicObject("accountbank");
						defaultOrg = recAccount.getDynamicObject("openorg");
					}
				}
				if (EmptyUtil.isNoEmpty(defaultOrg)) {
					// The display name comes from the chosen org's own "org" reference, while the
					// id is the chosen org's primary key.
					DynamicObject org = (DynamicObject) defaultOrg.get("org");

					defaultOrgIdStr = org.get("name");
					defaultOrgId = (long) defaultOrg.getPkValue();
				}
			}
			String claimNo = claimBill.getString("claimno");
			QFilter claimNoQ = new QFilter("billno", "=", claimNo);
			// The claim center bill whose billno equals the claim number supplies the status and
			// amounts. Without one, the status is null and both amounts are zero.
			DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill",
					"claimstatus,claimedamount,unclaimamount", new QFilter[] { claimNoQ });
			Object claimstatus = null;
			BigDecimal claimedamount = BigDecimal.ZERO;
			BigDecimal unclaimamount = BigDecimal.ZERO;
			if (!EmptyUtil.isEmpty(colls)) {
				claimstatus = colls.get(0).get("claimstatus");
				claimedamount = colls.get(0).getBigDecimal("claimedamount");
				unclaimamount = colls.get(0).getBigDecimal("unclaimamount");
			}
			// 认领单
			QFilter claimNoQ1 = new QFilter("claimNo", "=", claimNo);
			claimNoQ1.and(new QFilter("billstatus", "=", "C"))
					.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
					.and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
			Date bizDate = null;
			boolean claimTag = false;
			Object recbasetype = claimBill.get("recbasetype");
			Object recBasePayee = claimBill.get("recbasepayee");
			bizDate = claimBill.getDate("bizdate");
			DynamicObject recpayee = claimBill.getDynamicObject("recbasepayee");
			Object recpayeeId = null == recpayee ? null : recpayee.get("id");

			// For payee type "other", the bill's recpayee value is used as both the display text
			// and the payee id.
			if (CasHelper.isNotEmpty(payeeType) && "other".equals(payeeType)) {
				payee = claimBill.get("recpayee");
				recpayeeId = claimBill.get("recpayee");
			}
			// For other payee types with a base payee, the display text becomes that payee's name,
			// and the id stays the base payee's id.
			if (CasHelper.isNotEmpty(payeeType) && !"other".equals(payeeType) && null != recpayee) {
				payee = recpayee.get("name");
			}
			// The results are sorted by auditdate ascending, so the first element is the bill with
			// the earliest audit date.
			DynamicObject[] claimBillCol = BusinessDataServiceHelper.load("cas_claimbill",
					"paytype,payeetype,recbasetype,recbasepayee,recpayee,recviewpayee,bizdate", new QFilter[] { claimNoQ1 },
					" auditdate asc ");
			// When such a bill exists, the row is flagged with claimtag, and its payment type,
			// payee type, base type, base payee and business date replace the current bill's. For
			// type "other" the payee still comes from the current bill.
			if (!EmptyUtil.isEmpty(claimBillCol)) {
				claimTag = true;
				DynamicObject claimBillAudit = claimBillCol[0];
				payTypeStr = claimBillAudit.getDynamicObject("paytype").get("name");
				payType = claimBillAudit.getDynamicObject("paytype");
				payeeTypeValue = getType(claimBillAudit.getString("payeetype"));
				payeeType = claimBillAudit.getString("payeetype");
				recbasetype = claimBillAudit.get("recbasetype");
				recBasePayee = claimBillAudit.get("recbasepayee");
				DynamicObject recpayeeAudit = claimBillAudit.getDynamicObject("recbasepayee");
				recpayeeId = null == recpayeeAudit ? null : recpayeeAudit.get("id");
				if (CasHelper.isNotEmpty(payeeType) && "other".equals(payeeType)) {
					payee = claimBill.get("recpayee");
					recpayeeId = claimBill.get("recpayee");
				}
				if (CasHelper.isNotEmpty(payeeType) && !"other".equals(payeeType) && null != recpayeeAudit) {
					payee = recpayeeAudit.get("name");
				}
				bizDate = claimBillAudit.getDate("bizdate");
			}
			// The values follow the field order set up in importPayEntry. recpayeeId fills
			// "recpayee" and the payee text fills "recviewpayee", and the entry's reference fields
			// are reduced to primary keys or null.
			vs.addRow(new Object[] { claimBill.getDynamicObject("org").getPkValue(), claimBill.getString("billno"),
					claimBill.getString("claimno"), claimBill.getString("oppunit"),
					claimBill.getDynamicObject("currency").getPkValue(), claimBill.getBigDecimal("payamount"),
					unclaimamount, claimedamount, claimstatus, claimBill.getString("businesstype"),
					claimBill.getDate("tradetime"), claimBill.getString("tradedetailno"),
					claimBill.getString("detailid"), claimBill.getString("bankdetailno"), bizDate, payTypeStr,
					EmptyUtil.isNoEmpty(payType) ? payType.getPkValue() : null, payeeTypeValue, payeeType, recbasetype,
					recBasePayee, recpayeeId,
					payee, entryDt.get("e_paymaterial"), defaultOrgIdStr, defaultOrgId,
					EmptyUtil.isEmpty(entryDt.getDynamicObject("e_expenseitem")) ? null
							: entryDt.getDynamicObject("e_expenseitem").getPkValue(),
					entryDt.get("e_payableamt"), entryDt.get("e_paydiscountamt"), entryDt.get("e_payactamt"),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("project")) ? null
							: entryDt.getDynamicObject("project").getPkValue(),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("e_payfundflowitem")) ? null
							: entryDt.getDynamicObject("e_payfundflowitem").getPkValue(),
					entryDt.get("e_contractnumber"), entryDt.get("e_payremark"),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("pcostcenter")) ? null
							: entryDt.getDynamicObject("pcostcenter").getPkValue(),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("pproductline")) ? null
							: entryDt.getDynamicObject("pproductline").getPkValue(),
					claimTag, claimBill.getBigDecimal("claimamount") });
		}
	}

	private void addClaimBill(DynamicObject[] claimBills, TableValueSetter vs) {
		// This is the receipt version of addPayClaimBill: one grid row per bill, with data from an
		// audited bill replacing the bill's own when one exists.
		for (DynamicObject claimBill : claimBills) {
			Object payer = null;
			Object recPayTypeStr = null;
			Object payMenTypeValue = null;
			Object coreBillTypeStr = null;
			DynamicObject recPayType = claimBill.getDynamicObject("recpaytype");
			// The first "entryentity" row supplies the core bill, amount and reference values.
			DynamicObject entryDt = claimBill.getDynamicObjectCollection("entryentity").get(0);
			if (CasHelper.isNotEmpty(recPayType)) {
				recPayTypeStr = recPayType.get("name");
			}
			String coreBillType = entryDt.getString("e_corebilltype");
			// getCoreBillType turns the core bill entity name into its display name; an unlisted
			// type gives an empty string.
			if (CasHelper.isNotEmpty(coreBillType)) {
				coreBillTypeStr = getCoreBillType(coreBillType);
			}
			String payMenType = claimBill.getString("paymenttype");
			if (CasHelper.isNotEmpty(payMenType)) {
				payMenTypeValue = getType(payMenType);
			}
			payer = claimBill.getString("recviewpayer");
			// The grid's accountbank column gets 0 when the bill has no bank account.
			long accountBankId = 0l;
			DynamicObject accountBank = (DynamicObject) claimBill.get("accountbank");
			if (CasHelper.isNotEmpty(accountBank)) {
				accountBankId = (long) accountBank.getPkValue();
			}
			long defaultOrgId = 0;
			Object defaultOrgIdStr = null;
			DynamicObject settleOrg = entryDt.getDynamicObject("e_settleorg");
			if (CasHelper.isNotEmpty(settleOrg)) {
				defaultOrgId = (long) settleOrg.getPkValue();
				defaultOrgIdStr = settleOrg.get("name");
			} else {
				// 取结算组织默认当前组织
				DynamicObject recOrg = (DynamicObject) getModel().getValue("org");
				DynamicObject defaultOrg = null;
				if (EmptyUtil.isNoEmpty(recOrg)) {
					// 否则判断如果当前组织是财务组织，就用当前组织
					DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
							recOrg.getDynamicObjectType().getName(), "fisaccounting");
					if (EmptyUtil.isNoEmpty(centerOrg)) {
						if (centerOrg.getBoolean("fisaccounting")) {
							defaultOrg = recOrg;
						}
					}
					// 资金组织根据银行账号的开户组织
					if (claimBill.getDynamicObject("accountbank") != null) {
						DynamicObject recAccount = claimBill.getDynamicObject("accountbank");
						defaultOrg = recAccount.getDynamicObject("openorg");
					}
				}
				if (EmptyUtil.isNoEmpty(defaultOrg)) {
					DynamicObject org = (DynamicObject) defaultOrg.get("org");
					defaultOrgIdStr = org.get("name");
					defaultOrgId = (long) defaultOrg.getPkValue();
				}
			}
			String claimNo = claimBill.getString("claimno");
			QFilter claimNoQ = new QFilter("billno", "=", claimNo);
			// The claim center bill with the same number supplies the status and amounts; without
			// one they default to null and zero.
			DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill",
					"claimstatus,claimedamount,unclaimamount", new QFilter[] { claimNoQ });
			Object claimstatus = null;
			BigDecimal claimedamount = BigDecimal.ZERO;
			BigDecimal unclaimamount = BigDecimal.ZERO;
			if (!EmptyUtil.isEmpty(colls)) {
				claimstatus = colls.get(0).get("claimstatus");
				claimedamount = colls.get(0).getBigDecimal("claimedamount");
				unclaimamount = colls.get(0).getBigDecimal("unclaimamount");
			}
			// 认领单
			QFilter claimNoQ1 = new QFilter("claimNo", "=", claimNo);
			claimNoQ1.and(new QFilter("billstatus", "=", "C"))
					.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()))
					.and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
			Date bizDate = null;
			boolean claimTag = false;
			// paymentbasetype is filled only from an audited bill; without one, the row's column
			// is null.
			Object paymentbasetype = null;
			Object recBasePayer = claimBill.get("recbasepayer");
			bizDate = claimBill.getDate("bizdate");
			Object recpayer = claimBill.get("recpayer");
			// For payer type "other", the displayed payer is the bill's recpayer value.
			if (CasHelper.isNotEmpty(payMenType) && "other".equals(payMenType)) {
				payer = claimBill.get("recpayer");
			}
			if (CasHelper.isNotEmpty(payMenType) && !"other".equals(payMenType) && CasHelper.isNotEmpty(recpayer)) {
				// For other payer types, the type string serves as the entity name for loading the
				// payer by its recpayer id, and the payer's name becomes the display text.
				DynamicObject recPayObj = BusinessDataServiceHelper.loadSingle(recpayer, payMenType);
				payer = recPayObj.getString("name");

			}
			DynamicObject[] claimBillCol = BusinessDataServiceHelper.load("cas_claimbill",
					"recpaytype,paymenttype,paymentbasetype,recbasepayer,recviewpayer,recpayer,bizdate", new QFilter[] { claimNoQ1 },
					" auditdate asc ");
			// A matching audited bill sets claimTag and supplies the receipt type, payer type,
			// base type, payers and date, replacing the current bill's values.
			if (!EmptyUtil.isEmpty(claimBillCol)) {
				claimTag = true;
				DynamicObject claimBillAudit = claimBillCol[0];
				recPayTypeStr = claimBillAudit.getDynamicObject("recpaytype").get("name");
				recPayType = claimBillAudit.getDynamicObject("recpaytype");
				payMenTypeValue = getType(claimBillAudit.getString("paymenttype"));
				payMenType = claimBillAudit.getString("paymenttype");
				paymentbasetype = claimBillAudit.get("paymentbasetype");
				recBasePayer = claimBillAudit.get("recbasepayer");
				payer = claimBillAudit.get("recviewpayer");
				recpayer = claimBillAudit.get("recpayer");
				bizDate = claimBillAudit.getDate("bizdate");
			}
			// The values follow the field order set up in importEntry. recBasePayer fills
			// "payerid", and the entry references are reduced to primary keys or null.
			vs.addRow(new Object[] { claimBill.getDynamicObject("org").getPkValue(), claimBill.getString("billno"),
					claimBill.getString("claimno"), claimBill.getString("oppunit"),
					claimBill.getDynamicObject("currency").getPkValue(), claimBill.getBigDecimal("reamount"),
					unclaimamount, claimedamount, claimstatus, claimBill.getString("businesstype"),
					claimBill.getDate("tradetime"), claimBill.getString("tradedetailno"),
					claimBill.getString("drawername"), claimBill.getString("detailid"),
					claimBill.getString("bankdetailno"), bizDate, recPayTypeStr,

					EmptyUtil.isNoEmpty(recPayType) ? recPayType.getPkValue() : null, payMenTypeValue, payMenType,
					paymentbasetype, recBasePayer, recpayer, payer, defaultOrgIdStr, defaultOrgId, coreBillTypeStr,
					entryDt.get("e_corebilltype"), entryDt.get("e_corebillno"), entryDt.get("e_corebillid"),
					entryDt.get("e_corebillentryseq"),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("e_itemname")) ? null
							: entryDt.getDynamicObject("e_itemname").getPkValue(),
					entryDt.get("e_material"), entryDt.get("e_receivableamt"), entryDt.get("e_discountamt"),
					entryDt.get("e_fee"), entryDt.get("e_actamt"),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("e_project")) ? null
							: entryDt.getDynamicObject("e_project").getPkValue(),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("e_fundflowitem")) ? null
							: entryDt.getDynamicObject("e_fundflowitem").getPkValue(),
					EmptyUtil.isEmpty(entryDt.getDynamicObject("e_saleman")) ? null
							: entryDt.getDynamicObject("e_saleman").getPkValue(),
					claimBill.getString("description"), entryDt.get("e_remark"), claimTag, accountBankId,
					claimBill.getString("oppbanknumber"), claimBill.getBigDecimal("claimamount") });
		}

	}

	private void doBatchInput() {
		EntryGrid entry = (EntryGrid) this.getView().getControl("cas_claim");
		int[] selectRows = entry.getSelectRows();
		// Exactly one selected row is required; selecting zero rows or several rows shows the tip
		// instead.
		if (selectRows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行批量录入作",
					"BatchClaimPlugin_4", "fi-cas-formplugin", new Object[0]));
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			// The input form opens as a modal in edit mode with the callback id
			// "cas_batchclaim_input".
			showParameter.setFormId("cas_batchclaim_input");
			showParameter.setAppId("cas");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchclaim_input"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}

	private void showPayInfo() {
		// The pop-up receives the current row's values, and closedCallBack writes the returned
		// values back to whatever row is current when the pop-up closes.
		int entryInd = getModel().getEntryCurrentRowIndex("cas_claim");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_batchpayclaim_info");
		showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchpayclaim_info"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("paytype",
				CasHelper.isNotEmpty(getModel().getValue("paytype"))
						? ((DynamicObject) getModel().getValue("paytype", entryInd)).getPkValue()
						: null);
		showParameter.setCustomParam("payeetype", getModel().getValue("payeetype", entryInd));
		showParameter.setCustomParam("recbasetype", getModel().getValue("recbasetype", entryInd));
		// The row's recpayee value is passed as both "recbasepayee" and "recpayee".
		Object payeeId = getModel().getValue("recpayee", entryInd);
		showParameter.setCustomParam("recbasepayee", payeeId);
		showParameter.setCustomParam("recpayee", getModel().getValue("recpayee", entryInd));
		DynamicObject settleOrg = (DynamicObject) getModel().getValue("settleorg", entryInd);
		if (CasHelper.isNotEmpty(settleOrg)) {
			showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
		}
		showParameter.setCustomParam("claimtag", getModel().getValue("claimtag", entryInd));
		DynamicObject org = (DynamicObject) getModel().getValue("org", entryInd);
		// The row's org must be set, since its primary key is read without a check.
		showParameter.setCustomParam("org", org.getPkValue());

		this.getView().showForm(showParameter);
	}

	private void showRecInfo() {
		// This is the receipt counterpart of showPayInfo; it passes the current row's receipt,
		// payer and core bill values to "cas_batchclaim_info".
		int entryInd = getModel().getEntryCurrentRowIndex("cas_claim");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_batchclaim_info");
		showParameter.setCloseCallBack(new CloseCallBack(this, "cas_batchclaim_info"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("recpaytype",
				CasHelper.isNotEmpty(getModel().getValue("recpaytype"))
						? ((DynamicObject) getModel().getValue("recpaytype", entryInd)).getPkValue()
						: null);
		showParameter.setCustomParam("paymenttype", getModel().getValue("paymenttype", entryInd));
		showParameter.setCustomParam("payerbasetype", getModel().getValue("paymentbasetype", entryInd));

		DynamicObject payerIdObj = (DynamicObject) getModel().getValue("payerid", entryInd);
		Object payerId = null;
		if (CasHelper.isNotEmpty(payerIdObj)) {
			// The payer's primary key is cast to Long, and a null id is passed when no base payer
			// is selected.
			payerId = (Long) payerIdObj.getPkValue();
		}
		DynamicObject accountBankObj = (DynamicObject) getModel().getValue("accountbank", entryInd);
		// As in addClaimBill, no bank account is sent as 0.
		Long accountBankId = 0L;
		if (CasHelper.isNotEmpty(accountBankObj)) {
			accountBankId = (Long) accountBankObj.getPkValue();
		}

		showParameter.setCustomParam("payerid", payerId);
		showParameter.setCustomParam("payer", getModel().getValue("payer", entryInd));
		DynamicObject settleOrg = (DynamicObject) getModel().getValue("settleorg", entryInd);
		if (CasHelper.isNotEmpty(settleOrg)) {
			showParameter.setCustomParam("settleorg", settleOrg.getPkValue());
		}
		showParameter.setCustomParam("corebilltype", getModel().getValue("corebilltype", entryInd));
		showParameter.setCustomParam("corebillno", getModel().getValue("corebillno", entryInd));
		showParameter.setCustomParam("oppbanknumber", getModel().getValue("oppbanknumber", entryInd));
		showParameter.setCustomParam("accountbank", accountBankId);
		DynamicObject org = (DynamicObject) getModel().getValue("org", entryInd);
		// The row's org must be non-null for this call to succeed.
		showParameter.setCustomParam("org", org.getPkValue());
		showParameter.setCustomParam("claimtag", getModel().getValue("claimtag", entryInd));
		showParameter.setCustomParam("recpayer", getModel().getValue("recpayer", entryInd));
		showParameter.setCustomParam("businesstype", getModel().getValue("businesstype", entryInd));
		showParameter.setCustomParam("currency", getModel().getValue("currency", entryInd));
		this.getView().showForm(showParameter);
	}

	/**
	 * Maps a base-data entity name to the matching ClaimPaymentTypeEnum display name, with "other"
	 * covered too. An unlisted name gives an empty string, and a null argument makes the string
	 * switch throw NullPointerException.
	 */
	private Object getType(String type) {
		Object res = "";
		switch (type) {
		case "bos_org":
			res = ClaimPaymentTypeEnum.ORG.getName();
			break;
		case "bd_supplier":
			res = ClaimPaymentTypeEnum.SUPPLIER.getName();
			break;
		case "bd_customer":
			res = ClaimPaymentTypeEnum.CUSTOMER.getName();
			break;
		case "bos_user":
			res = ClaimPaymentTypeEnum.USER.getName();
			break;
		case "other":
			res = ClaimPaymentTypeEnum.OTHER.getName();
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Maps a core bill entity name to its ClaimCoreBillTypeEnum display name; unlisted names give
	 * an empty string and null throws from the switch.
	 */
	private Object getCoreBillType(String type) {
		Object res = "";
		switch (type) {
		case "ar_finarbill":
			res = ClaimCoreBillTypeEnum.FINARBILL.getName();
			break;
		case "sm_salorder":
			res = ClaimCoreBillTypeEnum.SALORDER.getName();
			break;
		case "conm_salcontract":
			res = ClaimCoreBillTypeEnum.SALCONTRACT.getName();
			break;
		case "cas_paybill":
			res = ClaimCoreBillTypeEnum.PAYBILL.getName();
			break;
		case "fr_glreim_paybill":
			res = ClaimCoreBillTypeEnum.GLREIMBILL.getName();
			break;
		case "fr_glreim_recbill":
			res = ClaimCoreBillTypeEnum.GLREIMRECBILL.getName();
			break;
		default:
			break;
		}
		return res;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		// Only the claimno hyperlink is handled. The row's claim number is looked up as a notice
		// billno, and ids[0] requires at least one notice to match.
		if (StringUtils.equals("claimno", evt.getFieldName())) {
			// 获取值
			Object claimNo = this.getModel().getValue("claimno", this.getModel().getEntryCurrentRowIndex("cas_claim"));
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("cas_claimannounce");
			QFilter billno = new QFilter("billno", "=", claimNo);
			DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimannounce", "id",
					new QFilter[] { billno });
			showParameter.setFormId("cas_claimannounce");
			showParameter.setPkId(ids[0].getPkValue());
			// The notice opens read-only in a new main tab.
			showParameter.setStatus(OperationStatus.VIEW);
			// 设置页面被打开的方式
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
			this.getView().showForm(showParameter);
		}

	}

	/**
	 * @descri 获取下游单据集合
	 * @param infos        上游单据数组
	 * @param TargetEntity 目标单据字符串
	 * @return
	 */
	private static DynamicObject[] pushs(DynamicObject[] infos, String TargetEntity) {
		// The source entity is read from the first element, so the array must be non-empty and all
		// elements must share one entity type.
		String sourceEntity = infos[0].getDataEntityType().getName();
		String ruleId = getDefaultBotpRule(sourceEntity, TargetEntity);
		// Each source object becomes a selected row carrying only its primary key, which is what
		// the push arguments need.
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(infos.length);
		for (DynamicObject info : infos) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(info.getPkValue());
			selectedRows.add(row);
		}

		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(TargetEntity);
		args.setRuleId(ruleId);
		args.setSelectedRows(selectedRows);
		// The conversion uses the rule id found by getDefaultBotpRule. The resulting target
		// objects are loaded in the next steps.
		ConvertOperationResult result = ConvertServiceHelper.push(args);

		// The provider fills reference data on the loaded target objects through
		// BusinessDataServiceHelper.loadRefence, so fields such as "org.id" can be read
		// afterwards.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}

		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(TargetEntity);
		List<DynamicObject> dynamicresults = result.loadTargetDataObjects(refDataProvider, mainType);
		DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
		// If no code rule service is registered, an instance is created from its implementation
		// class name.
		ICodeRuleService codeRuleService = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
		if (codeRuleService == null) {
			codeRuleService = (ICodeRuleService)TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
		}
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < dynamicresults.size(); i++) {
			dataEntities[i] = dynamicresults.get(i);
			// Each bill is numbered by the target entity's code rule within its own org, whose id
			// is read from "org.id".
			String number = codeRuleService.readNumber(TargetEntity, dynamicresults.get(i),dynamicresults.get(i).getString("org.id"));
			if (kd.bos.util.StringUtils.isEmpty(number)) {
				// Outside a development environment, a missing number stops the push with a
				// KDBizException, so no bill is returned without a number.
				if (!DevHelper.isDevEnv()) {
					ErrorCode ec = new ErrorCode("billNo",
							ResManager.loadKDString("下游单据没有编码规则不能生成！", "CasBotpHelper_4", "fi-cas-common"));
					throw new KDBizException(ec);
				}
				// 开发环境下无编码规则时按日期加随机数生成编号
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				number = simpleDateFormat.format(new Date());
				// In development the number is the formatted date followed by a random value from
				// 0 to 999999 with no zero padding, so its length varies; a random value of 7 adds
				// one digit.
				number += String.valueOf(random.nextInt(1000000));
			}
			// Only the bill number is set here. The bills are returned unsaved, and saving is left
			// to the caller.
			dataEntities[i].set("billno", number);
		}
		return dataEntities;
	}

	private static String getDefaultBotpRule(String sourceEntity, String targetEntity) {
		// A rule must match both entity names and be enabled.
		QFilter[] filter = { new QFilter("sourceentitynumber", "=", sourceEntity),
				new QFilter("targetentitynumber", "=", targetEntity),
				new QFilter("enabled", "=", "1") };
		DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id", filter);
		if (rules.length < 1) {
			ErrorCode ec = new ErrorCode("getBotp",
					ResManager.loadKDString("没有符合条件的转换规则！", "CasBotpHelper_2", "fi-cas-common"));
			throw new KDException(ec);
		}
		// When several rules match, the first one returned by load is used; no sort order is
		// given.
		return rules[0].getString("id");
	}

}

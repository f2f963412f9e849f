/*
 * Validates and fills in one imported bill, held as a key-value map, before it is saved. Each
 * public check reads a header key from data or a key from one entry row. When a rule fails it
 * throws a KDBizException with a localized message naming the field; most entry checks also give
 * the 1-based row. Otherwise a check may write a default back into the same map or row. checkOrg
 * resolves the organization and base currency for checkExchangeRate, which fills exchangerate for
 * toLocalAmt, while toSumAmt rolls entry amounts up into header fields and records them in sumMap.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityMetadataUtils;

/**
 * Holds the state of one import: the bill map, the base-currency facts filled by checkOrg, the
 * entry-to-header totals, and the entity metadata used for text checks.
 */
public class BaseImportService {

	/**
	 * The bill being imported; checks change this map in place, so defaults and derived values
	 * written here are what the caller sees afterwards.
	 */
	protected Map<String, Object> data = null;
	protected String importtype = null;
	private String entityKey;
	/**
	 * 缓存导入数据相关的基础资料
	 */
	protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<String, Map<String, DynamicObject>>();
	/**
	 * 缓存当前组织、本位币信息
	 */
	protected long orgId = 0l;
	/**
	 * Stays 0 until checkOrg runs, and checkExchangeRate passes it as the target currency, so
	 * checkOrg must come first.
	 */
	protected long baseCurrencyId = 0l;
	/**
	 * Holds 2 until checkOrg replaces it with the base currency's amtprecision; no method shown
	 * here rounds with it.
	 */
	protected int baseCurrencyPrecision = 2;

	/**
	 * 缓存分录金额字段的汇总值Map<表体金额key,Map<表头金额key,sumAmt>>
	 */
	private Map<String, Map<String, BigDecimal>> sumMap = new HashMap<String, Map<String, BigDecimal>>();

	/**
	 * 导入辅助帮助类
	 */
	protected ImportHelper importHelper;
	/**
	 * Entity metadata loaded by the three-argument constructor and used by checkTextLength to look
	 * up header fields.
	 */
	private MainEntityType dt;

	private static Log logger = LogFactory.getLog(BaseImportService.class);

	/**
	 *
	 * <P>
	 * 已废弃，不初始化导入辅助类ImportHelper。
	 *
	 * @param data
	 * @param option
	 */
	@Deprecated
	public BaseImportService(Map<String, Object> data, Map<String, Object> option) {
		// Only data and importtype are set here, so entityKey, importHelper and dt stay null.
		// checkOrg, checkExchangeRate, toLocalAmt, checkTextLength and checkBillStatus therefore
		// need the other constructor.
		this.data = data;
		this.importtype = (String) option.get("importtype");
	}

	/**
	 *
	 * <P>
	 *
	 * @param entityKey 实体key
	 * @param data      待进行校验的数据
	 * @param option    导入配置数据
	 */
	public BaseImportService(String entityKey, Map<String, Object> data, Map<String, Object> option) {
		this.data = data;
		this.importtype = (String) option.get("importtype");
		this.entityKey = entityKey;
		importHelper = new ImportHelper(entityKey, data);
		// Loads the entity's metadata once at construction so later text-length checks do not
		// fetch it per field.
		dt = MetadataServiceHelper.getDataEntityType(entityKey);
	}

	/**
	 * 校验组织、基准币
	 *
	 * @throws Exception
	 */
	public void checkOrg() throws Exception {
		// Resolves the org reference from the bill through importHelper; orgId is taken from its
		// primary key, which is cast to Long.
		DynamicObject org = importHelper.loadBasedata("org", 0);
		orgId = (Long) org.getPkValue();
		// A missing start period for the org means initial setup is incomplete, and the import is
		// refused with the org's name in the message.
		String startPeriodId = SystemStatusCtrolHelper.getStartPeriod(orgId).getString("id");
		if (startPeriodId == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%s(组织)尚未进行初始设置，不能导入数据！", "BaseImportService_0", "fi-cas-formplugin"),
					org.getString("name")));
		}
		DynamicObject baseCurrency = SystemStatusCtrolHelper.getStandardCurrency(orgId);
		// The base currency's id and amtprecision are read as strings and parsed, so a non-numeric
		// value surfaces as a NumberFormatException.
		baseCurrencyId = Long.parseLong(baseCurrency.getString("id"));
		baseCurrencyPrecision = Integer.parseInt(baseCurrency.getString("amtprecision"));
		JSONObject jsonBaseCurrency = new JSONObject();
		jsonBaseCurrency.put("number", baseCurrency.getString("number"));
		// Writes the base currency as a {number} object under basecurrency, the same shape F7
		// fields use, so checkExchangeRate can load it back like any other reference.
		data.put("basecurrency", jsonBaseCurrency);
	}

	/**
	 * Only a missing key or a null value fails; an empty string or empty object passes.
	 */
	public void checkNull(String key, String title) throws Exception {
		Object value = data.get(key);
		if (value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
	}

	/**
	 * Length is counted in Java chars. The default is written only when the value is absent and
	 * required is false; a required absent value throws first.
	 */
	public void checkText(String key, String title, boolean required, int length, String defaultValue)
			throws Exception {
		String value = (String) data.get(key);
		if (required && value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
		if (value != null && value.length() > length) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%1$s大于最大长度%2$s！", "BaseImportService_2", "fi-cas-formplugin"), title,
					length));
		}
		if (value == null && defaultValue != null) {
			data.put(key, defaultValue);
		}
	}

	/**
	 * Parses yyyy-MM-dd, so a malformed string throws ParseException. Bounds are asymmetric: a
	 * date before min fails, and a date on or after max fails, so max itself is rejected.
	 */
	public void checkDate(String key, String title, boolean required, Date min, Date max, Date defaultValue)
			throws Exception {
		String strValue = (String) data.get(key);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date value = strValue == null ? null : df.parse(strValue);

		if (required && value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
		if (value != null && min != null && value.compareTo(min) < 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%1$s不能小于当前日期%2$s！", "BaseImportService_3", "fi-cas-formplugin"), title,
					df.format(min)));
		}
		if (value != null && max != null && value.compareTo(max) >= 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%1$s不能大于等于启用日期：%2$s！", "BaseImportService_4", "fi-cas-formplugin"), title,
					df.format(max)));
		}
		if (value == null && defaultValue != null) {
			// The default is stored as a Date object, unlike the string the parser reads, so code
			// reading this key later sees either type.
			data.put(key, defaultValue);
		}
	}

	/**
	 * Membership uses case-sensitive equals against each allowed value; for example, with allowed
	 * values A and B, an input of a is rejected.
	 */
	public void checkEnum(String key, String title, boolean required, String[] enums, String defaultValue)
			throws Exception {
		String value = (String) data.get(key);
		if (required && value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
		if (value != null) {
			boolean hit = false;
			for (int i = 0; i < enums.length; i++) {
				if (value.equals(enums[i])) {
					hit = true;
					break;
				}
			}

			if (!hit) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("%1$s输入值%2$s不存在！", "BaseImportService_5", "fi-cas-formplugin"),
						title, value));
			}
		}
		if (value == null && defaultValue != null) {
			data.put(key, defaultValue);
		}
	}

	/**
	 * Only presence is checked here; the currency number is not resolved. An absent value with a
	 * default becomes {number: defaultValue}.
	 */
	public void checkCurrency(String key, String title, boolean required, String defaultValue) throws Exception {
		JSONObject value = (JSONObject) data.get(key);
		if (required && value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			data.put(key, value);
		}
	}

	/**
	 * Same rule as checkCurrency: absent plus required throws, and absent plus default becomes a
	 * {number} object. Whether the number exists is left to later loading.
	 */
	public void checkF7(String key, String title, boolean required, String defaultValue) throws Exception {
		JSONObject value = (JSONObject) data.get(key);
		if (required && value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			data.put(key, value);
		}
	}

	/**
	 * seq is the 0-based row index; messages show seq + 1, so row 0 is reported as row 1.
	 */
	public void checkEntryNull(String key, String title, JSONObject entry, int seq) throws Exception {
		Object value = entry.get(key);
		if (value == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title)));
		}
	}

	public void checkEntryText(String key, String title, JSONObject entry, int seq, boolean required, int length,
			String defaultValue) throws Exception {
		String value = (String) entry.get(key);
		if (required && value == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title)));
		}
		if (value != null && value.length() > length) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%1$s大于最大长度%2$s！", "BaseImportService_2", "fi-cas-formplugin"),
							title, length)));
		}
		if (value == null && defaultValue != null) {
			entry.put(key, defaultValue);
		}
	}

	/**
	 * Unlike checkDate, the upper bound here is inclusive: a date equal to max passes, and only a
	 * later date fails.
	 */
	public void checkEntryDate(String key, String title, JSONObject entry, int seq, boolean required, Date min,
			Date max, Date defaultValue) throws Exception {
		String strValue = (String) entry.get(key);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date value = strValue == null ? null : df.parse(strValue);

		if (required && value == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title)));
		}
		if (value != null && min != null && value.compareTo(min) < 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%1$s不能小于日期%2$s！", "BaseImportService_10", "fi-cas-formplugin"),
							title, df.format(min))));
		}
		if (value != null && max != null && value.compareTo(max) > 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%1$s不能大于日期%2$s！", "BaseImportService_11", "fi-cas-formplugin"),
							title, df.format(max))));
		}
		if (value == null && defaultValue != null) {
			entry.put(key, defaultValue);
		}
	}

	public void checkEntryEnum(String key, String title, JSONObject entry, int seq, boolean required, String[] enums,
			String defaultValue) throws Exception {
		String value = (String) entry.get(key);
		if (required && value == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title)));
		}
		if (value != null) {
			boolean hit = false;
			for (int i = 0; i < enums.length; i++) {
				if (value.equals(enums[i])) {
					hit = true;
					break;
				}
			}

			if (!hit) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), seq + 1,
						String.format(ResManager.loadKDString("%1$s输入值%2$s不存在！", "BaseImportService_5", "fi-cas-formplugin"),
								title, value)));
			}
		}
		if (value == null && defaultValue != null) {
			entry.put(key, defaultValue);
		}
	}

	/**
	 * The failure message here names only the field, without the row-number prefix that the other
	 * entry checks add.
	 */
	public void checkEntryF7(String key, String title, JSONObject entry, int seq, boolean required, String defaultValue)
			throws Exception {
		JSONObject value = (JSONObject) entry.get(key);
		if (required && value == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s不能为空！", "BaseImportService_1", "fi-cas-formplugin"),
							title));
		}
		if (value == null && defaultValue != null) {
			value = new JSONObject();
			value.put("number", defaultValue);
			entry.put(key, value);
		}
	}

	/**
	 * Null counts as zero. Other non-BigDecimal values are parsed from toString, so a non-numeric
	 * string throws NumberFormatException.
	 */
	public BigDecimal parseBigDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		} else if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else {
			return new BigDecimal(value.toString());
		}
	}

	public void checkExchangeRate() throws Exception {
		DynamicObject currency = importHelper.loadBasedata("currency", 0);
		DynamicObject baseCurrency = importHelper.loadBasedata("basecurrency", 0);
		// When the bill currency matches the base currency, the rate is forced to the string 1 and
		// any rate given in the file is overwritten.
		if (currency != null && baseCurrency != null && currency.getPkValue().equals(baseCurrency.getPkValue())) {
			data.put("exchangerate", "1");
			return;
		}
		BigDecimal value = importHelper.getBigDecimal("exchangerate");

		DynamicObject exratetable = importHelper.loadBasedata("exratetable");

		// A rate already supplied in the bill is kept as is; lookup happens only when none is
		// present.
		if (value == null) {
			// The lookup date is chosen in order: exratedate if given, else bizdate, else the
			// current date. For example, a bill with only bizdate 2020-03-15 uses that date.
			Date exratedate = DateUtils.getCurrentDate();

			Object exratedateobj = data.get("exratedate");
			Object bizDate = data.get("bizdate");

			if (exratedateobj != null) {
				exratedate = DateUtils.stringToDate(String.valueOf(exratedateobj), "yyyy-MM-dd");
			} else if (bizDate != null) {
				exratedate = DateUtils.stringToDate(String.valueOf(bizDate), "yyyy-MM-dd");
			}
			if (currency != null) {
				BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"), baseCurrencyId,
						orgId, exratedate, exratetable == null ? 0 : exratetable.getLong("id"));
				data.put("exchangerate", exchangeRate.toPlainString());
			}
		}

	}

	/**
	 * Returns true when the value is too long; a value exactly length chars long returns false.
	 */
	public boolean checkLength(String value, int length) {
		return value.length() > length;
	}

	/**
	 *
	 * <P>
	 * 将表体中金额字段根据规则汇总相加得到表头金额字段
	 *
	 * @param sumRelation 金额数据关系Map（表体中金额字段key，表头金额字段key）
	 * @param entryList   分录数据
	 */
	public void toSumAmt(Map<String, String> sumRelation, JSONArray entryList) {
		// One map is shared by all pairs of a call, so every entry key recorded in sumMap points
		// to the same map holding all header totals from that call.
		Map<String, BigDecimal> sums = new HashMap<String, BigDecimal>();
		if (sumRelation.size() != 0) {
			Iterator<Entry<String, String>> amtRelationIter = sumRelation.entrySet().iterator();
			while (amtRelationIter.hasNext()) {
				Entry<String, String> amtEntry = amtRelationIter.next();
				String amtKey = amtEntry.getKey();
				String value = amtEntry.getValue();
				// With no entry rows, no header total is written and the header keys keep whatever
				// values they already had.
				if (entryList == null || entryList.size() == 0) {
					continue;
				}
				BigDecimal sumAmt = BigDecimal.ZERO;
				for (int i = 0; i < entryList.size(); i++) {
					JSONObject row = (JSONObject) entryList.get(i);
					// Rows lacking the amount key are skipped rather than counted as zero. For
					// example, rows 100, 50.5 and one with no amount give a header total of 150.5.
					BigDecimal rowAmt = row.getBigDecimal(amtKey);
					if (rowAmt != null) {
						sumAmt = sumAmt.add(rowAmt);
					}
				}
				sums.put(value, sumAmt);
				sumMap.put(amtKey, sums);
				// The total is stored in data as a BigDecimal, which matches the cast toLocalAmt
				// makes when it reads a header amount.
				data.put(value, sumAmt);
			}
		}
	}

	/**
	 *
	 * <P>
	 * 该方法用于校验单据中是否存在金额为零，无效导入情况
	 *
	 * @throws Exception
	 */
	public void isZero(HashMap<String, String[]> entryAmts, HashMap<String, BigDecimal> billAmts) throws Exception {
		// Null header amounts are skipped. The first amount equal to zero (0 and 0.00 both match,
		// since compareTo ignores scale) aborts the whole import.
		Iterator<Entry<String, BigDecimal>> billAmtIter = billAmts.entrySet().iterator();
		while (billAmtIter.hasNext()) {
			Entry<String, BigDecimal> billAmtEntry = billAmtIter.next();
			String billAmtkey = billAmtEntry.getKey();
			BigDecimal billAmt = billAmtEntry.getValue();
			if (billAmt == null) {
				continue;
			} else {
				String[] entryAmtKeys = entryAmts.get(billAmtkey);
				if (BigDecimal.ZERO.compareTo(billAmt) == 0) {
					StringBuilder exceptionMessage = new StringBuilder();
					// Builds a message listing the entry keys joined by an enumeration comma, then
					// the header key; for keys a and b it lists a, then b, followed by the header
					// key.
					for (int i = 0; i < entryAmtKeys.length; i++) {
						if (i == entryAmtKeys.length - 1) {
							exceptionMessage.append(entryAmtKeys[i])
									.append(ResManager.loadKDString("合计即", "BaseImportService_12", "fi-cas-formplugin"))
									.append(billAmtkey).append(ResManager.loadKDString("为零，无效导入！", "BaseImportService_13",
											"fi-cas-formplugin"));
						} else {
							exceptionMessage.append(entryAmtKeys[i]).append('、');
						}
					}
					throw new KDBizException(exceptionMessage.toString());
				}
			}
		}

	}

	/**
	 *
	 * <P>
	 * 将金额更新本位币金额
	 *
	 * @param amtKey    原币金额key
	 * @param amtLocKey 本位币金额key
	 * @param row       原始单据数据（为null时表示表头，否则为表体行）
	 */
	public void toLocalAmt(String amtKey, String amtLocKey, JSONObject row) {
		// The rate comes from the bill as set by checkExchangeRate, so that step must run before
		// this one.
		BigDecimal exchangeRate = importHelper.getBigDecimal("exchangerate");
		if (row != null) {
			BigDecimal amt = row.getBigDecimal(amtKey);
			if (amt != null) {
				// The product is not rounded: rate 6.5 times amount 100.00 stores 650.000, because
				// BigDecimal adds the two scales.
				row.put(amtLocKey, exchangeRate.multiply(amt));
			}
		} else {
			BigDecimal amt = (BigDecimal) data.get(amtKey);
			if (amt != null) {
				data.put(amtLocKey, exchangeRate.multiply(amt));
			}
		}
	}

	/**
	 * 按元数据校验表头及分录文本字段的必录和最大长度
	 *
	 * @throws Exception
	 */
	public void checkTextLength() throws Exception {
		// Only keys present in data are visited, so a required text field missing entirely from
		// the map is not reported here.
		for (Entry<String, Object> dataEntry : data.entrySet()) {
			String key = dataEntry.getKey();
			Object value = dataEntry.getValue();
			DynamicProperty property = null;
			// rowNum is bookkeeping added to the bill, not an entity field, so it skips the
			// metadata lookup.
			if ("rowNum".equals(key)) {
				continue;
			}
			property = EntityMetadataUtils.getProperty(dt, key);
			if (property instanceof TextProp) {
				TextProp textProp = (TextProp) property;
				// No default is passed, so checkText never writes to data while this loop iterates
				// its entry set.
				checkText(key, textProp.getDisplayName().getLocaleValue(), textProp.isMustInput(),
						textProp.getMaxLenth(), null);
			} else if (property instanceof EntryProp) {
				JSONArray entryData = (JSONArray) value;
				for (int i = 0; i < entryData.size(); i++) {
					JSONObject row = entryData.getJSONObject(i);
					Set<String> entryKeySet = row.keySet();

					for (String entryKey : entryKeySet) {
						DynamicProperty entryFieldProperty = null;
						try {
							// Entry fields are looked up by entity key rather than through dt.
							// Keys the metadata does not know are logged, and the lookup is left
							// null so the field is skipped.
							entryFieldProperty = EntityMetadataUtils.getProperty(entityKey, entryKey);
						} catch (Exception e) {
							// 分录中某些键导入时使用但元数据平台中不存在
							logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
						}
						if (entryFieldProperty instanceof TextProp) {
							TextProp entryTextProp = (TextProp) entryFieldProperty;
							checkEntryText(entryKey, entryTextProp.getDisplayName().getLocaleValue(), row, i,
									entryTextProp.isMustInput(), entryTextProp.getMaxLenth(), null);
						}
					}

				}
			}
		}
	}

	public void checkBillStatus() {
		// Looks up an existing bill with the same billno; if none exists the check passes, since
		// this is a new bill.
		String billNo = (String) data.get("billno");
		QFilter qFilter = new QFilter("billno", "=", billNo);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityKey, "billno,billstatus",
				new QFilter[] { qFilter });
		if (EmptyUtil.isNoEmpty(dynamicObject)) {
			String billstatus = dynamicObject.getString("billstatus");
			// Any stored status other than A is refused, because the message allows changes only
			// to bills in the temporary-save state.
			if (!"A".equals(billstatus)) {
				throw new KDBizException(ResManager.loadKDString("非暂存状态下的单据不允许修改", "BaseImportService_14", "fi-cas-formplugin"));
			}
		}

	}

	// Getters

	public Map<String, Map<String, BigDecimal>> getSumMap() {
		// Returns the live map, not a copy, so callers see totals added by later toSumAmt calls.
		return sumMap;
	}

	public Map<String, Object> getData() {
		// Returns the same map the checks modify, including defaults and derived amounts written
		// during validation.
		return data;
	}

	public String getImporttype() {
		return importtype;
	}

	public Map<String, Map<String, DynamicObject>> getCachedF7() {
		return cachedF7;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBaseCurrencyId() {
		return baseCurrencyId;
	}

	public int getBaseCurrencyPrecision() {
		return baseCurrencyPrecision;
	}

}

package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.util.ViewUtils;

/**
 * 代发单界面公共方法 (the agent-payment bill form: encoded amounts and toolbar by status). With
 * {@code isencryption} on, the amounts of the entry rows are kept in the encoded fields
 * {@code e_encryptamount} / {@code e_encryptlocalamt} as well; the form holds them only encoded
 * when no row holds a plain {@code e_amount}.
 */
public class AgentPayBillPluginHelper {

    /**
     * The one entry the helpers read and write. Every field named e_ below is a field of its rows.
     */
    private static final String ENTRY = "entry";

    /**
     * Whether the amounts the form holds are the encoded ones: the bill keeps amounts encoded and
     * no row holds a plain amount (as one a person typed or imported does).
     */
    public static boolean isEncodeAmount(IDataModel model, IFormView view) {
        // Without encryption the plain e_amount always holds the amount, so the entry rows need no
        // look.
        if (!Boolean.TRUE.equals(model.getValue("isencryption"))) {
            return false;
        }
        // One row with a plain amount makes the whole form count as plain, even if other rows hold
        // only encoded amounts.
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            if (CasHelper.isNotEmpty(row.getBigDecimal("e_amount"))) {
                return false;
            }
        }
        return true;
    }

    /** The amount of an entry row, decoded when the bill keeps amounts encoded; none is zero. */
    public static BigDecimal getEntryAmount(IDataModel model, IFormView view, DynamicObject row) {
        if (!isEncodeAmount(model, view)) {
            return row.getBigDecimal("e_amount");
        }
        // An encoded value that decodes to nothing counts as zero, so callers can add the result
        // without a null check.
        BigDecimal amount = AgentPayBillHelper.decodeAmount(row.getString("e_encryptamount"));
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * The same, for the row at this index of the entry.
     */
    public static BigDecimal getEntryAmount(IDataModel model, IFormView view, int rowIndex) {
        return getEntryAmount(model, view, model.getEntryRowEntity(ENTRY, rowIndex));
    }

    /**
     * Writes the encoded copies of every row's amount and local amount from the plain values; with
     * {@code clearPlain} the plain values are then cleared, so only the encoded ones remain.
     */
    public static void setEncodeAmount(IDataModel model, boolean clearPlain) {
        // The row count is taken once before the writes. The loop only sets values and adds or
        // drops no rows.
        int count = model.getEntryRowCount(ENTRY);
        // All rows are rewritten in one beginInit/endInit pass on the model.
        model.beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject row = model.getEntryRowEntity(ENTRY, i);
            // An empty plain amount leaves the row's encoded copy as it was; it is not cleared.
            if (CasHelper.isNotEmpty(row.getBigDecimal("e_amount"))) {
                model.setValue("e_encryptamount", AgentPayBillHelper.encodeAmount(row.getBigDecimal("e_amount")), i);
            }
            if (CasHelper.isNotEmpty(row.getBigDecimal("e_localamt"))) {
                model.setValue("e_encryptlocalamt", AgentPayBillHelper.encodeAmount(row.getBigDecimal("e_localamt")), i);
            }
            // Clearing comes after both copies are written, because the encoding reads the plain
            // values.
            if (clearPlain) {
                model.setValue("e_amount", null, i);
                model.setValue("e_localamt", null, i);
            }
        }
        model.endInit();
    }

    /** After rows came in with plain amounts on a bill that keeps amounts encoded: encodes them. */
    public static void setEncodeField(IDataModel model, IFormView view) {
        setEncodeAmount(model, true);
        // Redraws the entry so the grid shows the rewritten and cleared values.
        view.updateView(ENTRY);
    }

    /** Whether a payment to this payee goes to a person: the payee is an employee. */
    public static boolean isPersonPay(DynamicObject bill) {
        return AsstActTypeEnum.EMPLOYEE.getValue().equals(bill.getString("payeetype"));
    }

    /**
     * Shows the toolbar items that the bill's status allows: save and submit while it is saved
     * (or new), commit to bank once audited on the bank-interface channel, cancel pay once paid.
     */
    public static void setMenuVisibility(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
        String status = (String) model.getValue("billstatus");
        // A bill with no status yet, as a new one, counts as saved.
        boolean saved = CasHelper.isEmpty(status) || BillStatusEnum.SAVE.getValue().equals(status);
        boolean audited = BillStatusEnum.AUDIT.getValue().equals(status);
        boolean bei = PaymentChannelEnum.BEI.getValue().equals(model.getValue("paymentchannel"));
        ViewUtils.setVisible(plugin, saved, "bar_save", "bar_submit");
        // Commit to bank needs both the audited status and the bank-interface payment channel.
        ViewUtils.setVisible(plugin, audited && bei, "bar_commitbe");
        ViewUtils.setVisible(plugin, BillStatusEnum.PAY.getValue().equals(status), "bar_cancelpay");
    }
}

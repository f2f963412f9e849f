package kd.fi.cas.helper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * 出纳公共方法
 */
public class CasHelper {

    /** The length of a text field: longer flags are cut to it, the full text stays in its tag. */
    public static final int TEXT_MAX_LENGTH = 255;

    /**
     * Whether a value is empty: null, blank text, an empty collection, map or array, or a zero
     * number (an id of 0 refers to nothing); an int is a row index or count, and 0 is one.
     */
    public static boolean isEmpty(Object value) {
        // No value at all counts as empty.
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // Text of only spaces counts as empty, like no text.
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // The sign is tested, not equals(ZERO), so 0.00 and 0 are both empty whatever their scale.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        // An Integer 0 is a real index or count and never empty. Other numbers, such as Long ids,
        // are empty at zero. The value is truncated first, so a Double 0.5 reads as 0 and counts
        // as empty.
        if (value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** Whether two references point at the same row: both empty, or the same primary key. */
    public static boolean isEquals(DynamicObject one, DynamicObject other) {
        if (one == null || other == null) {
            return one == other;
        }
        // Keys are compared as text, so a Long 5 and a String "5" match. Two rows that both have
        // no key both give "null" and count as equal.
        return Objects.equals(String.valueOf(one.getPkValue()), String.valueOf(other.getPkValue()));
    }

    /** The text of a field of a row, or null when there is no row. */
    public static String getLocalValue(DynamicObject obj, String property) {
        return obj == null ? null : obj.getString(property);
    }

    /** The amount with the given number of decimals (half up); no amount reads as zero. */
    public static String formatDecimal(BigDecimal amount, int scale) {
        // For example, 12.345 at scale 2 gives "12.35". toPlainString never gives exponent forms
        // such as "1E+3".
        return (amount == null ? BigDecimal.ZERO : amount).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** Whether the text is a plain decimal number such as "12", "-3" or "100.5". */
    public static boolean isNum(String text) {
        // There is no leading plus, no bare ".5" and no exponent. A null text is not a number.
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    /** The primary keys of the rows, in order. */
    public static List<Long> getIdList(DynamicObject[] rows) {
        // The array must not be null, and each row must carry an id field.
        List<Long> ids = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** How many bills are selected: entry rows of one bill count once. */
    public static int getSelectedRowSize(ListSelectedRowCollection rows) {
        return rows == null ? 0 : rows.getPrimaryKeyValues().length;
    }

    /** A flag cut to the length of its text field; the caller keeps the full text in the tag field. */
    public static String subFlag(String flag) {
        // The first 255 characters are kept. Null and short flags come back unchanged.
        return flag == null || flag.length() <= TEXT_MAX_LENGTH ? flag : flag.substring(0, TEXT_MAX_LENGTH);
    }

    /**
     * An error line of an operation result for one bill. The operation name is the title of the
     * dialog that {@link #showOperationResultMulti} shows, so the line carries only the message.
     */
    public static OperateErrorInfo getOperateErrorInfo(Object pk, String message, String operationName) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setPkValue(pk);
        info.setMessage(message);
        return info;
    }

    /**
     * Shows the errors of an operation on several bills: one error as an error notification, more
     * as a message with how many bills succeeded and failed and every error line.
     */
    public static void showOperationResultMulti(OperationResult result, String operationName, IFormView view) {
        List<String> messages = new ArrayList<>();
        // Validation messages count as error lines as well.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty()) {
            return;
        }
        if (messages.size() == 1) {
            view.showErrorNotification(messages.get(0));
            return;
        }
        // A missing success list counts as zero successes.
        int successCount = result.getSuccessPkIds() == null ? 0 : result.getSuccessPkIds().size();
        // The failed count is the number of error lines, so a bill with two errors counts twice.
        // For example, 3 successes and 2 lines give "name: 3 succeeded, 2 failed".
        String title = String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条。", "CasHelper_0",
            "fi-cas-business"), operationName, successCount, messages.size());
        view.showMessage(title, String.join("\n", messages), MessageTypes.Default);
    }
}

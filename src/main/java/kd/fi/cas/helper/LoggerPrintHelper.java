package kd.fi.cas.helper;

import java.util.Collection;

import com.alibaba.fastjson.JSON;

/**
 * 日志打印 (texts of values for log lines).
 */
public class LoggerPrintHelper {

    /** The elements separated by commas; no collection gives "null". */
    public static String printCollectionLogger(Collection<?> values) {
        // A missing collection gives "null"; an empty one gives "".
        if (values == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            // No comma goes before the first element. Null elements print as "null".
            text.append(text.length() == 0 ? "" : ",").append(value);
        }
        return text.toString();
    }

    /** The object as JSON. */
    public static String printObjectLoggerByJSON(Object value) {
        // fastjson writes a null value as "null".
        return JSON.toJSONString(value);
    }
}

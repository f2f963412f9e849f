// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.stub.FormList;

/**
 * What a form is opened with: its id, the opener's custom params, how it opens and whom it
 * reports to when it closes.
 */
public class FormShowParameter {

    private static int pageCount;

    private String formId;

    private Map<String, Object> customParams = new HashMap<>();

    private final Map<String, Object> clientParams = new HashMap<>();

    private final OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    private String appId;

    private String caption;

    private OperationStatus status = OperationStatus.ADDNEW;

    private final String pageId = "page" + (++pageCount);

    private String parentPageId;

    private String parentFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Params for the client side of the form (such as the bill a chart shows). */
    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The parameter itself: what a caller sets here is what the shown form gets. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The id of the page this parameter opens; each parameter opens its own page. */
    public String getPageId() {
        return pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** Every user may open every form here, so there is no right to grant. */
    public void setHasRight(boolean hasRight) {
    }

    /** Forms have no title bar here, so there is nothing to show or hide. */
    public void setShowTitle(boolean showTitle) {
    }

    /** How the form opens when its opener does not say: "showType" in the form list, else a tab. */
    public FormConfig getFormConfig() {
        JSONObject form = FormList.form(formId);
        String showType = form == null ? null : form.getString("showType");
        return new FormConfig(showType == null ? ShowType.MainNewTabPage : ShowType.valueOf(showType));
    }

    /** New instances of the plugin classes the form list registers for the form, in order. */
    public List<Object> createPlugin() {
        JSONObject form = FormList.form(formId);
        return newInstances(form == null ? null : form.getJSONArray("plugins"));
    }

    /** New instances of these plugin classes, in order; the host creates every form's plugins so. */
    public static List<Object> newInstances(JSONArray classes) {
        List<Object> plugins = new ArrayList<>();
        for (Object className : classes == null ? new JSONArray() : classes) {
            try {
                plugins.add(Class.forName((String) className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className, e);
            }
        }
        return plugins;
    }
}

/*
 * Maps a business-type code to a handler for the handle-scheme combo. The combo is filled with the
 * schemes that type allows, and when there is exactly one, that scheme is written into every row.
 * getBean picks the scheme list, and changeHandleScheme turns it into captioned combo items. Given
 * a model, it then sets "e_handlescheme" on rows 0 to rowCount-1. One shared instance is reached
 * through getInstance.
 */
package kd.fi.cas.formplugin.recclaim.recpayrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * Gives the rule form's business-type part: receipts ("rec") post by rule or publish a claim
 * notice ("recv"); payments ("pay") post by rule; received tickets ("recticket", "electicket")
 * make tickets ("ticket").
 */
public class RevPayRuleEditFactory {

    private static final RevPayRuleEditFactory INSTANCE = new RevPayRuleEditFactory();

    private static final String RULE = "rule";

    private static final String RECV = "recv";

    private static final String TICKET = "ticket";

    public static RevPayRuleEditFactory getInstance() {
        return INSTANCE;
    }

    /** The part for the business type; an unknown type offers no scheme. */
    public IRevPayRuleEditPlugin getBean(String bizType) {
        if ("rec".equals(bizType)) {
            return new HandleSchemes(RULE, RECV);
        }
        if ("pay".equals(bizType)) {
            return new HandleSchemes(RULE);
        }
        if ("recticket".equals(bizType) || "electicket".equals(bizType)) {
            return new HandleSchemes(TICKET);
        }
        // A null or unrecognised type gets an empty scheme list, so the combo is cleared and no
        // row is changed.
        return new HandleSchemes();
    }

    /** A business type's handle schemes. */
    private static class HandleSchemes implements IRevPayRuleEditPlugin {

        private final List<String> schemes;

        HandleSchemes(String... schemes) {
            // A call with no arguments yields an empty list, which the unknown-type case relies
            // on.
            this.schemes = Arrays.asList(schemes);
        }

        @Override
        public void changeHandleScheme(ComboEdit handleScheme, IDataModel model, int rowCount) {
            List<ComboItem> items = new ArrayList<>(schemes.size());
            for (String scheme : schemes) {
                items.add(new ComboItem(new LocaleString(caption(scheme)), scheme));
            }
            handleScheme.setComboItems(items);
            // A value is only forced when there is a single choice: "pay" rows all become "rule",
            // while "rec" rows keep whatever they hold. A null model still gets its combo items
            // refreshed.
            if (model != null && schemes.size() == 1) {
                for (int row = 0; row < rowCount; row++) {
                    model.setValue("e_handlescheme", schemes.get(0), row);
                }
            }
        }

        private static String caption(String scheme) {
            switch (scheme) {
                case RULE:
                    return ResManager.loadKDString("按规则入账", "RevPayRuleEditFactory_0", "fi-cas-formplugin");
                case RECV:
                    return ResManager.loadKDString("发布认领通知", "RevPayRuleEditFactory_1", "fi-cas-formplugin");
                // TICKET reaches this branch, since it is the only other scheme getBean passes in.
                default:
                    return ResManager.loadKDString("生成票据", "RevPayRuleEditFactory_2", "fi-cas-formplugin");
            }
        }
    }
}

package kd.fi.cas.formplugin.recclaim.convert;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.cache.IAppCache;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.helper.TmcAppCache;

/**
 * 交易明细 收款认领通知单
 *
 * Gives each claim notice pushed from a bank detail its claimants ("entryentity1"): the recipients
 * the claim workbench cached for the detail (a JSON object under the detail id, with the lists
 * userids, usergroupids, orgids and roleids, and their names), one row each.
 */
public class TransDetail2ClaimNoticeConvertPlugin extends AbstractConvertPlugIn {

    private static final IAppCache CACHE = TmcAppCache.get("cas", "intelrec", "claim");

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The host's mapping runs first. The claimants are added to the notices it built.
        super.afterFieldMapping(e);
        ExtendedDataEntity[] notices = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity notice : notices) {
            // Only the first source row is read, so the first detail's id decides the recipients.
            List<DynamicObject> srcRows = (List<DynamicObject>) notice.getValue("ConvertSource");
            Object detailId = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            String recipients = CACHE.get(detailId.toString(), String.class);
            // With no cache entry for the detail, the notice keeps its mapped claimants and gets
            // none added.
            if (StringUtils.isEmpty(recipients)) {
                continue;
            }
            Map<String, Object> byType = SerializationUtils.fromJsonString(recipients, Map.class);
            DynamicObjectCollection claimants = notice.getDataEntity().getDynamicObjectCollection("entryentity1");
            // Rows are appended in this order: users, groups, orgs, roles. Existing rows are not
            // checked for repeats.
            addClaimants(claimants, ClaimAuthorityEnum.USER, byType.get("userids"), byType.get("usernames"));
            addClaimants(claimants, ClaimAuthorityEnum.USERGROUP, byType.get("usergroupids"), byType.get("usergroupnames"));
            addClaimants(claimants, ClaimAuthorityEnum.USERORG, byType.get("orgids"), byType.get("orgnames"));
            addClaimants(claimants, ClaimAuthorityEnum.ROLER, byType.get("roleids"), byType.get("rolenames"));
        }
    }

    /** One claimant row of the type per id; a name is taken when the names line up with the ids. */
    private static void addClaimants(DynamicObjectCollection claimants, ClaimAuthorityEnum type, Object ids, Object names) {
        // A missing list adds no rows of that type.
        if (ids == null) {
            return;
        }
        List<Object> idList = (List<Object>) ids;
        List<Object> nameList = (List<Object>) names;
        for (int i = 0; i < idList.size(); i++) {
            DynamicObject claimant = claimants.addNew();
            claimant.set("claimtype", type.getValue());
            // Ids go through String to Long, so JSON numbers and numeric strings both parse.
            // Non-numeric text throws.
            claimant.set("claimtypeid", Long.valueOf(String.valueOf(idList.get(i))));
            // Names are set only when their count equals the ids' count. A mismatch leaves every
            // row of the type unnamed rather than naming the wrong id.
            if (nameList != null && nameList.size() == idList.size()) {
                claimant.set("claimtypename", nameList.get(i));
            }
        }
    }
}

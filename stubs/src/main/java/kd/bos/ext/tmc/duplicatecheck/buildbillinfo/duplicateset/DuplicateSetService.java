// Stand-in for another product: holds only the members this module calls.
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Builds and reads duplicate-check settings, which are stored as cas_duplicateset rows. */
public final class DuplicateSetService {

    private static final DuplicateSetService INSTANCE = new DuplicateSetService();

    private DuplicateSetService() {
    }

    public static DuplicateSetService getInstance() {
        return INSTANCE;
    }

    /**
     * A setting from its parts. The total field, source entry id field, the positions, the setting's
     * id and name, bill number and code take no part in comparing pushes.
     */
    public DuplicateSetInfo buildDuplicateSetInfo(String sType, String sPushEntity, String sTotalField,
        String sPushField, String tType, String tPushedEntity, String tPusedField, Integer ver,
        String tsEntryIdField, String tsIdPos, String tsIdField, String tsTypePos, String tsTypeField, Long id,
        String name, String billNo, String number) {
        return new DuplicateSetInfo(sType, sPushEntity, sPushField, tType, tPushedEntity, tPusedField, tsIdField,
            tsTypeField, ver);
    }

    /** The stored settings from the source bill type to the target bill type. */
    public List<DuplicateSetInfo> getDuplicateSetInfo(String sBillType, String tBillType) {
        List<DuplicateSetInfo> infos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_duplicateset",
            "sbilltype,spushentity,spushfield,tbilltype,tpusedentity,tpusedfield,tsidfield,tstypefield,verid",
            new QFilter[] {new QFilter("sbilltype", "=", sBillType), new QFilter("tbilltype", "=", tBillType)})) {
            infos.add(new DuplicateSetInfo(row.getString("sbilltype"), row.getString("spushentity"),
                row.getString("spushfield"), row.getString("tbilltype"), row.getString("tpusedentity"),
                row.getString("tpusedfield"), row.getString("tsidfield"), row.getString("tstypefield"),
                row.getInt("verid")));
        }
        return infos;
    }
}

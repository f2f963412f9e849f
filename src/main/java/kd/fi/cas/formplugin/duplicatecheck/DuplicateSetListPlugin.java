/*
 * Guards the list of duplicate-check settings so that a setting already referenced by pushed
 * target bills cannot be changed or removed. Delete, modify and hyperlink clicks each load the
 * setting by id from t_cas_duplicateset and rebuild it as a DuplicateSetInfo. They then look up
 * its save key in the target bill's header and entry tables and throw a KDBizException if it is
 * found. The list's data provider is also replaced so each row shows field captions instead of
 * stored field keys, using the same combo maps as the edit form.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetService;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 检查设置列表插件
 *
 */
public class DuplicateSetListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // A KDBizException from canDo is not caught here and propagates out of this handler.
        canDo(operate.getOperateKey());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Opening a row through its hyperlink gets the same used check as modify; the cast assumes
        // the primary key is a Long.
        ListSelectedRow clickedRow = ((BillList) this.getView().getControl("billlistap")).getCurrentSelectedRowInfo();
        checkNotUsed((Long) clickedRow.getPrimaryKeyValue());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Loads the page as usual, then rewrites each row's stored keys into captions in
                // place.
                DynamicObjectCollection datas = super.getData(start, limit);

                for (DynamicObject data : datas) {
                    // The bill types and the four entry or position keys are read before any field
                    // is overwritten, because the later lookups need the original keys, not their
                    // new captions.
                    String sbillType = data.getString("sbilltype");
                    String tbillType = data.getString("tbilltype");
                    String spushentity = data.getString("spushentity");
                    String tpusedentity = data.getString("tpusedentity");
                    String tsidpos = data.getString("tsidpos");
                    String tstypepos = data.getString("tstypepos");

                    // Each lookup builds the map the edit form would offer and swaps the stored
                    // key for its caption, e.g. amount becomes "Amount(amount)"; a key absent from
                    // the map becomes null. Every row rebuilds ten maps from metadata.
                    data.set("stotalfield", DuplicateSetPluginCommon.getComboValues(sbillType, false, "head", AmountProp.class).get(data.getString("stotalfield")));
                    data.set("spushentity", DuplicateSetPluginCommon.getComboValues(sbillType, true, "head", EntryProp.class).get(data.getString("spushentity")));
                    data.set("spushfield", DuplicateSetPluginCommon.getComboValues(sbillType, false, spushentity, AmountProp.class).get(data.getString("spushfield")));
                    data.set("tpusedentity", DuplicateSetPluginCommon.getComboValues(tbillType, true, "head", EntryProp.class).get(data.getString("tpusedentity")));
                    data.set("tpusedfield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tpusedentity, AmountProp.class).get(data.getString("tpusedfield")));

                    data.set("tsentryidfield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tpusedentity, BigIntProp.class).get(data.getString("tsentryidfield")));
                    data.set("tsidpos", DuplicateSetPluginCommon.getComboValues(tbillType, true, "head", EntryProp.class).get(data.getString("tsidpos")));
                    data.set("tsidfield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tsidpos, BigIntProp.class).get(data.getString("tsidfield")));
                    data.set("tstypepos", DuplicateSetPluginCommon.getComboValues(tbillType, true, "head", EntryProp.class).get(data.getString("tstypepos")));
                    data.set("tstypefield", DuplicateSetPluginCommon.getComboValues(tbillType, false, tstypepos, ComboProp.class).get(data.getString("tstypefield")));
                }
                return datas;
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

    /**
     * A null setting counts as unused. The save key is bound as a parameter and the query runs on
     * the target bill type's database route; one matching row is enough to return true, and
     * try-with-resources closes the data set.
     */
    private boolean isUsed(DuplicateSetInfo curSetinfo, String tableName) {
        if (curSetinfo != null) {
            String targetBillType = curSetinfo.gettType();
            // Looks for a target bill whose duplicate-set number equals this setting's unique save
            // key. The query targets the table given by the tableName argument.
            String sql = String.format("select fduplicatesetnumber from %1$s WHERE fduplicatesetnumber = ?",
                    tableName);

            try (DataSet ds = DB.queryDataSet("BuildBillInfoUtil", TableUtil.getDBRoute(targetBillType), sql,
                    new Object[]{curSetinfo.getSaveUnique()})) {
                if (ds.hasNext()) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * The Long id is formatted straight into the SQL text, so a null id gives fid = null, which
     * matches no row. With no row, an empty DuplicateSetInfo is returned rather than null.
     */
    private DuplicateSetInfo getSetInfo(Long setinfoid) {
        String sql = String.format("select fid," +
                        "fsbilltype," +
                        "fspushentity," +
                        "fstotalfield," +
                        "fspushfield," +
                        "ftbilltype," +
                        "ftpusedentity," +
                        "ftpusedfield," +
                        "fverid," +
                        "ftsentryidfield," +
                        "ftsidpos," +
                        "ftsidfield," +
                        "ftstypepos," +
                        "ftstypefield from t_cas_duplicateset where fid = %1$s ",
                setinfoid);

        // The setting itself is read from the cas database route, while isUsed queries the target
        // bill's route.
        try (DataSet ds = DB.queryDataSet("BuildBillInfoUtil", DuplicateCommon.DBROUTE_CAS, sql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                return DuplicateSetService.getInstance()
                        .buildDuplicateSetInfo(
                                row.getString("FSBILLTYPE"),//源业务单据
                                row.getString("FSPUSHENTITY"),//源业务单据查重明细
                                row.getString("FSTOTALFIELD"),//源单据的金额统计字段
                                row.getString("FSPUSHFIELD"),//源单据的合计数或金额字段
                                row.getString("FTBILLTYPE"),//去人下推到的业务单据名
                                row.getString("FTPUSEDENTITY"),//目标业务单据查重明细
                                row.getString("FTPUSEDFIELD"),//目标处取数的金额来源字段
                                row.getInteger("FVERID"),//重复性比对依据版本号
                                row.getString("FTSENTRYIDFIELD"),//目标源单分录号
                                row.getString("FTSIDPOS"),//目标源单号所在位置
                                row.getString("FTSIDFIELD"),//目标源单号
                                row.getString("FTSTYPEPOS"),//目标源单类型所在位置
                                row.getString("FTSTYPEFIELD"),//目标源单类型来源字段
                                null,
                                null,
                                "",//单号
                                "");//编码
            }
        }
        return new DuplicateSetInfo();
    }

    /**
     * Only delete and modify are checked; every other list operation passes.
     */
    private void canDo(String operate) {
        switch (operate.toLowerCase(Locale.getDefault())) {
            case "delete":
            case "modify":
                checkNotUsed(getSelectRow());
                break;
            default:
                break;
        }
    }

    /** Refuses a setting that a target bill already uses, in its header or its entry. */
    private void checkNotUsed(Long setinfoid) {
        DuplicateSetInfo curSetinfo = getSetInfo(setinfoid);
        if (isUsed(curSetinfo, TableUtil.getTable(curSetinfo.gettType(), TableTypeEnum.HEAD))
                || isUsed(curSetinfo, TableUtil.getTable(curSetinfo.gettType(), TableTypeEnum.ENTRY))) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前记录已经被下推过，不能修改或者删除。",
                    "DuplicateSetListPlugin_2", "fi-cas-formplugin"));
        }
    }

    /**
     * Requires exactly one selected row and throws for none or for several; the primary key is
     * returned with an unchecked cast to the caller's type, Long at its only use.
     */
    private <T> T getSelectRow() {
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection lstCollection = list.getSelectedRows();
        if (lstCollection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择需要处理的数据。", "DuplicateSetListPlugin_1", "fi-cas-formplugin"));
        } else if (lstCollection.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("每次只能处理一条数据。", "DuplicateSetListPlugin_3", "fi-cas-formplugin"));
        } else {
            return (T) lstCollection.get(0).getPrimaryKeyValue();
        }
    }

}

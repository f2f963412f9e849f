package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * The filter of the bank unreached-items report (cas_bankunreachrpt): the journal rows the bank
 * has not reconciled yet, for orgs that set up their bank reconciliation (cas_rec_edc).
 */
public class BankUnreachFormRpt extends UnreachBaseFormRpt {

    public BankUnreachFormRpt() {
        this.sourceEntity = "cas_bankjournal";
    }

    @Override
    protected String getOrgControlName() {
        return "org";
    }

    /** Every org of the filter must have its bank reconciliation set up. */
    @Override
    protected Boolean verifyInitRecDecOrg(ReportQueryParam queryParam) {
        DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection(getOrgControlName());
        // One query covers all orgs. An org with several cas_rec_edc rows still counts once.
        List<Long> initOrgIds = OrgHelper.getIdList(QueryServiceHelper.query("cas_rec_edc", "org id",
            new QFilter[] {new QFilter("org", "in", OrgHelper.getIdList(orgs))}));
        // Stops at the first org that is not set up, so only that org is named and later orgs are
        // not checked.
        for (DynamicObject org : orgs) {
            if (!initOrgIds.contains(org.getLong("id"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织“%s”未进行银企对账初始化。",
                    "BankUnreachFormRpt_0", "fi-cas-formplugin"), org.getString("name")));
                return false;
            }
        }
        return true;
    }
}

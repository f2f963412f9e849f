package kd.fi.cas.formplugin.duplicatecheck;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cas.formplugin.FormTestBase;

/**
 * Duplicate settings from payment applications (entry rows, e_payeeamount) to receipts (entry
 * rows, e_actamt, pointing back through sourcebillid and sourcebilltype on the header): 901 of
 * version 1, which receipt 501 was checked with, and 902 of version 2, which nothing used.
 */
abstract class DuplicateSetData extends FormTestBase {

    /**
     * Source bill, source entry, target bill and target entry joined by "#"; a checked bill stores
     * this key plus "#" and the version.
     */
    static final String KEY = "cas_payapplybill#cas_payapplyentry#cas_recbill#entry";

    static void load() {
        // Receipt 501 uses version 1 (901). 902 is the highest version, so a new setting with this
        // key gets version 3.
        data("{'cas_duplicateset': [" + setting(901, 1) + ", " + setting(902, 2) + "],"
            + "'cas_recbill': [{'id': 501, 'sourcebillid': 301, 'duplicatesetnumber': '" + KEY + "#1'}]}");
    }

    /**
     * Builds a setting with the same parts as fill(), so both share KEY.
     */
    private static String setting(long id, int version) {
        return "{'id': " + id + ", 'billno': 'S" + version + "', 'sbilltype': 'cas_payapplybill',"
            + "'spushentity': 'cas_payapplyentry', 'spushfield': 'e_payeeamount', 'tbilltype': 'cas_recbill',"
            + "'tpusedentity': 'entry', 'tpusedfield': 'e_actamt', 'tsidpos': 'head', 'tsidfield': 'sourcebillid',"
            + "'tstypepos': 'head', 'tstypefield': 'sourcebilltype', 'verid': " + version + "}";
    }

    /** Fills a new setting's parts, as a person picks them one after another. */
    static void fill(IDataModel model) {
        // The order matters: each combo offers choices only after the one before it is set, and
        // changing the target bill clears the target entity.
        model.setValue("sbilltype", "cas_payapplybill");
        model.setValue("spushentity", "cas_payapplyentry");
        model.setValue("spushfield", "e_payeeamount");
        model.setValue("tbilltype", "cas_recbill");
        model.setValue("tpusedentity", "entry");
        model.setValue("tpusedfield", "e_actamt");
        model.setValue("tsidpos", "head");
        model.setValue("tsidfield", "sourcebillid");
        model.setValue("tstypepos", "head");
        model.setValue("tstypefield", "sourcebilltype");
    }
}

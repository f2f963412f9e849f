package kd.fi.cas.formplugin.journal.manual;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An extension point of the manual journal form: a plugin of the form that implements it may
 * adjust each journal record before it is saved.
 */
public interface ManualJournalExtend {

    /**
     * @param saveInfo the journal record about to be saved
     * @param baseInfo the form's header values (org, currency, account, ...)
     * @param rowIndex the manual entry row the record comes from
     */
    void extendSaveInfo(DynamicObject saveInfo, DynamicObject baseInfo, int rowIndex);
}

// Stand-in for another product: holds only the members this module calls.
package kd.bos.ext.tmc.duplicatecheck.pojo;

/**
 * One duplicate-check setting: which source entry is pushed to which target entry, the amount
 * fields compared and the target fields that point back at the source, in a numbered version.
 * Settings on the same source and target entries share a key; a setting's version within its key
 * makes its save-unique key, which a target bill checked with it keeps in its duplicatesetnumber.
 */
public class DuplicateSetInfo {

    private String sType;

    private String sPushEntity;

    private String sPushField;

    private String tType;

    private String tPushedEntity;

    private String tPusedField;

    private String tsIdField;

    private String tsTypeField;

    private Integer ver;

    public DuplicateSetInfo() {
    }

    public DuplicateSetInfo(String sType, String sPushEntity, String sPushField, String tType, String tPushedEntity,
        String tPusedField, String tsIdField, String tsTypeField, Integer ver) {
        this.sType = sType;
        this.sPushEntity = sPushEntity;
        this.sPushField = sPushField;
        this.tType = tType;
        this.tPushedEntity = tPushedEntity;
        this.tPusedField = tPusedField;
        this.tsIdField = tsIdField;
        this.tsTypeField = tsTypeField;
        this.ver = ver;
    }

    public String getsType() {
        return sType;
    }

    public String getsPushEntity() {
        return sPushEntity;
    }

    public String getsPushField() {
        return sPushField;
    }

    public String gettType() {
        return tType;
    }

    public String gettPushedEntity() {
        return tPushedEntity;
    }

    public String gettPusedField() {
        return tPusedField;
    }

    public String gettsIdField() {
        return tsIdField;
    }

    public String gettsTypeField() {
        return tsTypeField;
    }

    /** The version; 0 while it has none. */
    public int getVer() {
        return ver == null ? 0 : ver;
    }

    /** Source bill, source entry, target bill and target entry, joined by "#". */
    public String getKey() {
        return sType + "#" + sPushEntity + "#" + tType + "#" + tPushedEntity;
    }

    /** The key and the version, joined by "#". */
    public String getSaveUnique() {
        return getKey() + "#" + getVer();
    }
}

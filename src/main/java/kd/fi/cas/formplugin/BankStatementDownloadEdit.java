package kd.fi.cas.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 银行对账单下载: the bank statement download form; it runs on the host's standard form
 * behaviour, so its plugin adds nothing.
 */
public class BankStatementDownloadEdit extends AbstractFormPlugin {
}

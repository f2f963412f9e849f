package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.DataStore;

/**
 * The rows the payment application tests share: org 1 (the user's, a fund org with its cash init
 * done in CNY 11), a default wire settlement type 31 and a draft one 33, payment types (41
 * purchase, 42 same-name transfer, 43 funds up), suppliers 51 (with a CNY bank row) and 52 (none),
 * 53 (internal: org 2), and pay accounts 61 (CNY, online bank, default) and 62 (USD, bank link).
 */
final class PayApplyData {

    private PayApplyData() {
    }

    static void load() {
        // Ids are grouped by tens per table (1x currencies, 3x settlement types, 4x payment types,
        // 5x suppliers, 6x accounts), so a number in an assertion names its row. Supplier 52 is
        // frozen and has no bank row. Account 63 is the account behind number 8001 that internal
        // supplier 53 is paid into. Tests add further rows with data().
        DataStore.load(JSON.parseObject("{"
            + "'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Head office', 'fisbankroll': true},"
            + "  {'id': 2, 'number': 'O2', 'name': 'Branch'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'sign': '¥', 'amtprecision': 2, 'enable': '1'},"
            + "  {'id': 12, 'number': 'USD', 'sign': '$', 'amtprecision': 2, 'enable': '1'}],"
            + "'bd_exratetable': [{'id': 81}],"
            + "'cas_cashmgtinit': [{'id': 21, 'org': 1, 'standardcurrency': 11, 'exratetable': 81, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 31, 'number': 'W', 'name': 'Wire', 'settlementtype': '8', 'isdefault': true},"
            + "  {'id': 33, 'number': 'D', 'name': 'Draft', 'settlementtype': '5', 'paymentchannel': 'counter'}],"
            + "'cas_paymentbilltype': [{'id': 41, 'number': '201', 'name': 'Purchase', 'biztype': '201'},"
            + "  {'id': 42, 'number': '202', 'biztype': '202'}, {'id': 43, 'number': '207', 'biztype': '207'}],"
            + "'bd_bebank': [{'id': 71, 'number': 'B1'}],"
            + "'bd_supplier': [{'id': 51, 'number': 'S1', 'name': 'Supplier one', 'payhold': '0',"
            + "  'entry_bank': [{'id': 511, 'bankaccount': '6222001', 'accountname': 'S one', 'bank': 71, 'currency': 11}]},"
            + "  {'id': 52, 'number': 'S2', 'name': 'Supplier two', 'payhold': '0', 'frozen': true},"
            + "  {'id': 53, 'number': 'S3', 'name': 'Branch supplier', 'internal_company': 2}],"
            + "'bd_accountbanks': [{'id': 61, 'number': '9001', 'bankaccountnumber': '9001', 'company': 1, 'createorg': 1,"
            + "  'isdefaultpay': true, 'isvirtual': '0', 'acctstatus': 'normal', 'currency': [11], 'defaultcurrency': 11,"
            + "  'isopenbank': true},"
            + "  {'id': 62, 'number': '9002', 'company': 1, 'createorg': 1, 'isvirtual': '0', 'acctstatus': 'normal',"
            + "  'currency': [12], 'defaultcurrency': 12, 'issetbankinterface': true},"
            + "  {'id': 63, 'number': '8001', 'bankaccountnumber': '8001', 'acctname': 'Branch', 'company': 2, 'createorg': 2,"
            + "  'acctstatus': 'normal', 'currency': [11], 'defaultcurrency': 11}]}"));
    }
}

package kd.fi.cas.formplugin;

/**
 * Rows the agent payment and payment info change tests share: org 1, initialised in CNY (11),
 * with the bank-interface account 31 (its default pay account) and the plain account 32, the
 * settlement types 7 (bank) and 8 (cash), the salary and fee bill types, and employees 61 to 63,
 * of whom 61 has a payee record. A bill is stored by {@link #agentBill}.
 */
public final class AgentPayData {

    /**
     * A table fragment without outer braces. Callers wrap it with "{" ... "}" and may append
     * tables after a comma.
     */
    public static final String BASE = "'bos_org': [{'id': 1, 'number': 'O1', 'name': 'HQ'}, {'id': 2, 'number': 'O2'}],"
        + "'bos_user': [{'id': 1, 'name': 'Me'}, {'id': 61, 'number': 'U61', 'name': 'Ann', 'email': 'ann@x'},"
        + "  {'id': 62, 'number': 'U62', 'name': 'Bob', 'enable': '1'}, {'id': 63, 'number': 'U63', 'name': 'Cid'}],"
        + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}, {'id': 12, 'number': 'USD', 'amtprecision': 2}],"
        + "'bd_exratetable': [{'id': 21}],"
        + "'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'exratetable': 21, 'isfinishinit': true}],"
        + "'bd_settlementtype': [{'id': 7, 'settlementtype': '6', 'isdefault': true,"
        + "  'paymentchannel': 'counter,bei', 'defaultpaymentchannel': 'bei'}, {'id': 8, 'settlementtype': '4'}],"
        + "'bd_finorginfo': [{'id': 41, 'name': 'CityBank', 'bebank': 45}, {'id': 42, 'name': 'TownBank', 'bebank': 46}],"
        + "'bd_bebank': [{'id': 45, 'number': 'BE1', 'name': 'PayeeBank', 'union_number': '301', 'provincetxt': 'GD',"
        + "  'citytxt': 'SZ', 'enable': '1', 'status': 'C'}, {'id': 46, 'number': 'BE2', 'name': 'NewBank',"
        + "  'union_number': '302', 'provincetxt': 'ZJ', 'citytxt': 'HZ', 'enable': '1', 'status': 'C'}],"
        + "'bd_accountbanks': [{'id': 31, 'number': '6200031', 'bankaccountnumber': '6200031', 'acctname': 'HQ pay',"
        + "  'company': 1, 'openorg': 1, 'acctstatus': 'normal', 'isdefaultpay': true, 'bank': 41, 'currency': [11],"
        + "  'defaultcurrency': 11, 'issetbankinterface': true, 'isopenbank': false},"
        + "  {'id': 32, 'number': '6200032', 'bankaccountnumber': '6200032', 'company': 1, 'openorg': 1,"
        + "  'acctstatus': 'normal', 'bank': 42, 'currency': [11], 'defaultcurrency': 11, 'issetbankinterface': false,"
        + "  'isopenbank': true}],"
        + "'cas_paymentbilltype': [{'id': 51, 'biztype': '997', 'enable': '1'}, {'id': 52, 'biztype': '211', 'enable': '1'}],"
        + "'bos_billtype': [{'id': 343121063871251456, 'fieldcontrolentry': []}, {'id': 343122285806233600,"
        + "  'fieldcontrolentry': [{'fieldkey': 'isencryption', 'defaultvalue': 'false'}]}],"
        + "'er_payeer': [{'id': 71, 'payer': 61, 'isemployee': '1', 'status': 'C', 'enable': '1', 'createorg': 1,"
        + "  'payeraccount': '6222001', 'payerbank': 45, 'payeraccountname': 'Ann'}]";

    /**
     * Holds only constants and a builder, so it has no instances.
     */
    private AgentPayData() {
    }

    /**
     * A stored salary bill of org 1 on account 31 with one row per employee given (1000 each, the
     * row ids id*10+1, ...); extra holds more header fields ("'isvoucher': true, ").
     */
    public static String agentBill(long id, String status, String extra, long... payees) {
        StringBuilder rows = new StringBuilder();
        // Row ids are id*10+1+i, e.g. bill 5 with payees 61 and 62 gives rows 51 and 52. The ids
        // stay distinct across bills only while a bill has at most ten payees.
        for (int i = 0; i < payees.length; i++) {
            rows.append(i == 0 ? "" : ", ").append("{'id': ").append(id * 10 + 1 + i).append(", 'payee': ")
                .append(payees[i]).append(", 'importpayeetype': 'bos_user', 'payeename': 'P").append(payees[i])
                .append("', 'payeeacctbank': '62").append(payees[i]).append("', 'e_amount': 1000}");
        }
        // extra is spliced straight before 'org', so it must be empty or end with ", ". payamount
        // is 1000 per row, e.g. 2000 for two payees. Tests change bizdate by plain text
        // replacement, so that text must appear only once.
        return "{'id': " + id + ", 'billno': 'AP-" + id + "', 'billstatus': '" + status + "', " + extra
            + "'org': 1, 'currency': 11, 'basecurrency': 11, 'billtype': 343121063871251456, 'payeracctbank': 31,"
            + " 'payerbank': 41, 'settletype': 7, 'paymentchannel': 'counter', 'payeetype': 'bos_user',"
            + " 'payamount': " + 1000 * payees.length + ", 'bizdate': '2026-05-10', 'entry': [" + rows + "]}";
    }
}

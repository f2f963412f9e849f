package kd.fi.cas.formplugin.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * The payment channels ("entry_paymentchannel") a payment application's pay row may use.
 */
public class PaymentChannelHelper {

    /**
     * Offers the channels the payer account allows (counter always, online bank when it is opened,
     * the bank interface when it is set up), limited to the settlement type's channels when it
     * names some. A row whose channel is no longer offered gets the settlement type's default
     * channel when offered, else the last one offered.
     *
     * @param settleType the row's settlement type; null: the one on the row
     */
    public static void initPaymentChannel(int rowIndex, DynamicObject settleType, DynamicObject payerAccBank,
        IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject type = settleType != null ? settleType
            : (DynamicObject) model.getValue("entry_settlementtype", rowIndex);
        List<PaymentChannelEnum> channels = new ArrayList<>();
        // Counter is added whatever the account, so the list can only end up empty through the
        // settlement type's channel range.
        channels.add(PaymentChannelEnum.COUNTER);
        if (payerAccBank != null && payerAccBank.getBoolean("isopenbank")) {
            channels.add(PaymentChannelEnum.ONLINEBANK);
        }
        if (payerAccBank != null && payerAccBank.getBoolean("issetbankinterface")) {
            channels.add(PaymentChannelEnum.BEI);
        }
        String range = type == null ? null : type.getString("paymentchannel");
        if (CasHelper.isNotEmpty(range)) {
            // The type's paymentchannel holds channel values joined by ",". The parts are not
            // trimmed, so "a, b" allows "a" and " b".
            List<String> allowed = Arrays.asList(range.split(","));
            channels.removeIf(channel -> !allowed.contains(channel.getValue()));
        }
        List<ComboItem> items = new ArrayList<>(channels.size());
        List<String> values = new ArrayList<>(channels.size());
        for (PaymentChannelEnum channel : channels) {
            items.add(new ComboItem(new LocaleString(channel.getName()), channel.getValue()));
            values.add(channel.getValue());
        }
        ((ComboEdit) view.getControl("entry_paymentchannel")).setComboItems(items);
        // A channel that is still offered is kept.
        if (values.contains(model.getValue("entry_paymentchannel", rowIndex))) {
            return;
        }
        String defaultChannel = type == null ? null : type.getString("defaultpaymentchannel");
        // The default channel is used when offered. Otherwise the last one offered is used, in the
        // order counter, online bank, bank interface. When the range leaves nothing, the channel
        // is cleared to null.
        String channel = values.contains(defaultChannel) ? defaultChannel
            : values.isEmpty() ? null : values.get(values.size() - 1);
        model.setValue("entry_paymentchannel", channel, rowIndex);
    }
}

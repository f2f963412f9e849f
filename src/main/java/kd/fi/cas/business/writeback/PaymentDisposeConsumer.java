package kd.fi.cas.business.writeback;

/**
 * The receiver of payment bill (cas_paybill) write-backs to their source bills.
 */
public class PaymentDisposeConsumer {
}

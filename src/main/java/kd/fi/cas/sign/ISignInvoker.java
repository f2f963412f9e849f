package kd.fi.cas.sign;

import kd.bos.form.SignCallbackEvent;

/**
 * A form that runs business through a SignHandler: it builds the handler, and takes the answer of
 * the signing.
 */
public interface ISignInvoker {

    /** The handler of the bills to run; isInit is true on the first run, false on the sign answer. */
    SignHandler createHandler(boolean isInit);

    /**
     * Receives the client's answer to the signature SignHandler.sign asks for.
     */
    void signCallback(SignCallbackEvent evt);
}

// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * Who hears the result of a signing the client did.
 */
public interface SignCallbackLisenter {

    void signCallback(SignCallbackEvent evt);
}

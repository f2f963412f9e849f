// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * What the client does for the server; here only the kinds of signing.
 */
public interface ClientCallback {

    enum SignClientType {
        Secondry
    }
}

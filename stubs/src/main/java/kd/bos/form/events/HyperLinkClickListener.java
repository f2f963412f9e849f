// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}

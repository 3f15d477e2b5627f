/* Stand-in for the host platform: listens to a search box's Enter. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}

/* Stand-in for the host platform: listens to a progress bar's ticks. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}

package kd.mpscmm.msplan.mservice.service.batchtask.util;

/**
 * The master's heart beat: refreshed on start and on every finished child; the task times out
 * when no child has finished for longer than the time-out (ten minutes unless set).
 */
public class HeartBeat {

    private long timeOut = 10 * 60 * 1000L;

    /**
     * Volatile so a refresh made on one thread is seen by the thread testing the time-out.
     */
    private volatile long lastBeat = System.currentTimeMillis();

    public void setTimeOut(long millis) {
        this.timeOut = millis;
    }

    public void refresh() {
        this.lastBeat = System.currentTimeMillis();
    }

    public boolean isTimeOut() {
        // Strictly greater, so at exactly the time-out the task has not yet expired.
        return System.currentTimeMillis() - lastBeat > timeOut;
    }
}

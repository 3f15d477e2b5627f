package kd.mpscmm.msplan.mservice.service.batchtask.util;

/**
 * Control queue helpers: where finished children are reported (setting msplan.batchtask.ctrlqueue:
 * "MQ", the default, or "REDIS") and the name of a task's control queue.
 */
public final class MQUtils {

    public static final String CTRL_QUEUE_TYPE_KEY = "msplan.batchtask.ctrlqueue";

    private MQUtils() {
    }

    public static String loadCtrlQueueType() {
        return System.getProperty(CTRL_QUEUE_TYPE_KEY, "MQ");
    }

    public static String buildQueueName(String calcName, String calcId) {
        // For example, name "calc" and id "42" give "calc_ctrl_42". Registration uses this same
        // name.
        return String.format("%s_ctrl_%s", calcName, calcId);
    }
}

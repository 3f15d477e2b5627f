/* Stand-in for the host platform's scheduler: how a plan repeats; the value is what its sch_schedule
 * row keeps in repeatmode ("def", a cron expression, is set on the row by the caller). */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE("n"), ByWeeks("w"), ByMonths("m");

    private final String value;

    RepeatModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

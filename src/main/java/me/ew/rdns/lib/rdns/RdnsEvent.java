/*
 * Records one hostname resolution: the name, a method label, whether it succeeded, and its timing.
 * Duration is computed inside setEndTime from the current startTime, so any custom start time must
 * be set first; setDuration overwrites that value.
 */
package me.ew.rdns.lib.rdns;

public class RdnsEvent {

    private String hostname;
    private String resolveMethod;
    /**
     * Defaults to the time the event object is constructed.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime;
    private boolean isSuccess;
    private long duration;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getResolveMethod() {
        return resolveMethod;
    }

    public void setResolveMethod(String resolveMethod) {
        this.resolveMethod = resolveMethod;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        // Example: start 1000, end 1250 gives 250; a later setStartTime leaves this stale.
        this.duration = (endTime - this.startTime);
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}

// Stand-in for the analytics SDK's media settings, which can't be had here: a plain holder.
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    public double length;
    public String playerName;
    public String playerID;
    /** Comma-separated percentages of the length, e.g. "25,50,75". */
    public String milestones;
    public boolean segmentByMilestones;
    /** Seconds before the end at which a close counts as complete. */
    public int completeCloseOffsetThreshold;

    @Override
    public String toString() {
        return name + " (" + length + "s, " + playerName + "/" + playerID + ", milestones " + milestones
                + ", segmentByMilestones " + segmentByMilestones + ", completeCloseOffsetThreshold " + completeCloseOffsetThreshold + ")";
    }
}

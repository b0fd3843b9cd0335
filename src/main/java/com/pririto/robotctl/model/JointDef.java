package com.pririto.robotctl.model;

/**
 * One degree of freedom of the robot.
 */
public final class JointDef {
    public final String jointId;
    public final String label;
    /** Axis the rotation is about: 'x', 'y' or 'z'. */
    public final char axis;
    /** 'L' or 'R' for left/right limb, 'C' for center (head/spine). */
    public final char side;
    /** Joint group (e.g. "neck", "shoulderR"), mapped to a UI group by
     *  {@link JointDefs#uiGroup}. */
    public final String group;
    /** Pose range in degrees relative to center. */
    public final int poseMin;
    public final int poseMax;
    /** Only included when the spine joints are active. */
    public final boolean spineOnly;

    /**
     * Nothing is validated here. poseMin and poseMax feed ChannelMap.fromJoint, which clamps them
     * to 0..180 after adding 90.
     */
    public JointDef(String jointId, String label, char axis, char side, String group,
                    int poseMin, int poseMax, boolean spineOnly) {
        this.jointId = jointId;
        this.label = label;
        this.axis = axis;
        this.side = side;
        this.group = group;
        this.poseMin = poseMin;
        this.poseMax = poseMax;
        this.spineOnly = spineOnly;
    }
}

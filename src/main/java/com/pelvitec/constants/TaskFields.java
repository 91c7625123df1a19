package com.pelvitec.constants;

/**
 * Field ids of a task entry (sync/TaskItem), numbered after the ids of ContactFields.
 */
public class TaskFields {

    public static final int TASK_NAME = 3150;
    public static final int TASK_PRIORITY = 3151;
    public static final int TASK_COMPLETED = 3152;
    public static final int TASK_RECURRENCE = 3153;
    public static final int TASK_DESCRIPTION = 3154;
    public static final int TASK_ITEMS = 3155;

    private TaskFields() {
    }
}

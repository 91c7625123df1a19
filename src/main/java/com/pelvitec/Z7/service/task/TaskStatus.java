/*
 * Lists the lifecycle states of an SDTask; a new task starts as NONE.
 */
package com.pelvitec.Z7.service.task;

public enum TaskStatus
{
    RUNNING,
    WAIT,
    CANCELED,
    DONE,
    NONE;
}

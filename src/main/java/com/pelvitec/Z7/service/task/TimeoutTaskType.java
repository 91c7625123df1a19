package com.pelvitec.Z7.service.task;

/**
 * Being a TaskRequest lets the timeout monitor use the same Task constructor as every other
 * request.
 */
public enum TimeoutTaskType implements TaskRequest {
    /** Custom task type used to implement the timeout monitor */
    Z7_TASK_TYPE_TIMEOUT_MONITOR;
}

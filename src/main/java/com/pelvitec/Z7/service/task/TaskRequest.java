/*
 * Marks the kinds of task request given to TaskProcessor; declares no methods.
 */
package com.pelvitec.Z7.service.task;

public interface TaskRequest
{
}

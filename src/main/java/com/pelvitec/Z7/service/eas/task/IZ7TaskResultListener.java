/*
 * Callback contract with one method for task success and one for task failure.
 */
package com.pelvitec.Z7.service.eas.task;

public interface IZ7TaskResultListener {
    void taskCompleted();
    void taskFailed();
}

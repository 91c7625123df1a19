/*
 * One unit of I/O work whose perform step may fail with IOException.
 */
package com.pelvitec.provisioning;

import java.io.IOException;

public interface IoTask
{
  public abstract void perform()
    throws IOException;
}

/*
 * Callback that receives an OutputStream to wrap.
 */
package com.pelvitec.provisioning;

import java.io.OutputStream;

public interface StreamWrapper {

    void wrap(OutputStream out);
}

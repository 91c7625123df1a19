package com.pelvitec.im;

/**
 * The mode change the UI asks for; the IM service sends it as the operation mode request.
 */
public class OperationModeParams extends OperationModeRequest {

    public OperationModeParams() {
        super();
    }
}

/*
 * Reports a provisioning failure to the account's client: it bundles the failure as an ErrorResult
 * together with the account's ISP brand and sends it through the session's engine bridge.
 */
package com.pelvitec.Z7.service.provisioning;

import android.os.Bundle;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.service.account.Z7Account;
import com.pelvitec.Z7.shared.CallbackType;
import com.pelvitec.util.Failure;

final public class ProvisioningFailureNotifier {

    private ProvisioningFailureNotifier() {
    }
    
    public static void notifyProvisioningFailed(Z7Account account, Failure result) {
        final Bundle bundle = new Bundle();
        
        // The failure code's hashCode serves as the integer error code, both inside the
        // ErrorResult and as the callback's second argument.
        final ErrorResult error = new ErrorResult(result.getCode().hashCode(), result.getMessage(), result.getDetails()); 
        bundle.putParcelable("errorResult", error);
        bundle.putString("ispBrand", account.isp);
        
        final com.pelvitec.contact.ClientContext client = account.getSession();
        client.getEngineBridge().send(client.getEngineBridge().fillBundle(CallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getCode(), result.getCode().hashCode(), 0, null, bundle), account.getSourceId());
    }

}

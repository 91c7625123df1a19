/*
 * Receives the asynchronous outcome of an UpdateFoldersCall and passes it on to that call's
 * LifecycleCallback when one is set.
 */
package com.pelvitec.Z7.mail.service;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallbackStub;
import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;
import com.pelvitec.Z7.shared.Z7Logger;

class UpdateFoldersListener extends UpdateFoldersCallbackStub
{
	final UpdateFoldersCall call;
	
	UpdateFoldersListener(UpdateFoldersCall newCall)
	{		
		this.call= newCall;
	}

	@Override
	public void onError(ErrorResult errorResult)
    {
        Z7Logger.severe
            (
                "PIMServiceImpl", 
                new StringBuilder()
                		.append("Error during update folders: code=")
                		.append(errorResult.getErrorCode())
                		.append(", message=")
                		.append(errorResult.getMessage())
                		.toString()
            );
        
        // An error is logged with its code and message, and then reported as Boolean false.
        if (this.call.callback != null)
        {
        	this.call.callback.onResult(Boolean.valueOf(false));
        }
    }

	@Override
	public void onResult(UpdateFoldersResponse result)
	{
	    // Success forwards result.getResult() as it is; a null callback skips reporting on both
	    // paths.
	    if (this.call.callback != null)
	    	this.call.callback.onResult(result.getResult());
	}

}

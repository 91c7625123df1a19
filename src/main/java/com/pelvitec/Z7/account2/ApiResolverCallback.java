/*
 * Adapts a Callback to a RemoteCallback run against the common engine service. Once the proxy is
 * delivered, the wrapped callback is told with a null result, not with the proxy.
 */
package com.pelvitec.Z7.account2;

import com.pelvitec.Z7.common.IZ7Common;

class ApiResolverCallback implements RemoteCallback  {

    final ServiceManager resolver;
    final Callback callback;

    ApiResolverCallback(ServiceManager enumerator, Callback request) {
        resolver = enumerator;
        callback = request;
    }

    public void onApiResolved(IZ7Common api) {
        callback.onResult(null);
    }

    @Override
    public void onResult(Object result) {
        IZ7Common api = (IZ7Common) result;
        onApiResolved(api);
    }

}

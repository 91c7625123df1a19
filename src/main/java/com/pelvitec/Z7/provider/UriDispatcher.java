/*
 * Turns a content URI into the handler for its table. The supplied UriMatcher yields an integer
 * code, and each known code builds a new handler sharing this dispatcher's context and
 * ClientConfigManager. Code 9000 builds a CountHandler that strips the URI's first segment and
 * calls back into createHandler with the rest, so counts reuse the ordinary handlers.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigManager;

/**
 * Dispatches URIs to the appropriate data provider.
 * 
 */
class UriDispatcher {
    private UriMatcher uriMatcher;
    private Context context;
    private ClientConfigManager service;

    public UriDispatcher(Context ctx, UriMatcher matcher, ClientConfigManager service) {
        context = ctx;
        uriMatcher = matcher;
        this.service = service;
    }

    public DataProvider createHandler(Uri uri) {
        DataProvider opHandler = null;
        // Which URIs give which code depends on how the matcher was set up by its creator; each
        // call constructs a fresh handler, so no handler object is reused across calls.
        switch (uriMatcher.match(uri)) {
        case 1001:
            opHandler = new EmailsOpHandler(service, context);
            break;

        case 1002:
            opHandler = new MeetingsOpHandler(service, context);
            break;

        case 1003:
            opHandler = new UnifiedInboxHandler(service, context);
            break;

        case 1010:
            opHandler = new FoldersOpHandler(service, context);
            break;

        case 1015:
            opHandler = new CalendarFoldersProvider(service, context);
            break;

        case 1020:
            opHandler = new AccountTableHandler(service, context);
            break;

        case 1031:
            opHandler = new SearchProvider(service, context);
            break;

        case 1040:
            opHandler = new AttachmentsProvider(service, context);
            break;

        case 1041:
            opHandler = new EmailExtrasOpHandler(service, context);
            break;

        case 1050:
            opHandler = new SyncOpHandler(service, context);
            break;

        case 1070:
            opHandler = new ServiceInfoOpHandler(service, context);
            break;

        case 1080:
            opHandler = new NotificationOpHandler(service, context);
            break;

        case 1200:
            opHandler = new ClientsProvider(service, context);
            break;

        case 1210:
            opHandler = new DbPrefsOpHandler(service, context);
            break;

        case 1220:
            opHandler = new ResourcesOpHandler(service, context);
            break;

        case 9000:
            opHandler = new CountHandler(this);
            break;
        }
        // Codes without a case, including UriMatcher.NO_MATCH, return null, which callers must
        // handle.
        return opHandler;
    }
}

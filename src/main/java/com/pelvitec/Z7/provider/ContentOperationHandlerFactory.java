/*
 * Picks the handler for a content URI. The caller's UriMatcher turns the URI into an integer code,
 * and each known code gets a new handler built from the shared client manager and context. Nothing
 * is cached, so every call creates a fresh handler instance.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

class ContentOperationHandlerFactory {
	
	private Context mContext;
	private UriMatcher mMatcher;
	private ClientConfigurationManager mClientManager;
	
	
	public ContentOperationHandlerFactory(Context context, UriMatcher matcher, ClientConfigurationManager clientManager){
		mContext = context;
		mMatcher = matcher;
		mClientManager = clientManager;
	}
	
	/**
	 * Returns null when the matcher yields a code with no case below, including
	 * UriMatcher.NO_MATCH (-1), so callers must check the result. The codes here must agree with
	 * those that the matcher's owner registered.
	 */
	public ContentOperationHandler getContentOperationHandler(Uri uri){
		ContentOperationHandler handler = null;
		switch(mMatcher.match(uri))
		{
		// Service Info
		case 1070:
			handler = new ServiceInfoOperationHandler(mClientManager, mContext);
			break;
		
		case 1020:
			handler = new AccountsOperationHandler(mClientManager, mContext);
			break;

		
		case 1050:
			handler = new SyncOperationHandler(mClientManager,mContext);
			break;
		
		case 1080:
			handler = new NotificationOperationHandler(mClientManager,mContext);
			break;
		
		case 1001:
			handler = new EmailsOperationHandler(mClientManager,mContext);
			break;
		
		
		case 1041:
			handler = new EmailExtraOperationHandler(mClientManager,mContext);
			break;
		
		case 1010:
			handler = new FolderOperationHandler(mClientManager,mContext);
			break;
		
		
		
		case 1002:
			handler = new MeetingsOperationHandler(mClientManager,mContext);
			break;
		
		case 1040:
			handler = new AttachmentOperationHandler(mClientManager,mContext);
			break;
		
		case 1220:
			handler = new ResourceOperationHandler(mClientManager,mContext);
			break;
		
		case 1210:
			handler = new DbPrefsOperationHandler(mClientManager,mContext);
			break;
		
		case 1200:
			handler = new ClientsOperationHandler(mClientManager,mContext);
			break;

		case 1003:
			handler = new UnifiedInboxOperationHandler(mClientManager,mContext);
			break;
			
		case 1015:
			handler = new CalendarFoldersOperationHandler(mClientManager,mContext);
			break;
		case 9000:
			// CountHandler is the only handler given the factory itself rather than the manager
			// and context.
			handler = new CountHandler(this);
			break;
		
		// search
		case 1031:
			handler = new ContactSearchOperationHandler(mClientManager,mContext);
			break;
			
		default: break;
		};
		return handler;
	}
}

/*
 * Builds the three EAS response handlers once, when the factory is constructed, from one account
 * plus the key mapper and meeting-request store taken from that account's preferences, then hands
 * out the same instances on every create call. The meeting and move-items handlers share one key
 * mapper instance, while the settings handler gets only the account.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.dao.AccountStore;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;
import com.pelvitec.eas.service.response.IEasMoveItemsResponseHandler;
import com.pelvitec.eas.service.response.IEasResponseHandlerFactory;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;

public class Z7EasResponseHandlerFactory implements IEasResponseHandlerFactory {

	private EASAccount mAccount;
	private IEasMeetingResponseHandler mMeetingResponseHandler;
	private IEasMoveItemsResponseHandler mMoveItemsResponseHandler;
	private IEasSettingsResponseHandler mSettingsResponseHandler; 
	
	public Z7EasResponseHandlerFactory(EASAccount account) {
		mAccount = account; 
		
		// The key mapper is fetched once so the meeting and move-items handlers resolve keys
		// through the same object.
		KeyMapper mKeyMapper = account.getEasAccountPreferences().getKeyMapper();
		AccountStore mMeetingRequestDao = account.getEasAccountPreferences().getMeetingRequestMapper();
		
		mMeetingResponseHandler = new Z7EasMeetingResponseHandler(mKeyMapper, mMeetingRequestDao);
		mMoveItemsResponseHandler = new Z7EasMoveItemsResponseHandler(
			mAccount, mKeyMapper);
		mSettingsResponseHandler = new Z7EasSettingsResponseHandler(account);
	}
	
	@Override
	public IEasMeetingResponseHandler createMeetingResponseHandler() {
		// Returns the instance built in the constructor, not a new one, so repeated calls share
		// any state the handler keeps.
		return mMeetingResponseHandler;
	}

	@Override
	public IEasMoveItemsResponseHandler createMoveItemsResponseHandler() {
        return mMoveItemsResponseHandler;
	}
	
	@Override
	public IEasSettingsResponseHandler createSettingsResponseHandler() {
		return mSettingsResponseHandler;
	}

}

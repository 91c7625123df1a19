/*
 * Runnable that holds the settings collected on the nickname screen. When run, it reads the
 * account id from the activity's intent and writes name, port, timeout, push mode and sync
 * schedule to that account in one updateParameters call.
 */
package com.pelvitec.Z7.app.provisioning;

class ProvNicknameSaveTask implements Runnable
{
    final ProvNickname nickname;
    final String name;
    final Integer port;
    final Integer timeout;
    final String pushMode;
    final String syncSchedule;
    
    ProvNicknameSaveTask(final ProvNickname nickname, final String name, final Integer port, final Integer timeout,
            final String pushMode,
            final String syncSchedule)
    {
        this.nickname = nickname;
        this.name = name;
        this.port = port;
        this.timeout = timeout;
        this.pushMode = pushMode;
        this.syncSchedule = syncSchedule;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        // Uses account id 0 when the intent has no account_id extra.
        final int account = nickname.getIntent().getIntExtra("account_id", 0);
        
        nickname.accountManager.getAccount(account).updateParameters(name, port, timeout, pushMode, syncSchedule);
    }
}

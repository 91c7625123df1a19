/*
 * Runs reviewSms on this thread, once the thread is started, with the cutoff fixed at
 * construction.
 */
package com.pelvitec.Z7.servicebundle.ping.contacts;

class PruneThread extends Thread{
	
	final SmsMmsSourceModule m_oModule;
	final long m_cutoff;
	PruneThread(SmsMmsSourceModule oModule, long cutoff) {
		m_oModule = oModule;
		m_cutoff = cutoff;
	}
	@Override
	public void  run(){
		m_oModule.reviewSms(m_cutoff);
	}
}

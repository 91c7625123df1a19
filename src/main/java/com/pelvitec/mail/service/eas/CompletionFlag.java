/*
 * One-shot done marker that a waiting runnable sets and notifies under the flag's own monitor,
 * while the submitting caller waits on that monitor.
 */
package com.pelvitec.mail.service.eas;

/**
 * Completion flag for waiting mutex.
 *
 */
class CompletionFlag
{

	final EasContentHandler task;
	private boolean done;
	
	CompletionFlag(EasContentHandler task) {
		this.task = task;
		this.done = false;
	}
	
	public void markDone() {
		this.done = true;
	}
	
	public boolean isDone() {
		return done;
	}
}

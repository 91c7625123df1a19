/*
 * Turns error codes into Handler messages. Codes in the ignored list produce a message with what
 * 99 that carries only the code. All other codes produce a message with what 93 that carries the
 * code plus fixed placeholder text and the isp string.
 */
package com.pelvitec.Z7.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;

import java.util.ArrayList;

public class ErrorNotifier {

	/**
	 * Holds hashCode values of ErrorCode constants, so lookups compare hash codes rather than the
	 * codes themselves.
	 */
	static final ArrayList<Integer> ignoredErrorCodes = new ArrayList<Integer>();

	// there are errors which just have to be ignored

	static {
		ignoredErrorCodes.add(Integer.valueOf(ErrorCode.IGNORED_STATUS.hashCode()));
		ignoredErrorCodes.add(Integer.valueOf(ErrorCode.IGNORED_NOTICE.hashCode()));
		ignoredErrorCodes.add(Integer.valueOf(ErrorCode.IGNORED_ERROR.hashCode()));
	}

	public ErrorNotifier() {
	}

	public static void sendErrorNotification(Handler handler, Context cxt, ErrorCode errorCode, String... args) {
		// The extra args are passed along but sendErrorMessage does not read them; isp becomes an
		// empty string.
		sendErrorMessage(handler, cxt, new Failure(errorCode), "", args);
	}

	public static void sendErrorMessage(Handler threadLocalHandler, Context cxt, Failure failure, String isp, String... args) {

		Message msg;
		if(ignoredErrorCodes.contains(failure.getErrorCode().hashCode())) {
			msg = obtainMessage(threadLocalHandler, 99);
			msg.getData().putInt("action", failure.getErrorCode().hashCode());
		} else {
			msg = obtainMessage(threadLocalHandler, 93);
			Bundle data = msg.getData();
			data.putInt("action", failure.getErrorCode().hashCode());
			data.putString("message", "Not in use.");
			data.putString("subject", "Errorcode in Extra. use ResourceHelper to get it.");
			data.putString("isp", isp);
			data.putInt("err_code", failure.getErrorCode().hashCode());
		}
		msg.sendToTarget();
	}

	private static Message obtainMessage(Handler threadLocalHandler, int messageWhat) {
		// A fresh Bundle is attached so that getData returns an empty bundle owned by this
		// message.
		Message msg = Message.obtain(threadLocalHandler, messageWhat);
		msg.setData(new Bundle());
		return msg;
	}

}

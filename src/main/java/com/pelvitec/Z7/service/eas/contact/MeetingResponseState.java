/*
 * Four states of a meeting response, from awaiting the user to sent or retried.
 */
package com.pelvitec.Z7.service.eas.contact;

public enum MeetingResponseState {
  USER_RESPONSE_REQUIRED, SERVER_RESPONSE_PENDING, RESPONSE_SENT, RESPONSE_RETRY
}

/*
 * Orders scheduled callbacks for ClientScheduler's sort, with the shortest remaining delay first.
 * remainingDelay is evaluated against the scheduler's host and can count each entry's delay down
 * while the sort runs.
 */
package com.pelvitec.Z7.service.task;

import java.util.Comparator;

class CallbackComparator implements Comparator {

  final ClientScheduler clientScheduler;

  CallbackComparator(ClientScheduler clientScheduler) {
    this.clientScheduler = clientScheduler;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareEntries((ScheduledCallback) o1, (ScheduledCallback) o2);
  }

  public int compareEntries(ScheduledCallback entry1, ScheduledCallback entry2) {

    if (entry1.remainingDelay(clientScheduler.host) < entry2.remainingDelay(clientScheduler.host))
      return -1;
    if (entry1.remainingDelay(clientScheduler.host) > entry2.remainingDelay(clientScheduler.host))
      return 1;
    // When two delays are equal, the lower id comes first, so entries created earlier by the
    // scheduler's counter run earlier.
    if (entry1.id > entry2.id)
      return 1;
    return -1;
  }
}

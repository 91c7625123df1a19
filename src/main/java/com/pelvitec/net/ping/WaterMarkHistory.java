/*
 * Keeps a fixed number of integers, newest first, with Integer.MIN_VALUE marking empty slots; it
 * is full once no slot is empty.
 */
package com.pelvitec.net.ping;

class WaterMarkHistory {

    final PingController controller;

    private int[] arr;

    public WaterMarkHistory(PingController controller, int sz) {
        this.controller = controller;
        // A size below 1 becomes 1.
        this.arr = new int[(sz >= 1) ? sz : 1];
        reset();
    }

    /**
     * Keeps the first, newest entries: shrinking drops the oldest, and growing marks the added
     * slots empty.
     */
    public void resize(int newSz) {
        int[] newArr = new int[newSz];
        int sz = Math.min(newArr.length, arr.length);
        System.arraycopy(arr, 0, newArr, 0, sz);
        int oldSz = arr.length;
        arr = newArr;
        if (oldSz < arr.length) {
            clearFrom(oldSz);
        }
    }

    /**
     * Shifts every entry one slot back and drops the last; for example, [5, 7, MIN] after push(9)
     * is [9, 5, 7].
     */
    public void push(int pingEndTime) {
        for (int i = arr.length - 2; i >= 0; i--) {
            arr[i+1] = arr[i];
        }
        arr[0] = pingEndTime;
    }

    public boolean isFull() {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == Integer.MIN_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty slots count as MIN_VALUE, so on a full history this is the largest stored value.
     */
    public int getMax() {
        if (arr == null || arr.length == 0) {
            return Integer.MIN_VALUE;
        }
        int max = arr[0];
        for (int i = 1; i < arr.length; i++) {
            max = Math.max(max, arr[i]);
        }
        return max;
    }

    public void reset() {
        clearFrom(0);
    }

    public void clearFrom(int offset) {
        for (int i = offset; i < arr.length; i++) {
            arr[i] = Integer.MIN_VALUE;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]);
            if (i != arr.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
    
}

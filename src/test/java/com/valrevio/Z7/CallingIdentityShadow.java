package com.valrevio.Z7;

import android.os.Binder;
import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

/**
 * Robolectric leaves Binder.clearCallingIdentity to the native no-op, so a thread that serves
 * another process's call keeps that caller's identity where the engine clears it to act as
 * itself. This shadow (named in robolectric.properties) clears it to this process and restores
 * it from the token, as the platform does, when the program clears it; the clearing that a
 * Looper does between messages stays a no-op, so a thread that stands for another process (see
 * ProgramStartTest) keeps that identity for its next call.
 */
@Implements(Binder.class)
public class CallingIdentityShadow extends ShadowBinder {

    @Implementation
    protected static long clearCallingIdentity() {
        long token = ((long) Binder.getCallingUid() << 32) | (Binder.getCallingPid() & 0xffffffffL);
        if (!calledByLooper()) {
            setCallingIdentityForCurrentThread(identity(Process.myUid(), Process.myPid()));
        }
        return token;
    }

    @Implementation
    protected static void restoreCallingIdentity(long token) {
        setCallingIdentityForCurrentThread(identity((int) (token >> 32), (int) token));
    }

    private static boolean calledByLooper() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().startsWith("com.pelvitec.")) {
                return false;
            }
            if (frame.getClassName().equals("android.os.Looper")) {
                return true;
            }
        }
        return false;
    }

    private static CallingIdentity identity(int uid, int pid) {
        return CallingIdentity.newBuilder().setUid(uid).setPid(pid).build();
    }
}

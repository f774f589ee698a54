package org.linphone.core;

/** Plays the SIP server's side of the stand-in engine in tests: it ends the app's current call with a SIP status. */
public final class FarEnd {
    private FarEnd() {
    }

    private static java.lang.reflect.Field engine() throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName("com.gartabex.android.voice.LinphoneCallStack").getDeclaredField("mLinphoneCore");
        f.setAccessible(true);
        return f;
    }

    /** The engine LinphoneCallStack created (one per process, held in a static). */
    public static LinphoneCore core() {
        try {
            return (LinphoneCore) engine().get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the engine an earlier test's app built, as a fresh process would start without one. */
    public static void reset() {
        try {
            engine().set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server refuses or cuts the current call, e.g. 402 when the caller's credit is used up. */
    public static void end(int sipCode, String phrase) {
        LinphoneCore core = core();
        LinphoneCall call = core.getCurrentCall();
        core.move(call, call.getState(), LinphoneCall.State.Error, phrase, new ErrorInfo(Reason.None, sipCode, phrase));
    }
}

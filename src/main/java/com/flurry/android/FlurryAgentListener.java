package com.flurry.android;

/**
 * Told by FlurryAgent about its session; registered with FlurryAgent.Builder.withListener.
 */
public interface FlurryAgentListener {
    /**
     * Called once a session has begun; FlurryAgent.getSessionId() then returns its id. Called on the
     * thread that started the session, or that called Builder.build when the session was already
     * running.
     */
    void onSessionStarted();
}

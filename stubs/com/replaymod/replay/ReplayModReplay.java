/* Stand-in for Replay Mod's ReplayModReplay: a replay handler exists while a replay plays. */
package com.replaymod.replay;

public class ReplayModReplay {
    public static final ReplayModReplay instance = new ReplayModReplay();

    private volatile Object replayHandler;

    public Object getReplayHandler() {
        return this.replayHandler;
    }

    public void startReplay() {
        this.replayHandler = new Object();
    }

    public void stopReplay() {
        this.replayHandler = null;
    }
}

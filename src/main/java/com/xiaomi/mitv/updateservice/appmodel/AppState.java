/*
 * Mutable status of one package: its download/install phase (NON when idle), download progress,
 * whether it is installed, and its AppPackage. The package-private constructor lets only this
 * package create new states.
 */
package com.xiaomi.mitv.updateservice.appmodel;

public class AppState {
    public static enum State{
        NON, DOWNLOADING, INSTALLING
    }

    public class Progress{
        public int percent;
        public long downloaded;
        public long total;
    }

    public String packageName;
    public AppState.State state = State.NON;
    public AppState.Progress progress = new Progress();

    public boolean installed = false;
    public AppPackage appPackage = new AppPackage();

    AppState(){

    }
}

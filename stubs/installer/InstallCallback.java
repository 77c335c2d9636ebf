/*
 * Stand-in for the system package installer helper's result callback.
 */
package installer;

public interface InstallCallback {
    void onResult(int code, String msg);
}

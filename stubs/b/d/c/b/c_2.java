/*
 * Stand-in for the system package installer helper's result callback.
 */
package b.d.c.b;

public interface c_2 {
    void a(int code, String msg);
}

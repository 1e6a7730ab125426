// Stand-in for the CafeBazaar referrer SDK's (obfuscated) state listener: told that the connection
// is ready or why it failed.
package l2;

public interface b_2 {
    void onReady();

    void onError(a_2 error);
}

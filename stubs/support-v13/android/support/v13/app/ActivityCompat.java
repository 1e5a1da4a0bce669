/*
 * Stand-in for support-v13's ActivityCompat, which no registry serves at any version. It adds
 * nothing: its static helpers, such as requestPermissions, are those of the served
 * android.support.v4.app.ActivityCompat, which it hands on to by extending it.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}

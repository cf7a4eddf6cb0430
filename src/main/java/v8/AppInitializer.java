/*
 * Holds a start-up hook whose initialize method has an empty body.
 */
package v8;

import android.app.Application;

/** One-time start-up work before any settings or database access; nothing else needs setting up. */
public class AppInitializer {

    public static void initialize(Application application) {
    }
}

// Stand-in for Firebase's FirebaseInstallations: getId() succeeds with the installation id a run set
// via setInstallationId, and fails otherwise.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private static volatile String installationId;

    private FirebaseInstallations() {
    }

    /** Sets the id Firebase reports; null clears it. */
    public static void setInstallationId(String id) {
        installationId = id;
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        String current = installationId;
        if (current == null) {
            return Tasks.forException(new IllegalStateException("No Firebase installation id was set"));
        }
        return Tasks.forResult(current);
    }
}

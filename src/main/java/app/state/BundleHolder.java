/*
 * Holds one Android Bundle, stored by reference in a public final field.
 */
package app.state;

import android.os.Bundle;

public final class BundleHolder {
    public final Bundle bundle;

    public BundleHolder(Bundle bundle) {
        this.bundle = bundle;
    }
}

// Stand-in for androidx.appcompat's AppCompatDelegate (appcompat is served only as an AAR, which
// Maven puts on no class path): the vector-drawable switch that Starter turns on.
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    private static boolean compatVectorFromResourcesEnabled;

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
        compatVectorFromResourcesEnabled = enabled;
    }

    public static boolean isCompatVectorFromResourcesEnabled() {
        return compatVectorFromResourcesEnabled;
    }
}

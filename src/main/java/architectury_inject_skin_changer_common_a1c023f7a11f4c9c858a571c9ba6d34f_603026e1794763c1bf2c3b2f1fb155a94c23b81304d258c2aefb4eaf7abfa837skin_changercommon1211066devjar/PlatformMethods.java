/*
 * Reports which loader this build targets; getCurrentTarget always returns the fixed string
 * "fabric".
 */
package architectury_inject_skin_changer_common_a1c023f7a11f4c9c858a571c9ba6d34f_603026e1794763c1bf2c3b2f1fb155a94c23b81304d258c2aefb4eaf7abfa837skin_changercommon1211066devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}

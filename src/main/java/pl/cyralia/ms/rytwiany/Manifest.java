/*
 * Holds permission name strings as constants, each prefixed with the package name.
 */
package pl.cyralia.ms.rytwiany;

public final class Manifest {

    /**
     * Nested static class so the constants read as Manifest.permission.NAME.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "pl.cyralia.ms.rytwiany.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "pl.cyralia.ms.rytwiany.permission.MAPS_RECEIVE";
    }
}

package fr.belvivel.mediacenter;

/**
 * Reproduit la structure du fichier AndroidManifest, en particulier
 * la définition des droits d'accès.
 */
final public class Manifest {
    /**
     * Permission names as constants, mirroring the manifest structure.
     */
    final public static class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}

package com.melmelio.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Mesh;
import com.parse.ParseUser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Manage the  -Mesh- credentials
 */
public class MeshCredentialsUtils {

    private static final String TAG = MeshCredentialsUtils.class.getSimpleName();

    /**
     * Keys of the returned maps. The stored preference keys are the lowercase names used below,
     * and every method here must use those same names.
     */
    public final static String KEY_MESH_NAME = "MESH_NAME";
    public final static String KEY_MESH_PASSWORD = "MESH_PASSWORD";
    public final static String KEY_MESH_LTK = "MESH_LTK";

    /**
     * Generate new credentials for the mesh network and save it locally
     *
     * @param context
     * @param user
     * @return a Map that includes MESH_NAME, MESH_PASSWORD and MESH_LTK
     */
    private static Map<String, String> getNewMeshCredentials(Context context, ParseUser user) {

        // Precondition: user.getObjectId() has at least 8 chars, otherwise the substring call
        // throws.
        Map<String, String> params = new HashMap<>();
        SharedPreferences settings = context.getSharedPreferences(Mesh.PREFS_NAME, 0);

        // Mesh Name is 8 first chars of ParseUser.getObjectId()
        String meshName = user.getObjectId().substring(0, 8);

        // Generate random Mesh password
        SecureRandom random = new SecureRandom();
        // The salt and the key are drawn independently, 16 random bytes each.
        byte[] salt = new byte[16];
        byte[] ltk = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(ltk);

        // Hash the random bytes and keep the first 8 chars
        String saltHash = StringUtils.getHash(Base64.encodeToString(salt, Base64.NO_WRAP));
        String ltkHash = StringUtils.getHash(Base64.encodeToString(ltk, Base64.NO_WRAP));
        // The stored password and long term key are each the first 8 chars of their hash.
        String meshPassword = saltHash.substring(0, 8);
        String meshLtk = ltkHash.substring(0, 8);

        // apply() writes to disk in the background, but a later read from the same preferences
        // already sees these values.
        settings.edit().putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLtk)
                .apply();

        params.put(KEY_MESH_NAME, meshName);
        params.put(KEY_MESH_PASSWORD, meshPassword);
        params.put(KEY_MESH_LTK, meshLtk);

        return params;
    }

    /**
     * Get the mesh credentials from local storage, or creates a new set of credentials (and store it)
     *
     * @param context
     * @return a Map that includes MESH_NAME, MESH_PASSWORD and MESH_LTK
     */
    public static Map<String, String> getOrCreateMeshCredentials(Context context) {

        Map<String, String> params;

        SharedPreferences settings = context.getSharedPreferences(Mesh.PREFS_NAME, 0);
        String meshName = settings.getString("mesh_name", null);
        String meshPassword = settings.getString("mesh_password", null);
        String meshLtk = settings.getString("long_term_key", null);

        // Default values used when no user is logged in
        params = new HashMap<>();
        // The returned map always holds all three keys. The values stay null when nothing is
        // stored and no user is logged in.
        params.put(KEY_MESH_NAME, null);
        params.put(KEY_MESH_PASSWORD, null);
        params.put(KEY_MESH_LTK, null);

        // If any one of the three values is missing, all three are regenerated and the stored ones
        // are overwritten.
        if (meshName == null || meshPassword == null || meshLtk == null) {
            ParseUser user = ParseUser.getCurrentUser();

            if (user != null) {
                // Credentials are generated and stored only when a user is logged in.
                params = MeshCredentialsUtils.getNewMeshCredentials(context, user);
            }
        } else {

            // Use local credentials
            params = new HashMap<>();
            params.put(KEY_MESH_NAME, meshName);
            params.put(KEY_MESH_PASSWORD, meshPassword);
            params.put(KEY_MESH_LTK, meshLtk);
        }

        return params;
    }

    /**
     * Update local mesh credentials
     *
     * @param context
     * @param meshName mesh name
     * @param meshPassword mesh password
     * @param meshLtk mesh long term key
     */
    public static void updateLocalPreferences(Context context, String meshName, String meshPassword, String meshLtk) {

        SharedPreferences settings = context.getSharedPreferences(Mesh.PREFS_NAME, 0);

        // A null argument removes that key. The next getOrCreateMeshCredentials call then
        // regenerates all three values.
        settings.edit().putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLtk)
                .apply();
    }

    /**
     * Retrieve mesh credentials from local storage
     *
     * @param context
     * @return a Map that includes MESH_NAME, MESH_PASSWORD and MESH_LTK
     */
    public static Map<String, String> getCredentialsFromLocalPreferences(Context context) {

        Map<String, String> params;

        SharedPreferences settings = context.getSharedPreferences(Mesh.PREFS_NAME, 0);
        String meshName = settings.getString("mesh_name", null);
        String meshPassword = settings.getString("mesh_password", null);
        String meshLtk = settings.getString("long_term_key", null);

        params = new HashMap<>();
        params.put(KEY_MESH_NAME, meshName);
        params.put(KEY_MESH_PASSWORD, meshPassword);
        params.put(KEY_MESH_LTK, meshLtk);

        return params;
    }

    /**
     * Get a mesh name that was used by previous session
     *
     * @return String mesh name.
     */
    public static String getPreferedMeshName() {
        final Context ctx = SingletonApplication.INSTANCE.getApplicationContext();
        // Falls back to "unpaired" when nothing is stored, whereas
        // getCredentialsFromLocalPreferences returns null in that case.
        String preferedMeshName = ctx.getSharedPreferences(Mesh.PREFS_NAME, 0).getString("mesh_name", "unpaired");
        return preferedMeshName;
    }

    /**
     * Get a mesh password that was used by previous session
     *
     * @return String mesh password.
     */
    public static String getPreferedMeshPassword() {
        final Context ctx = SingletonApplication.INSTANCE.getApplicationContext();
        // Falls back to "1234" when no password is stored.
        String preferedMeshPwd = ctx.getSharedPreferences(Mesh.PREFS_NAME, 0).getString("mesh_password", "1234");
        return preferedMeshPwd;
    }

    /**
     * Init credentials for the public demo mesh network
     *
     * @param context
     */
    public static void initDemoCredentials(Context context) {

        SharedPreferences settings = context.getSharedPreferences(Mesh.PREFS_NAME, 0);

        String meshName = "DemoMesh";
        String meshPassword = "1234";
        String meshLtk = "a1b2c3d4";

        // Overwrites any credentials already stored for the user.
        settings.edit().putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLtk)
                .apply();
    }
}

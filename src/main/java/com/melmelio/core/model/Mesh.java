package com.melmelio.core.model;

public class Mesh {

    // mesh settings to store in preferences
    public static final String PREFS_NAME = Mesh.class.getName();

    public static final String PREF_MESH_NAME = "mesh_name";
    public static final String PREF_MESH_PASSWORD = "mesh_password";
    public static final String PREF_LONG_TERM_KEY = "long_term_key";

    // preference keys of the mesh flags
    public static final String KEY_AUTO_MESH = "pref_auto_mesh";                // Set automatically mesh
    public static final String KEY_FORCE_MESH_NETWORK = "pref_enable_mesh";     // Force mesh network operations
    public static final String MESH_ASSISTANT_ENABLED = "pref_mesh_assistant_enabled";

    public static final boolean DEFAULT_AUTO_MESH = true;
    public static final boolean DEFAULT_SETUP_MESH = false;

    // mesh settings
    public static final String DEFAULT_MESH_PASSWORD = "1234";
    public static final String DEFAULT_MESH_LONG_TERM_KEY = "a1b2c3d4";
}

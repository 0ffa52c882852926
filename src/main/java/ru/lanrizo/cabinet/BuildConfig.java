package ru.lanrizo.cabinet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.lanrizo.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final int VERSION_CODE = 164;
    public static final String VERSION_NAME = "2.164";
    public static final String CABINET_URL = "https://cabinet.example";
    public static final boolean SELF_UPDATE = true;
}

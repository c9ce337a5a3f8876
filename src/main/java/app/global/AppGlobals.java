/*
 * Holds process-wide static state shared across the app: build info, session and profile fields,
 * UI selection, and shared holder objects. All fields are public and mutable, and any class can
 * read or write them without synchronisation.
 */
package app.global;

import com.obdara.app.modes.HongbaoMode;

import util.MutableHolder;

public class AppGlobals {
    public static String appTitle;
    public static int versionCode = 1;
    public static String languageCode = "1";
    public static Object currentUser;
    public static String sessionId;
    public static String nickname = "";
    public static String avatarUrl = "";
    public static String phoneNumber = "";
    public static String address = "";
    /**
     * Starts at -1, which is outside any zero-based index, until a selection is assigned.
     */
    public static int selectedIndex = -1;
    public static String orderStatus = "";
    public static String lastError = "";
    public static String apiBaseUrl;
    public static String splashUrl = "https://app-host.example/api/app_splash.php";
    public static boolean loggedIn = false;
    public static boolean notificationsEnabled = false;
    public static boolean isRunning = false;

    /**
     * Created eagerly, so readers never see null unless someone reassigns the field.
     */
    public static MutableHolder<String> messageQueue = new MutableHolder<>();

    public static HongbaoMode hongbaoInfo = new HongbaoMode();
}

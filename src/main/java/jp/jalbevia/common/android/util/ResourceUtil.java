package jp.jalbevia.common.android.util;

/**
 * Resource ユーティリティ
 */
public class ResourceUtil {
    /**
     * Resource ID 取得サブルーチン
     *
     * @param name 取得する Resource ID の名前
     * @param type 取得する Resource ID のタイプ(string, drawable, etc.)
     */
    private static int getResourceID(String name, String type) {
        // Looks up the name in the app's own package and gives 0 when no resource of that name and
        // type exists. This needs Util's current activity to be set.
        return Util.getApplicationContext().getResources().getIdentifier(name, type, Util.getApplicationContext().getPackageName());
    }

    /**
     * String Resource ID 取得
     *
     * @param name 取得する String Resource ID の名前
     */
    public static int getStringID(String name) {
        return getResourceID(name, "string");
    }

    /**
     * Integer Resource ID 取得
     *
     * @param name 取得する Integer Resource ID の名前
     */
    public static int getIntegerID(String name) {
        return getResourceID(name, "integer");
    }

    /**
     * ViewResource(Button とか) ID 取得
     *
     * @param name 取得する ViewResource ID の名前
     */
    public static int getViewID(String name) {
        return getResourceID(name, "id");
    }

    /**
     * Layout Resource ID 取得
     *
     * @param name 取得する Layout Resource ID の名前
     */
    public static int getLayoutID(String name) {
        return getResourceID(name, "layout");
    }

    /**
     * Drawable Resource ID 取得
     *
     * @param name 取得する Drawable Resource ID の名前
     */
    public static int getDrawableID(String name) {
        return getResourceID(name, "drawable");
    }

    /**
     * 指定した名前の String Resource の取得
     *
     * @param name 取得する Resource の名前
     */
    public static String getString(String name) {
        // An unknown name yields ID 0, and getString then throws Resources.NotFoundException.
        return Util.getApplicationContext().getResources().getString(getStringID(name));
    }

    /**
     * 指定した名前の Integer Resource の取得
     *
     * @param name 取得する Resource の名前
     */
    public static int getInteger(String name) {
        // As with getString, a missing integer resource throws instead of returning a default.
        return Util.getApplicationContext().getResources().getInteger(getIntegerID(name));
    }
}

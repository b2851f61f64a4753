package jp.co.braronex.spyce.resources;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        /** Drawable for Notification Icon. */
        public static final int notification_icon = 0x7f05001e;
    }

}

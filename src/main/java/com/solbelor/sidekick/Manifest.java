package com.solbelor.sidekick;

public final class Manifest {
    public static final class permission {
        /**
         * Both permission names are prefixed with the app package, com.solbelor.sidekick.
         */
        public static final String C2D_MESSAGE="com.solbelor.sidekick.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.solbelor.sidekick.permission.MAPS_RECEIVE";
    }
}

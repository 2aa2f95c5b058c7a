/*
 * Permission name constants, each prefixed with the application package so that the names belong
 * to this app alone.
 */
package com.elleno.onetalk.app.ydyj;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.elleno.onetalk.app.ydyj.permission.C2D_MESSAGE";

        public static final String PUSH_PROVIDER = "com.elleno.onetalk.app.ydyj.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.elleno.onetalk.app.ydyj.permission.PUSH_WRITE_PROVIDER";
        public static final String PROCESS_PUSH_MSG = "com.elleno.onetalk.app.ydyj.permission.PROCESS_PUSH_MSG";

        public static final String MIPUSH_RECEIVE = "com.elleno.onetalk.app.ydyj.permission.MIPUSH_RECEIVE";
        /**
         * Unlike the other constants, this name has an extra "push" segment before "permission".
         */
        public static final String MESSAGE = "com.elleno.onetalk.app.ydyj.push.permission.MESSAGE";
    }
}

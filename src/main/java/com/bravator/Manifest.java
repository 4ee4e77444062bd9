package com.bravator;

public final class Manifest {

    public static final class permission {
        /**
         * Full permission name, built from the package name com.bravator.
         */
        public static final String C2D_MESSAGE = "com.bravator.permission.C2D_MESSAGE";
    }
}

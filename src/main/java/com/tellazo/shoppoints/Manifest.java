package com.tellazo.shoppoints;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public final static class permission {
        /**
         * Permission name is built from the application package name.
         */
        public final static String C2D_MESSAGE = "com.tellazo.shoppoints.permission.C2D_MESSAGE";
    }
}

/*
 * Maps BuildConfig.BUILD_TYPE to an index from 0 to 3 that picks this build's entry among the four
 * ids.
 */
package com.zalrevio.core.utils;

import com.zalrevio.checkqualitygemdalebeta.BuildConfig;

/**
 * Key resources hold four ids "remote:default:beta:release"; index() picks this build's one.
 */
public final class BuildEnv {
    public static final int REMOTE = 0;
    public static final int DEFAULT = 1;
    public static final int BETA = 2;
    public static final int RELEASE = 3;

    private BuildEnv() {
    }

    public static int index() {
        // Only the exact lowercase names match; any other build type, such as "debug", gives
        // DEFAULT (1).
        switch (BuildConfig.BUILD_TYPE) {
            case "remote":
                return REMOTE;
            case "beta":
                return BETA;
            case "release":
                return RELEASE;
            default:
                return DEFAULT;
        }
    }
}

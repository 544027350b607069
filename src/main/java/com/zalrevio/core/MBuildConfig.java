package com.zalrevio.core;

import com.zalrevio.core.utils.BuildEnv;

/**
 * Build flavour checks, on the index BuildEnv reads from BuildConfig.BUILD_TYPE.
 */
public final class MBuildConfig {
    private MBuildConfig() {
    }

    public static boolean isRemote() {
        return BuildEnv.index() == BuildEnv.REMOTE;
    }

    public static boolean isBeta() {
        return BuildEnv.index() == BuildEnv.BETA;
    }

    public static boolean isRelease() {
        return BuildEnv.index() == BuildEnv.RELEASE;
    }
}

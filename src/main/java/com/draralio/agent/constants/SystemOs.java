/*
 * Describes operating systems, each with a numeric code, a display name and a lowercase prefix
 * returned by getS3Prefix.
 */
package com.draralio.agent.constants;

public enum SystemOs {
    /**
     * Because the two unused entries come first, each code equals its constant's ordinal, from 0
     * to 4.
     */
    NOT_USED_1(0, "Not Used 1", "NOT_USED_1"),
    NOT_USED_2(1, "Not Used 2", "NOT_USED_2"),
    WINDOWS(2, "Windows", "windows"),
    MACOSX(3, "Mac OS X", "mac"),
    LINUX(4, "Linux", "linux");

    private final Integer value;

    private final String name;

    private final String S3Prefix;

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getS3Prefix() { return S3Prefix; }

    SystemOs(final Integer value, final String name, final String S3Prefix) {
        this.value = value;
        this.name = name;
        this.S3Prefix = S3Prefix;
    }
}

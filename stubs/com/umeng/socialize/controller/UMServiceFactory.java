/*
 * Ignores both arguments; every call returns a new service.
 */
package com.umeng.socialize.controller;

/**
 * Stand-in for the share SDK (not served): hands out a {@link UMSocialService}.
 */
public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
        return new UMSocialService();
    }
}

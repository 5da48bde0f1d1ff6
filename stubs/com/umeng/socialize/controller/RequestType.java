/*
 * Holds a single constant, SOCIAL.
 */
package com.umeng.socialize.controller;

/**
 * Stand-in for the share SDK (not served): the kind of service asked of {@link UMServiceFactory}.
 */
public enum RequestType {
    SOCIAL
}

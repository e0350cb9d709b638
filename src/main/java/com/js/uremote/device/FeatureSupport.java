/*
 * Whether a device profile offers a feature such as the mixer or the meters.
 */
package com.js.uremote.device;

public enum FeatureSupport {
    SUPPORTED, UNSUPPORTED
}

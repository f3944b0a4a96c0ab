package com.taptap.tds.tapcanary.ext;

import com.taptap.sandbox.client.core.VirtualCore;

/**
 * The ext app's hooks into the life of each virtual app; it changes none of the engine's defaults.
 */
public class ExtAppCallback implements VirtualCore.AppCallback {
}

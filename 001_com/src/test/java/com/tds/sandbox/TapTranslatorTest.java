/*
 * Checks TapTranslator's static entry points. After init(null), onStringCallback gives null; after
 * init with a callback, it gives the callback's result built from field, object and input. The
 * hook and pending-text calls land in NativeEngine's shared collections under composite keys.
 */
package com.tds.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taptap.sandbox.client.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapTranslatorTest {
    @Test
    public void callbacksAndHooksReachTheirTargets() {
        assertTrue(TapTranslator.init(null));
        assertNull(TapTranslator.onStringCallback(1, 2, "hello"));
        assertTrue(TapTranslator.init((field, object, input) -> field + "/" + object + ":" + input.toUpperCase()));
        assertEquals("1/2:HELLO", TapTranslator.onStringCallback(1, 2, "hello"));

        // A hook key joins the assembly name with a colon to namespace, class and field joined by
        // dots. A pending text is keyed by its two numbers joined with a slash.
        TapTranslator.addUnityTextFieldHook("Assembly-CSharp", "Game.UI", "Label", "text");
        assertTrue(NativeEngine.unityTextFieldHooks.contains("Assembly-CSharp:Game.UI.Label.text"));
        TapTranslator.setPendingText(7, 8, "你好");
        assertEquals("你好", NativeEngine.pendingTexts.get("7/8"));
    }
}

/*
 * Has no fields, so only its type marks the result.
 */
package com.tapsdk.bootstrap.entities;

public class TapSdkInitResult {
}

/*
 * An answer with only the common BaseResult fields and none of its own.
 */
package com.privilin.hmcp.beans;

public class LivingResult extends BaseResult {
}

/*
 * An answer with only the common BaseResult fields.
 */
package com.privilin.hmcp.beans;

public class StopServiceResult extends BaseResult {
}

package com.privilin.hmcp.beans;

/** Marks the request beans that are sent as an action's data. */
public interface IParameter {
}

// Stand-in for the engine's permission services: the state of one permission.
package com.ansca.corona.permissions;

public enum PermissionState {
    GRANTED, DENIED
}

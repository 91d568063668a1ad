// Stand-in for the engine's permission services: one permission request.
package com.ansca.corona.permissions;

public class PermissionsSettings {
    final String permission;
    boolean serviced;

    public PermissionsSettings(String permission) {
        this.permission = permission;
    }

    public void markAsServiced() {
        serviced = true;
    }
}

package com.dorvorix.util.jar;

/**
 * Common attribute names.
 */
interface Attributes {

    /**
     * Grant all permissions to an application.
     */
    String ALL_PERMISSIONS = "Permissions: all-permissions";
}

// Stand-in for LDLib2's RegistrationEnvironment: in which runs an auto-registered entry is wanted.
package com.lowdragmc.lowdraglib2.registry;

public enum RegistrationEnvironment {
    /** Only in development runs (the UI test runner counts as one). */
    DEV_ONLY
}

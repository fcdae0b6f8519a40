package com.zenrenix.obsavan.provider.application_provider.models;

/** The theme the user chose; stored by ordinal, so the order of the constants is fixed. */
public enum DarkMode {
    SYSTEM,
    DARK,
    WHITE
}

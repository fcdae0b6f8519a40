package com.zenrenix.obsavan.utils;

/** An item shown by its title, such as an address in a list. */
public interface ITitled {
    String getTitle();
}

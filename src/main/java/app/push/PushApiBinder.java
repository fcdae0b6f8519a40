package app.push;

import wp.z_2;

public abstract class PushApiBinder {

    /**
     * Assigns the field directly. Passing null makes createService() return null.
     */
    public static void setBuilder(PushApiProvider provider, z_2.a_2 b) {
        provider.builder = b;
    }

}

package app.dynamic;

import binder.BaseBinder;

/** Binder stub carrying a raw byte array. */
public final class ByteArrayWrapper extends BaseBinder {
    public final byte[] payload;

    public ByteArrayWrapper(Object payload) {
        super(2, "com.google.android.gms.dynamic.IObjectWrapper");
        // Throws ClassCastException unless payload is a byte array or null.
        this.payload = (byte[]) payload;
    }
}

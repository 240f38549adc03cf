// Stand-in for the Google Play services binder base that app.dynamic.ByteArrayWrapper extends: a
// Binder that carries an interface descriptor.
package binder;

import android.os.Binder;

public class BaseBinder extends Binder {
    public final int kind;

    public BaseBinder(int kind, String descriptor) {
        attachInterface(null, descriptor);
        this.kind = kind;
    }
}

// Stand-in for the Google Play services client that app.notify.CacheHolder keeps: it holds the
// context it was made with. The services themselves are not rebuilt.
package client;

import android.content.Context;

public final class ContextClient {
    public final int kind;
    public final Context context;

    public ContextClient(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }
}

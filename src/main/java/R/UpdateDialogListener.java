/*
 * Button action shared by two update-dialog buttons. The target's type must match the mode,
 * because it is cast to MainActivity for mode 0 and to SharedPreferences otherwise.
 */
package R;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.telrania.app.MainActivity;

// Mode 0 opens the update page, any other mode remembers the skipped version.
public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final Object target;
    public final int versionCode;

    public UpdateDialogListener(Object target, int versionCode, int mode) {
        this.mode = mode;
        this.target = target;
        this.versionCode = versionCode;
    }

    @Override public final void onClick(DialogInterface ignored2, int ignored) {
        switch (mode) {
            // The version code becomes the maj query parameter, e.g. version 7 opens the page with
            // ?maj=7.
            case 0: {
                ((MainActivity) target).openExternalUrl("https://app-host.example/app/?maj=" + versionCode);
                return;
            }
            // Writes the same "skip" key UpdateChecker reads, so automatic checks stop offering
            // this version.
            default: {
                ((SharedPreferences) target).edit().putInt("skip", versionCode).apply();
                return;
            }
        }
    }
}

package hu.branolio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the installer's result broadcast and hands it, with its extras, to R2UpdateResumeActivity201. */
public final class R2ApkInstallResult extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        context.startActivity(new Intent(context, R2UpdateResumeActivity201.class).putExtras(intent)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}

/*
 * Receives package-installer status intents and reacts to them, and also hosts the progress and
 * base-import screens when the intent asks for one of them. onCreate and onNewIntent check for a
 * progress request first, then for an import request, and otherwise pass the intent to handle.
 * handle ignores intents that the diagnostics check rejects and records the rest. A status that
 * still needs user action keeps the activity open for consent; success starts a restart, and any
 * other status marks the update as apk-ready.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public final class R2UpdateResumeActivity201 extends Activity {
    /**
     * The default of STATUS_FAILURE means an intent without a status extra counts as a failure. An
     * accepted pending-user-action intent shows the progress screen instead of the plain centered
     * text view.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); Intent intent=getIntent(); if(R2Progress220.isProgress(intent)){R2Progress220.show(this);return;} if(R2BaseImport215.isImport(intent)){R2BaseImport215.show(this);return;} if(intent!=null&&intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE)==PackageInstaller.STATUS_PENDING_USER_ACTION&&R2InstallDiagnostics214.accepts(this,intent)){R2Progress220.show(this);handle(intent);return;} TextView v=new TextView(this);v.setText("Android-frissítés ellenőrzése… / Checking Android update…");v.setTextColor(0xfff2dfb5);v.setBackgroundColor(0xff07101a);v.setGravity(Gravity.CENTER);setContentView(v);handle(intent); }
    /**
     * setIntent is needed so that later getIntent calls in onActivityResult and onBackPressed see
     * this newest intent.
     */
    @Override public void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(R2Progress220.isProgress(intent)){R2Progress220.show(this);return;} if(R2BaseImport215.isImport(intent)){R2BaseImport215.show(this);return;} handle(intent);}
    /**
     * Only the pending-user-action branch returns without finishing, which keeps the activity
     * alive while consent is requested. The success and failure paths both clear the consent state
     * before calling finish.
     */
    private void handle(Intent intent){if(!R2InstallDiagnostics214.accepts(this,intent)){finish();return;} int status=intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE); String doctor=R2InstallDiagnostics214.record(this,intent); if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){R2InstallConsent228.offer(this,intent);R2InstallConsent228.foreground(this);return;}else if(status==PackageInstaller.STATUS_SUCCESS){R2InstallConsent228.clear();R2MobileUpdate.installerState("restarting","");R2UpdateRestart201.launch(this);}else{R2InstallConsent228.clear();R2UpdateRestart201.clear(this);R2MobileUpdate.installerState("apk-ready",doctor);}finish();}
    @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)R2InstallConsent228.foreground(this);}
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(R2BaseImport215.isImport(getIntent()))R2BaseImport215.result(this,requestCode,resultCode,data);}
    @Override public void onBackPressed(){if(R2Progress220.isProgress(getIntent())){R2Progress220.back(this);return;}super.onBackPressed();}
    @Override protected void onDestroy(){R2Progress220.closed(this);R2BaseImport215.closed(this);super.onDestroy();}
}

/*
 * Recognises the base-import intent action and routes requests to R2MobileUpdate.begin; show also
 * finishes the activity, while closed and result do nothing.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.Intent;

final class R2BaseImport215 {
    static boolean isImport(Intent intent){return intent!=null&&"hu.branolio.mobile.IMPORT_BASE_DATA_215".equals(intent.getAction());}
    static void show(Activity activity){R2MobileUpdate.begin(activity);activity.finish();}
    static void request(Activity activity){R2MobileUpdate.begin(activity);}
    static void closed(Activity activity){}
    static void result(Activity activity,int requestCode,int resultCode,Intent data){}
    private R2BaseImport215(){}
}

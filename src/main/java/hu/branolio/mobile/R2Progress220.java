/*
 * Shows a full-screen update progress screen over an activity and keeps it in step with the JSON
 * snapshot from R2MobileUpdate. request opens R2UpdateResumeActivity201 with ACTION unless the
 * snapshot state already lets play continue. show builds a Surface for an activity and starts a
 * Screen that re-reads the snapshot every 250 ms; closed stops that polling. The static pending
 * flag and the per-activity screens map stop request from opening the activity again while one is
 * pending or a screen is open. back asks before continuing with the current version or pausing the
 * download.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class R2Progress220{
 /**
  * pending is set when request starts the activity and cleared by show, by closed once no screen
  * remains, and by a failed snapshot read. screens is weak-keyed, so an activity that never
  * reached closed is not kept reachable through it.
  */
 static final String ACTION="hu.branolio.mobile.SHOW_UPDATE_PROGRESS_220";private static final Handler main=new Handler(Looper.getMainLooper());private static final WeakHashMap<Activity,Screen>screens=new WeakHashMap<>();private static boolean pending;private R2Progress220(){}
 /**
  * The checks run again inside runOnUiThread because state may change before the posted block
  * runs. The states ready, bundled, entry-return and any state R2Offer248.offered accepts need no
  * progress screen, so nothing is launched. SINGLE_TOP lets an instance already on top take the
  * intent instead of stacking a copy. An unreadable snapshot or a failed start clears pending and
  * only logs, so no screen appears.
  */
 static boolean isProgress(Intent intent){return intent!=null&&ACTION.equals(intent.getAction());}static void request(Activity activity){if(activity==null||activity.isFinishing()||activity.isDestroyed()||activity.getWindow()==null)return;activity.runOnUiThread(()->{if(pending||!screens.isEmpty()||activity.isFinishing()||activity.isDestroyed())return;try{String state=new JSONObject(R2MobileUpdate.snapshot()).getString("state");if(state.equals("ready")||state.equals("bundled")||R2Offer248.offered(state)||"entry-return".equals(state))return;pending=true;activity.startActivity(new Intent(activity,R2UpdateResumeActivity201.class).setAction(ACTION).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));}catch(Exception invisible){pending=false;Log.w("R2Update","R2_UPDATER220_USE_UNITY_FALLBACK");}});}
 /**
  * show clears pending before anything else, so after this point only the screens entry blocks
  * another request. requestWindowFeature has to come before setContentView, as the platform
  * requires. On API 28 and above the cutout mode lets content reach the short edges, and
  * onApplyWindowInsets then supplies safe insets so the card avoids them. tick runs the first poll
  * at once instead of waiting 250 ms.
  */
 static void show(Activity activity){pending=false;if(screens.get(activity)!=null)return;activity.requestWindowFeature(Window.FEATURE_NO_TITLE);activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);activity.getWindow().setBackgroundDrawable(new ColorDrawable(0xff06111b));activity.getWindow().setStatusBarColor(Color.BLACK);activity.getWindow().setNavigationBarColor(Color.BLACK);activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);if(Build.VERSION.SDK_INT>=28){WindowManager.LayoutParams params=activity.getWindow().getAttributes();params.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;activity.getWindow().setAttributes(params);}activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);Screen screen=new Screen(activity);screens.put(activity,screen);activity.setContentView(screen.view);screen.view.requestApplyInsets();Log.i("R2Update","R2_UPDATER220_NATIVE_SHOWN");screen.tick();}
 /**
  * closed removes the Screen's pending run callback; without this the 250 ms loop would keep
  * reposting itself. In back, when the snapshot has later248 true, the dialog's language comes
  * from the same preference Surface uses. The activity finishes only if R2MobileUpdate.later248
  * returns true. A thrown exception falls through to the pause dialog below.
  */
 static void closed(Activity activity){Screen removed=screens.remove(activity);if(removed!=null)main.removeCallbacks(removed);if(screens.isEmpty())pending=false;}static void back(Activity activity){try{if(new JSONObject(R2MobileUpdate.snapshot()).optBoolean("later248")){SharedPreferences preferences=activity.getSharedPreferences("r2-progress-ui-v220",Context.MODE_PRIVATE);boolean english=preferences.getBoolean("english",!Locale.getDefault().getLanguage().equals("hu"));new AlertDialog.Builder(activity).setTitle("NewPirates").setMessage(english?"Continue playing with this version? Your downloaded patch is kept.":"Folytatod a jelenlegi verzióval? A letöltött javítás megmarad.").setNegativeButton(english?"Stay here":"Itt maradok",null).setPositiveButton(english?"Play now":"Most játszom",(dialog,whichButton)->{if(R2MobileUpdate.later248(activity))activity.finish();}).show();return;}}catch(Exception ignored){}
  // The fallback dialog is bilingual because it does not read the language preference. Pausing
  // calls R2MobileUpdate.cancel and then finishAffinity, which closes every activity in this
  // task's affinity, not only this one.
  new AlertDialog.Builder(activity).setTitle("NewPirates").setMessage("Szünetelteted a letöltést? A már letöltött adatok megmaradnak.\nPause downloading? Downloaded data is kept.")
   .setNegativeButton("Folytatás / Continue",null).setPositiveButton("Szünet / Pause",(d,w)->{R2MobileUpdate.cancel();activity.finishAffinity();}).show();}
 /**
  * Screen is both the poll loop and the owner of the Surface. The action button re-reads the
  * snapshot at click time: install-permission and apk-ready go to install, and every other state
  * goes to begin. A snapshot that cannot be parsed reports an error through installerState
  * instead.
  */
 private static final class Screen implements Runnable{final Surface view;final Activity activity;boolean finishing;Screen(Activity host){activity=host;view=new Surface(host,()->{try{String state=new JSONObject(R2MobileUpdate.snapshot()).getString("state");if(state.equals("install-permission")||state.equals("apk-ready"))R2MobileUpdate.install(host);else R2MobileUpdate.begin(host);}catch(Exception ignored){R2MobileUpdate.installerState("error","UPDATE_STATE");}});}
  /**
   * The finishing flag stops later runs once completion has been scheduled. A completing state
   * returns without reposting, and the activity finishes 180 ms later. installAutomatic is called
   * on every tick while the state stays apk-ready or install-permission. A parse failure shows an
   * error state, and the loop still reposts so it can recover on the next snapshot.
   */
  void tick(){run();}public void run(){if(activity.isFinishing()||activity.isDestroyed()||finishing)return;try{R2InstallConsent228.foreground(activity);JSONObject data=new JSONObject(R2MobileUpdate.snapshot());String state=data.getString("state");view.bind(data);if(state.equals("ready")||state.equals("bundled")||R2Offer248.offered(state)||"entry-return".equals(state)){finishing=true;Log.i("R2Update","R2_UPDATER220_NATIVE_COMPLETE");main.postDelayed(()->{if(!activity.isFinishing())activity.finish();},180);return;}else if(state.equals("apk-ready")||state.equals("install-permission")){R2MobileUpdate.installAutomatic(activity);}}catch(Exception invalid){try{view.bind(new JSONObject().put("state","error").put("error","UPDATE_STATE").put("kind","content"));}catch(Exception ignored){}}main.postDelayed(this,250);}}
 /**
  * ratio at or above zero draws a bar filled to that fraction; -1 selects the moving indeterminate
  * block. The track is drawn first with the shader cleared, so the gradient set for the fill does
  * not tint it.
  */
 static final class Meter extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);double ratio=-1;Meter(Context context){super(context);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);}protected void onDraw(Canvas canvas){float height=getHeight();float width=getWidth();paint.setShader(null);paint.setColor(0xff273a46);canvas.drawRoundRect(0,0,width,height,height/2,height/2,paint);
   // The block is 20% of the width and crosses from -block to width once every 2400 ms. With width
   // 500, block 100 and uptime mod 2400 equal to 1200, travel is 0.5*600-100=200. The clip hides
   // the part outside the track, and postInvalidateDelayed keeps redrawing about every 66 ms.
   paint.setShader(new LinearGradient(0,0,width,0,0xffb68a42,0xfff2d99b,Shader.TileMode.CLAMP));if(ratio>=0){canvas.drawRoundRect(0,0,width*(float)ratio,height,height/2,height/2,paint);}else{float block=width*0.2f;float travel=(SystemClock.uptimeMillis()%2400)/2400f*(width+block)-block;canvas.save();canvas.clipRect(0,0,width,height);canvas.drawRoundRect(travel,0,travel+block,height,height/2,height/2,paint);canvas.restore();postInvalidateDelayed(66);}}}
 /**
  * installedCode227 stays 0 if the package lookup fails and is passed to
  * R2InstallGuidance227.diagnostic. english defaults to true unless the device language is
  * Hungarian, and the language button overrides it. artwork is static, so the asset is decoded
  * once and shared by every Surface. If decoding fails it stays null, and onDraw then skips the
  * image.
  */
 static final class Surface extends FrameLayout{JSONObject data=new JSONObject();final TextView brand,title,subtitle,detail,speed,hint,footer;final Meter meter;final Button action,language;final FrameLayout card;final Runnable click;boolean english;float unit=1f;final int installedCode227;static Bitmap artwork;R2ProgressLayout220 geometry;float unitForStyle=-1f;int insetLeft,insetTop,insetRight,insetBottom;Surface(Context context,Runnable actionClick){super(context);int installed=0;try{installed=context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;}catch(Exception ignored){}installedCode227=installed;click=actionClick;setTag("R2_PROGRESS220_SURFACE");setWillNotDraw(false);SharedPreferences preferences=context.getSharedPreferences("r2-progress-ui-v220",Context.MODE_PRIVATE);english=preferences.getBoolean("english",!Locale.getDefault().getLanguage().equals("hu"));if(artwork==null){try(InputStream input=context.getAssets().open("r2-update220-background.png")){artwork=BitmapFactory.decodeStream(input);}catch(Exception ignored){}}
    // All text views, the meter and both buttons are children of card. Their positions from place
    // are therefore relative to the card, not the screen. The language button flips english,
    // stores it, and rebinds the last snapshot so every text switches at once.
    card=new FrameLayout(context);card.setTag("R2_PROGRESS220_CARD");card.setElevation(12*context.getResources().getDisplayMetrics().density);addView(card);brand=text("NEWPIRATES",0xffdfbd7e,13,true);brand.setLetterSpacing(.19f);title=text("",0xfff9efda,28,true);title.setTag("R2_PROGRESS220_TITLE");title.setMaxLines(2);subtitle=text("",0xffa5b4bf,12,true);subtitle.setLetterSpacing(.1f);detail=text("",0xfff4e9d5,22,true);detail.setTag("R2_PROGRESS220_DETAIL");speed=text("",0xffa7bac8,14,false);hint=text("",0xffc0ccd5,13,false);hint.setMaxLines(3);footer=text("",0xff8da5af,12,false);meter=new Meter(context);card.addView(meter);action=new Button(context);buttonMetrics(action);action.setTag("R2_PROGRESS220_ACTION");action.setAllCaps(false);action.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));action.setTextColor(0xff17202a);action.setOnClickListener(view->click.run());card.addView(action);language=new Button(context);buttonMetrics(language);language.setAllCaps(false);language.setTextColor(0xffe9d2a5);language.setOnClickListener(view->{english=!english;preferences.edit().putBoolean("english",english).apply();bind(data);});card.addView(language);}
    /**
     * Padding and minimum sizes are zeroed so the exact boxes given by place decide the button
     * size, not theme defaults.
     */
    static void buttonMetrics(Button button){button.setPadding(0,0,0,0);button.setIncludeFontPadding(false);button.setMinHeight(0);button.setMinimumHeight(0);button.setMinWidth(0);button.setMinimumWidth(0);button.setGravity(android.view.Gravity.CENTER);}
    /**
     * Text size set here is in sp only until onLayout replaces it with a pixel size scaled by
     * unit.
     */
    TextView text(String value,int color,int size,boolean bold){TextView out=new TextView(getContext());out.setText(value);out.setTextColor(color);out.setTextSize(size);out.setIncludeFontPadding(false);out.setGravity(Gravity.CENTER_VERTICAL);out.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));card.addView(out);return out;}
    /**
     * Each side takes the larger of the system inset and the display cutout's safe inset.
     * requestLayout makes onLayout build a new R2ProgressLayout220 from them.
     */
    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets){insetLeft=insets.getSystemWindowInsetLeft();insetTop=insets.getSystemWindowInsetTop();insetRight=insets.getSystemWindowInsetRight();insetBottom=insets.getSystemWindowInsetBottom();if(Build.VERSION.SDK_INT>=28&&insets.getDisplayCutout()!=null){DisplayCutout cutout=insets.getDisplayCutout();insetLeft=Math.max(insetLeft,cutout.getSafeInsetLeft());insetTop=Math.max(insetTop,cutout.getSafeInsetTop());insetRight=Math.max(insetRight,cutout.getSafeInsetRight());insetBottom=Math.max(insetBottom,cutout.getSafeInsetBottom());}requestLayout();return insets;}
    /**
     * Sets the insets directly, skipping onApplyWindowInsets, and relayouts.
     */
    void testInsets(int left,int top,int right,int bottom){insetLeft=left;insetTop=top;insetRight=right;insetBottom=bottom;requestLayout();}
    /**
     * The JSON fields are turned into display text by R2ProgressState220. speed and hint get a
     * chance to be replaced by R2InstallGuidance227 based on the error, platform level and
     * installed version code.
     */
    void bind(JSONObject value){data=value;R2ProgressState220 state=new R2ProgressState220(value.optString("state","checking"),value.optString("error",""),value.optString("kind","content"),value.optLong("completed"),value.optLong("total"),value.optLong("localCompleted"),value.optLong("localTotal"),value.optLong("bytesPerSecond"),english);title.setText(state.title);subtitle.setText(state.subtitle);detail.setText(state.detail);speed.setText(R2InstallGuidance227.diagnostic(value.optString("error",""),Build.VERSION.SDK_INT,installedCode227,state.speed));hint.setText(R2InstallGuidance227.hint(value.optString("state",""),value.optString("error",""),english,state.hint));action.setText(state.action);action.setVisibility(state.showAction?View.VISIBLE:View.GONE);language.setText(english?"Magyar":"English");
 // The footer shows only when the action button is hidden; in portrait the two boxes overlap.
 // During verify or applying, a non-empty preparation title from R2LocalProgress230 replaces
 // title, subtitle and hint. The hint switches once localIdleMs230 reaches 20000. With no total,
 // error and cancelled give an empty bar (0), and any other state gives the indeterminate one
 // (-1).
 footer.setText(english?"updates.example \u00b7 Verified update channel":"updates.example \u00b7 Ellenőrzött frissítőcsatorna");footer.setVisibility(state.showAction?View.GONE:View.VISIBLE);String valueState=value.optString("state","");String preparationTitle=R2LocalProgress230.title(value.optString("preparation230",""),english);if((valueState.equals("verify")||valueState.equals("applying"))&&!preparationTitle.isEmpty()){title.setText(preparationTitle);subtitle.setText((english?"LOCAL VERIFICATION \u00b7 ":"HELYI ELLENŐRZÉS \u00b7 ")+value.optString("sourceLabel230",""));hint.setText(R2LocalProgress230.hint(value.optLong("localIdleMs230")>=20000L,english));}meter.ratio=state.total>0?state.ratio:value.optString("state","").equals("error")||value.optString("state","").equals("cancelled")?0:-1;meter.setContentDescription(state.detail);meter.invalidate();requestLayout();}
    /**
     * plate builds a top-left to bottom-right gradient with a 1 px border unless stroke is 0.
     * place scales each edge by unit and rounds it separately, so adjacent boxes share edges. With
     * unit 1.5, place(meter,28,151,784,10) gives left 42, top 227, right 1218 and bottom 242. Each
     * side is at least 1 px.
     */
    static GradientDrawable plate(int start,int end,float radius,int stroke){GradientDrawable out=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{start,end});out.setCornerRadius(radius);if(stroke!=0)out.setStroke(1,stroke);return out;}void place(View view,float x,float y,float width,float height){int left=Math.round(x*unit),top=Math.round(y*unit),right=Math.round((x+width)*unit),bottom=Math.round((y+height)*unit);view.measure(MeasureSpec.makeMeasureSpec(Math.max(1,right-left),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(Math.max(1,bottom-top),MeasureSpec.EXACTLY));view.layout(left,top,right,bottom);}void size(TextView value,float size){value.setTextSize(TypedValue.COMPLEX_UNIT_PX,size*unit);}
    /**
     * A 0 px view is skipped, since R2ProgressLayout220 throws on sizes under 1. Backgrounds are
     * rebuilt only when unit changes by more than .001, so corner radii follow the scale without
     * new drawables on every layout. Portrait uses taller title and hint boxes. onDraw scales the
     * artwork by the larger ratio, so it covers the view and is cropped centrally. A translucent
     * overlay then darkens it.
     */
    @Override protected void onMeasure(int width,int height){setMeasuredDimension(MeasureSpec.getSize(width),MeasureSpec.getSize(height));}@Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){if(getWidth()<1||getHeight()<1)return;geometry=new R2ProgressLayout220(getWidth(),getHeight(),getResources().getDisplayMetrics().density,insetLeft,insetTop,insetRight,insetBottom);unit=geometry.scale;int cardLeft=Math.round(geometry.left),cardTop=Math.round(geometry.top),cardWidth=Math.round(geometry.width),cardHeight=Math.round(geometry.height);card.measure(MeasureSpec.makeMeasureSpec(cardWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(cardHeight,MeasureSpec.EXACTLY));card.layout(cardLeft,cardTop,cardLeft+cardWidth,cardTop+cardHeight);if(Math.abs(unitForStyle-unit)>.001f){card.setBackground(plate(0xfa0b1b27,0xfc122431,14*unit,0xff8b744b));action.setBackground(plate(0xffe7c987,0xffbb954e,7*unit,0));language.setBackground(plate(0xff162b3a,0xff10202d,6*unit,0xff435361));unitForStyle=unit;}size(brand,13);size(title,28);size(subtitle,12);size(detail,22);size(speed,14);size(hint,13);size(footer,12);size(action,15);size(language,12);float width=geometry.logicalWidth;boolean portrait=geometry.portrait;place(brand,28,22,width-180,24);place(language,width-136,16,108,36);place(title,28,58,width-56,portrait?60:40);place(subtitle,28,portrait?125:109,width-56,22);place(meter,28,portrait?168:151,width-56,10);place(detail,28,portrait?192:175,width-56,30);place(speed,28,portrait?232:213,width-56,24);place(hint,28,portrait?273:253,width-56,portrait?62:38);place(action,28,portrait?354:304,width-56,48);place(footer,28,portrait?368:314,width-56,24);}protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.drawColor(0xff06111b);if(artwork!=null){float scale=Math.max(getWidth()/(float)artwork.getWidth(),getHeight()/(float)artwork.getHeight());float w=artwork.getWidth()*scale,h=artwork.getHeight()*scale;canvas.drawBitmap(artwork,null,new RectF((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2),new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));}canvas.drawColor(0x88040d17);}}
}

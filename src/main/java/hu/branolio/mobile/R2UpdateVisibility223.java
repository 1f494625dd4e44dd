/*
 * Decides whether update UI shows for a phase: null, ready and bundled hide it, the listed error
 * and install phases show it, and any other phase follows nativeMode.
 */
package hu.branolio.mobile;

final class R2UpdateVisibility223{static boolean visible(String phase,boolean nativeMode){return phase==null||phase.equals("ready")||phase.equals("bundled")?false:phase.equals("error")||phase.equals("cancelled")||phase.equals("apk-ready")||phase.equals("install-permission")||phase.equals("installing")||phase.equals("install-requested")||phase.equals("waiting-approval")||phase.equals("restarting")?true:nativeMode;}private R2UpdateVisibility223(){}}

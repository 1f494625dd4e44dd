/*
 * Computes the update card's scale and position from the screen size, density and safe insets,
 * using a fixed logical canvas of 840x360 in landscape or 520x430 in portrait.
 */
package hu.branolio.mobile;

final class R2ProgressLayout220{final float logicalWidth;final float width;final float height;final float left;final float top;
 /**
  * Sizes under 1, density at or below 0, negative insets, or insets taking the whole width or
  * height throw.
  */
 final float scale;final boolean portrait;R2ProgressLayout220(int screenWidth,int screenHeight,float density,int safeLeft,int safeTop,int safeRight,int safeBottom){if(screenWidth<1||screenHeight<1||density<=0||safeLeft<0||safeTop<0||safeRight<0||safeBottom<0||safeLeft+safeRight>=screenWidth||safeTop+safeBottom>=screenHeight)throw new IllegalArgumentException("UPDATE_LAYOUT");
 // For 2400x1080 at density 3 with no insets, the scale is min(3, 2.343, 2.4)=2.343. That gives a
 // card of about 1968x843 at left 216 and top 118.
 float availableWidth=screenWidth-safeLeft-safeRight,availableHeight=screenHeight-safeTop-safeBottom;portrait=availableWidth<availableHeight;logicalWidth=portrait?520f:840f;float logicalHeight=portrait?430f:360f,widthScale=availableWidth*(portrait?.90f:.82f)/logicalWidth,heightScale=availableHeight*(portrait?.88f:.80f)/logicalHeight;scale=Math.min(density,Math.min(widthScale,heightScale));width=logicalWidth*scale;height=logicalHeight*scale;left=safeLeft+(availableWidth-width)/2f;top=safeTop+(availableHeight-height)/2f;}}

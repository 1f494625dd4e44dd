/*
 * Declares the Java side of a JNI bridge: the static initializer loads the r2unity_session native
 * library when the class is first used, and every member is a static native method whose work
 * happens in that library. Because Java runs a class initializer before any static method of the
 * class, no native call can reach the library before it is loaded. Text such as names, passwords
 * and chat goes across as raw byte arrays, and ids, slots and counts go across as ints and longs.
 * Results come back as booleans, ints, int arrays, byte arrays or Strings, and no Java-side state
 * is kept.
 */
package hu.branolio.mobile;

import android.content.res.AssetManager;

/** JNI bridge into the r2unity_session native library. */
public final class ClientNative {
    static { System.loadLibrary("r2unity_session"); }
    /**
     * The private constructor leaves only the static native entry points usable; no instance is
     * ever created.
     */
    private ClientNative() {}

    /**
     * From here on each declaration only states the JNI signature; the argument meanings and
     * results are defined by the native library.
     */
    public static native boolean check();
    public static native boolean whisper(byte[] name, byte[] text);
    public static native boolean sendChat(int channel, byte[] text);
    public static native int voiceStatus();
    public static native boolean voiceSend(int endpoint, byte[] pcm);
    public static native byte[] voiceRead();
    public static native String systems();
    public static native boolean systemAction(String action, int[] numbers);
    public static native String chat();
    public static native int chatRevision();
    public static native String inventory();
    public static native int inventoryRevision();
    public static native String emotions();
    public static native String quest();
    public static native String letters();
    public static native String quickSlots();
    public static native String skills();
    public static native String party();
    public static native boolean movementReady();
    public static native String movementWindow();
    public static native boolean move(int x, int y, float depth, boolean run);
    public static native String shop();
    public static native String offlineShop();
    public static native boolean closeShop();
    public static native boolean target(int id);
    public static native boolean attack(int id);
    public static native boolean interact();
    public static native boolean interactTarget(int id);
    public static native boolean pickup();
    public static native boolean buyShop(int slot, int count);
    public static native boolean buyShopBulk(int server, int amount, int language, int server2);
    public static native boolean sellShop(int npc, int family, int slot, long item, long count);
    public static native boolean voiceMode(int endpoint);
    public static native boolean moveItem(int source, int destination, int family, long slot, long amount);
    public static native boolean useItem(int server, int target);
    public static native boolean openQuest(int mode, int delay);
    public static native boolean questAnswer(int answer, int retry);
    public static native boolean questInput(int retry, byte[] text);
    public static native boolean partyAction(int action, String nick, int server);
    /**
     * The AssetManager is handed to native code together with an asset path, so packaged assets
     * are read on the native side.
     */
    public static native int[] icon(AssetManager m, String path);
    public static native boolean select(int encoded);
    public static native boolean useSkill(int id);
    public static native boolean performEmotion(int index, int server);
    public static native boolean restart();
    /**
     * Same arguments as move, but the result comes back as a String rather than a boolean.
     */
    public static native String moveChecked(int x, int y, float depth, boolean run);
    public static native void worldPrepared();
    public static native boolean useItemChecked(int source, int destination, int family, long item);
    public static native boolean createCharacter(int category, int server, byte[] name);
    public static native boolean createStarter(int server, int category, byte[] name, int hair, int face, int haircut);
    public static native boolean deleteCharacter(int server, long id, byte[] password);
    public static native boolean login(byte[] account, byte[] password, byte[] totp);
    /**
     * Mixes a Java String name with a byte-array password and an int array of colours in one call.
     */
    public static native boolean offlineManage(int mode, int index, String name, byte[] password, int[] colors);
    public static native boolean offlineShopAction(int mode, String name, int quantity);
    public static native void disconnect();
    public static native boolean language(int server);
    public static native String actionStatus();
    public static native String tick();
}

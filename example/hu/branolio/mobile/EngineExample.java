package hu.branolio.mobile;

import android.app.Activity;
import android.content.res.AssetManager;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start, a stand-in for the game engine (which does not run here): from an
 * activity in place of the engine's player activity it calls the plug-in as the engine does and
 * prints what each call returned. Run: see README ("Start").
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /** Stands in for the engine's player activity. */
    public static final class PlayerActivity extends Activity { }

    private static String again(Callable<String> call, Predicate<String> done) throws Exception {
        String answer = call.call();
        for (int i = 0; i < 300 && !done.test(answer); i++) { Thread.sleep(20); answer = call.call(); }
        return answer;
    }

    @Test public void run() throws Exception {
        Activity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        AssetManager assets = player.getAssets();
        UnityAssetsNative.setup(assets, player.getFilesDir().getPath());
        R2AndroidScreen.apply(player);
        ShadowLooper.idleMainLooper();
        System.out.println("screen: " + R2AndroidScreen.snapshot());
        R2MobileUpdate.begin(player);
        String state = "checking";
        for (int i = 0; i < 600 && state.matches("checking|download|verify|applying"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            state = new JSONObject(R2MobileUpdate.snapshot()).getString("state");
        }
        System.out.println("update: " + R2MobileUpdate.snapshot());
        System.out.println("questPage: " + UnityAssetsNative.questPage(assets,
            "[LC;1][ENTER]Verd meg a(z) [MN;101] bandáját, és hozd el a(z) [IN;1150] fegyvert![QUESTION 1;[LC;2]|2;Mégsem]"));
        System.out.println("itemDescription: " + again(() -> UnityAssetsNative.itemDescription(assets, 1150,
            "{\"count\":1,\"sockets\":[0,0,0],\"attributes\":[]}"), s -> !s.contains("folyamatban")));
        System.out.println("inventoryFacts: " + again(() -> UnityAssetsNative.inventoryFacts(assets,
            "{\"items\":[{\"window\":1,\"cell\":0,\"vnum\":1150},{\"window\":1,\"cell\":1,\"vnum\":979112,\"flags\":0}]}"),
            s -> s.endsWith("\"ready\":true}")));
        System.out.println("rankTitle: " + UnityAssetsNative.rankTitle(100_000, "en"));
    }
}

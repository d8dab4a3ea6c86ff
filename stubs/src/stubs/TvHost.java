/*
 * Stand-in for the TV that runs the app: the README's start command. It starts the store
 * stand-in on the sample store in stubs/store and the device stand-in (adbd), turns USB debugging
 * on, runs MainActivity in Robolectric, the app's host here, until the catalog and the
 * announcements have loaded, and prints what the home screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvaza.adbstore.MainActivity;
import com.selvaza.adbstore.R;
import com.squareup.picasso.PicassoProvider;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvHost {

    @Test
    public void run() throws Exception {
        try (StoreServer store = new StoreServer(Paths.get("stubs/store"), 0).useAsProxy();
             AdbDaemon adbd = new AdbDaemon(Paths.get("target/adbd"))) {
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Global.ADB_ENABLED, 1);
            Robolectric.setupContentProvider(PicassoProvider.class);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView marquee = activity.findViewById(R.id.marquee_text);
            RecyclerView grid = activity.findViewById(R.id.app_grid);
            waitFor(() -> !activity.getAppList().isEmpty() && marquee.getText().length() > 0);
            System.out.println("date:    " + ((TextView) activity.findViewById(R.id.date_text)).getText());
            System.out.println("marquee: " + marquee.getText());
            for (int i = 0; i < grid.getChildCount(); i++) {
                View card = grid.getChildAt(i);
                System.out.println("card:    " + ((TextView) card.findViewById(R.id.app_title)).getText()
                        + (card.findViewById(R.id.installed_icon).getVisibility() == View.VISIBLE ? "  [installed]" : "")
                        + (card.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE ? "  [downloading]" : "")
                        + (card.hasFocus() ? "  [focused]" : ""));
            }
        }
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not get there within 10 s");
    }
}

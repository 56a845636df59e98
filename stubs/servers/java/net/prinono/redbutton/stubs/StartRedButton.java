/*
 * The start command (see the README): starts both stand-in servers, runs the launcher
 * PromotionOverviewActivity on Robolectric until the overview shows, saves a screenshot to
 * target/redbutton-overview.png and prints what the screen shows. Not part of the test run.
 */
package net.prinono.redbutton.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.prinono.redbutton.R;
import net.prinono.redbutton.activity.PromotionOverviewActivity;
import net.prinono.redbutton.data.scheduler.Promotion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRedButton {

    private static final String SCREENSHOT = "target/redbutton-overview.png";

    @Rule
    public StandIns servers = new StandIns();

    @Test
    public void start() throws IOException {
        PromotionOverviewActivity activity = Robolectric.buildActivity(PromotionOverviewActivity.class).setup().get();
        Host.runServices();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        GridView grid = (GridView) activity.findViewById(R.id.promotion_grid);
        System.out.println("Splash logo: " + (activity.findViewById(R.id.splash_logo).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        Object placeholder = activity.getResources().getDrawable(R.drawable.placeholder, null).getConstantState();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView tile = (ImageView) grid.getChildAt(i);
            Promotion promotion = (Promotion) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
            boolean loaded = tile.getDrawable() != null && tile.getDrawable().getConstantState() != placeholder;
            System.out.println("Promotion: " + promotion.getName() + " (" + (loaded ? "image loaded" : "placeholder") + ")");
        }
        System.out.println("Screenshot: " + SCREENSHOT);
    }
}

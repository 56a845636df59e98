package net.prinono.redbutton.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.prinono.redbutton.R;
import net.prinono.redbutton.fragment.PromotionOverviewFragment;

/**
 * The launcher: hosts the promotion overview, and the screens it opens, in overview_layout.
 */
public class PromotionOverviewActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overview);
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.overview_layout, new PromotionOverviewFragment()).commit();
    }
}

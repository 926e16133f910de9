package net.pelratra.android.townshop_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TextView;

import app.game.GameTicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void shippedLicenceSettingShowsTheRefusalAndStartsNothing() {
        GameRun.reset();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.licence_refused), shown.getText().toString());
        assertNull(GameTicker.getInstance().getCurrent());
        assertNull(app.game2.GameScreen.boardView);
    }
}

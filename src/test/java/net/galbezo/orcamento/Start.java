/*
 * Prints, rather than asserts, what a launched MainActivity shows: the URL its WebView loaded,
 * whether the progress bar is shown and, if open, the prompt's title and both button labels. It
 * reuses MainActivityTest.web to find the WebView, so both classes depend on the same view layout.
 * Unlike MainActivityTest, it starts no server process.
 */
package net.galbezo.orcamento;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (mvn test leaves it out; mvn -q test -Dtest=Start runs it): with Robolectric
 * as the Android host, it installs the manifest's startup provider (the host's part), launches
 * MainActivity as the launcher does and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() {
        Robolectric.setupContentProvider(InitializationProvider.class, "net.galbezo.orcamento.androidx-startup");
        WebView web = MainActivityTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        System.out.println("WebView loads: " + shadowOf(web).getLastLoadedUrl());
        // isShown is true only when the bar and all its ancestors are visible and attached to a
        // window.
        System.out.println("Progress bar shown: " + ((ViewGroup) web.getParent()).getChildAt(0).isShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
}

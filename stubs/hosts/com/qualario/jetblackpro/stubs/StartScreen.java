package com.qualario.jetblackpro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.jetblackpro.onlineservice.oauth2.StravaOauth2;
import com.qualario.jetblackpro.onlineservice.oauth2.TrainingPeaksOAuth2;
import com.qualario.jetblackpro.rest.RestClient;
import com.ralrevio.connector.util.ant.ANTChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The program's start (not a test; run with mvn -B test -Dtest=StartScreen): starts the backend,
 * S3, Strava and TrainingPeaks stand-ins, launches the manifest's MAIN/LAUNCHER activity as a
 * user's tap would, runs the services it starts and follows the screens it opens, then prints the
 * text on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer();
        backend.start();
        RestClient.BASE_URL = backend.url();
        S3Server s3 = new S3Server(Files.createTempDirectory("s3").toFile());
        s3.start();
        OnlineServiceServer onlineServices = new OnlineServiceServer();
        onlineServices.start();
        StravaOauth2.BASE_URL = onlineServices.stravaUrl();
        TrainingPeaksOAuth2.OAUTH_URL = onlineServices.trainingPeaksOAuthUrl();
        TrainingPeaksOAuth2.API_URL = onlineServices.trainingPeaksApiUrl();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The phone's ANT radio: the ANT and ANT+ service apps are installed.
            for (String antService : new String[]{ANTChecker.PKG_ANT_SERVICE, ANTChecker.PKG_ANTPLUS_SERVICE}) {
                PackageInfo antServiceInfo = new PackageInfo();
                antServiceInfo.packageName = antService;
                shadowOf(app.getPackageManager()).installPackage(antServiceInfo);
            }
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // At most five screens are followed, each only through the next activity the one
            // before it started.
            for (int screens = 0; intent != null && screens < 5; screens++) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                runStartedServices(app);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot target/screen.png " + screen.getWidth() + "x" + screen.getHeight());
        } finally {
            onlineServices.shutdown();
            s3.shutdown();
            backend.shutdown();
        }
    }

    /**
     * Runs the started services in order, as the system would, and what they post to the main
     * thread.
     */
    private static void runStartedServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                // On a device an IntentService handles each intent on its own worker thread; here
                // onHandleIntent runs at once on this thread, and the service is destroyed right
                // after.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                // Every start gets flags 0 and start id 1, while the system gives each start
                // request a new id.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

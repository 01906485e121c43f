package com.tordenor.nct127chainmvsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays the host's part for the screens under Robolectric: AudioService and AudioCacheService are
 * real services that bindService connects to, and started service intents are delivered to the
 * real services (one instance per class, an IntentService's work done on the calling thread).
 */
class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class, so every intent for a class reaches the same instance, as a
     * started service would.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with each delivery, so the first onStartCommand gets 1.
     */
    private int startId;

    /** Call before the screen starts, so that its bindService calls connect. */
    ScreenHost() {
        // Without this shadow, intents passed to bindService would also be delivered as started
        // intents.
        if (!(Shadow.extract(app.getBaseContext()) instanceof BindRecorder)) {
            throw new IllegalStateException("robolectric.properties must name ScreenHost$BindRecorder in shadows");
        }
        // The player is bound under several actions, so it is the default; the cache by its intent.
        Intent player = new Intent(app, AudioService.class);
        // Registered by component, so binding under any action reaches the player.
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache is registered for this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** Builds the screen through its whole start and lets the host settle. */
    <T extends Activity> T start(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

    /** The texts of each row the screen's list shows, joined by " | ". */
    static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        // The recycler's first child holds one child view per row shown.
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only visible, non-empty texts are kept; a TextView is not searched further.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate only; started intents come through deliverStartedServices.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers the started intents; returns how many there were. */
    int deliverStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each bound intent is removed once skipped, so it is not skipped again.
            if (BindRecorder.bound.remove(intent)) {
                continue;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection on the test thread,
                // not a worker thread.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                try {
                    work.invoke(service, intent);
                } catch (InvocationTargetException e) {
                    // Rethrows the service's own exception rather than the reflection wrapper.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            count++;
        }
        return count;
    }

    /**
     * Runs the main looper and delivers started intents until a few quiet rounds pass, giving
     * background tasks time to post back.
     */
    void settle() throws Exception {
        int quiet = 0;
        // Five quiet rounds in a row, each with a 20 ms pause, so at least about 100 ms pass with
        // nothing new; any new work starts the count again.
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            if (deliverStartedServices() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                Thread.sleep(20);
            } else {
                quiet = 0;
            }
        }
    }

    /**
     * Robolectric lists bound intents among the started ones; this shadow notes them so that the
     * host does not start them. src/test/resources/robolectric.properties adds it to every test.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindRecorder extends ShadowContextImpl {

        /**
         * Compared by identity: the same Intent object turns up in the started list.
         */
        static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            // Noted before super, since super lists the intent among the started ones.
            bound.add(service);
            return super.bindService(service, connection, flags);
        }
    }
}

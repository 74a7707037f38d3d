/*
 * Base class for the AudioCacheService tests. Before each test it registers one receiver for every
 * AudioCache broadcast and creates the service through Robolectric; after the test it destroys the
 * service and unregisters. Tests send commands with command, run the helper services the service
 * starts with runStartedServices, and read broadcasts with received or awaitBroadcast, which idle
 * the main looper first so that queued local broadcasts are delivered.
 */
package com.dratebex.radiomaduari;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests: it delivers commands to AudioCacheService, runs the helper
 * services that it starts, and collects the AudioCache broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestHost
{
    /**
     * Shared by every action and extra name in these tests.
     */
    static final String PREFIX = "com.dratebex.radiomaduari.";
    Application application;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Every matching broadcast in arrival order; awaitBroadcast removes what it returns, while
     * received leaves the list as it is.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    /**
     * One controller per helper class name, created on the first start and reused afterwards.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Shared counter, so every startCommand, whether to the service or to a helper, gets a new
     * start id.
     */
    private int startId;

    @Before
    public void setUpHost()
    {
        application = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"})
        {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Broadcasts that add CATEGORY_DEFAULT reach only a filter that declares it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // Only created, not started, so each test sends its own commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * LocalBroadcastManager is a static instance that outlives the test, so the receivers are
     * unregistered here.
     */
    @After
    public void tearDownHost()
    {
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
    }

    static Intent intent(String action, String... extras)
    {
        Intent intent = new Intent(PREFIX + action);
        // Extras come in name and value pairs: intent("X", "A", "1") puts PREFIX + "extra.A" =
        // "1", and an odd count throws ArrayIndexOutOfBoundsException at the last name.
        for (int index = 0; index < extras.length; index += 2)
        {
            intent.putExtra(PREFIX + "extra." + extras[index], extras[index + 1]);
        }
        return intent;
    }

    void command(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Delivers every service start since the last call, as Android would: a service that runs
     * already gets the intent in the same instance.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException
    {
        Intent started;
        // getNextStartedService takes the intent off Robolectric's queue, so each start is
        // delivered once.
        while ((started = shadowOf(application).getNextStartedService()) != null)
        {
            String className = started.getComponent().getClassName();
            if (!helpers.containsKey(className))
            {
                // The class is loaded by the component's class name, and the unchecked cast
                // assumes it is a Service.
                helpers.put(className, Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create());
            }
            helpers.get(className).withIntent(started).startCommand(0, ++startId);
        }
    }

    /**
     * Plays Android's part until the broadcast arrives, and takes it from the received ones.
     */
    Intent awaitBroadcast(String name) throws Exception
    {
        // 1000 rounds with a 10 ms sleep give up after about ten seconds plus the time the
        // services take.
        for (int round = 0; round < 1000; round++)
        {
            runStartedServices();
            List<Intent> matching = received(name);
            if (!matching.isEmpty())
            {
                // Removing it lets a later wait for the same name find the next broadcast.
                received.remove(matching.get(0));
                return matching.get(0);
            }
            // The sleep gives work on other threads time to post its result.
            Thread.sleep(10);
        }
        fail("No broadcast " + name);
        // fail throws, so this return only satisfies the method's return type.
        return null;
    }

    List<Intent> received(String name)
    {
        // LocalBroadcastManager delivers through a main-thread handler, so idling the main looper
        // first runs any pending delivery into received.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received)
        {
            if ((PREFIX + "AudioCache.broadcast." + name).equals(intent.getAction()))
            {
                matching.add(intent);
            }
        }
        return matching;
    }
}

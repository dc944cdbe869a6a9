/*
 * Tests NotificationService's command handling. A start with no intent or no action returns not
 * sticky and stops the service, and removenotification clears the stored listening state before
 * stopping.
 */
package com.dravilix.whistlephonefinder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.dravilix.whistlephonefinder.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void startWithoutIntentOrActionStopsTheService() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // The platform can deliver a null intent when it restarts a service, so the service must
        // handle one.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void removeNotificationClearsTheStoredState() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        AppPrefs.setState(service, true);
        // The state is set to true first, so the reset to false can be seen.
        service.onStartCommand(new Intent().setAction("com.dravilix.whistlephonefinder.action.removenotification"), 0, 1);
        assertFalse(AppPrefs.getState(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

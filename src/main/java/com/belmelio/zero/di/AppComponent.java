/*
 * Fills the @Inject fields of the VPN activity and service by reflection, from a fixed map of
 * types to objects that holds only the default EventBus. get builds one shared instance lazily
 * under the class lock and never reads its Application argument. Injection walks each class from
 * the target's own class up to Object, so inherited fields are filled too. A field whose exact
 * declared type has no entry fails with IllegalStateException.
 */
package com.belmelio.zero.di;

import android.app.Application;

import com.belmelio.zero.activities.PrepareVpnActivity;
import com.belmelio.zero.services.AFZeroVpnService;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The zero module's object graph: fills the @Inject fields of its activity and service (the event
 * bus). One instance per application.
 */
public final class AppComponent {

    private static AppComponent sInstance;

    private final Map<Class<?>, Object> provided = new HashMap<>();

    private AppComponent() {
        provided.put(EventBus.class, EventBus.getDefault());
    }

    public static synchronized AppComponent get(Application application) {
        if (sInstance == null) {
            sInstance = new AppComponent();
        }
        return sInstance;
    }

    public void inject(PrepareVpnActivity activity) {
        injectMembers(activity);
    }

    public void inject(AFZeroVpnService service) {
        injectMembers(service);
    }

    private void injectMembers(Object target) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    // The lookup uses the exact declared type, so a field declared as a supertype
                    // or interface of EventBus finds nothing and fails.
                    Object value = provided.get(field.getType());
                    if (value == null) {
                        throw new IllegalStateException("Nothing provides " + field.getType().getName());
                    }
                    try {
                        field.setAccessible(true);
                        field.set(target, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Can't inject " + field, e);
                    }
                }
            }
        }
    }
}

package com.dranevo.shoot;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import standin.CameraStandIn;

/**
 * Starts ShootActivity as the system does, on the camera stand-in. Each start is a new app
 * process: the static state that CameraController and ShootActivity keep for the process goes
 * back to how the classes load it.
 */
final class ShootScreen {

    private static final Map<Field, Object> LOADED = new HashMap<>();

    private ShootScreen() {
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dranevo.shoot", ShootActivity.class.getName());
    }

    /** A started app whose intro has been seen, so the first start's intro stays out of the way. */
    static ActivityController<ShootActivity> start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firststart", false).putInt("installedversion", 1).commit();
        return start(launcher());
    }

    static ActivityController<ShootActivity> start(Intent intent) {
        newProcess();
        ActivityController<ShootActivity> controller = Robolectric.buildActivity(ShootActivity.class, intent).create();
        // The camera thread takes the cameras the device reports before onResume reads them.
        CameraStandIn.settle();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // The preview surface becomes available, the camera opens and frames arrive.
        CameraStandIn.run(1000);
        return controller;
    }

    /** Call before a test first touches CameraController or ShootActivity. */
    static void newProcess() {
        try {
            for (Class<?> type : new Class<?>[] {CameraController.class, ShootActivity.class}) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        if (!LOADED.containsKey(field)) {
                            LOADED.put(field, field.get(null));
                        }
                        field.set(null, LOADED.get(field));
                    }
                }
            }
            Field cache = CameraController.class.getDeclaredField("characteristicsCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

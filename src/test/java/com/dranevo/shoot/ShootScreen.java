package com.dranevo.shoot;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CameraStandIn;

/**
 * Starts ShootActivity as the system does, on the camera stand-in. Each start is a new app
 * process: the static state that CameraController and ShootActivity keep for the process goes
 * back to how the classes load it.
 */
final class ShootScreen {

    /**
     * Holds the value each static field had the first time newProcess saw it. That is the loaded
     * value, as long as newProcess runs before anything changes the field.
     */
    private static final Map<Field, Object> LOADED = new HashMap<>();

    private ShootScreen() {
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dranevo.shoot", ShootActivity.class.getName());
    }

    /** A started app whose intro has been seen, so the first start's intro stays out of the way. */
    static ActivityController<ShootActivity> start() {
        // firststart false and installedversion 1 keep both the intro and the new-version dialog
        // from showing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firststart", false).putInt("installedversion", 1).commit();
        return start(launcher());
    }

    static ActivityController<ShootActivity> start(Intent intent) {
        // The reset comes before the activity is built, so the activity sees the statics as
        // freshly loaded.
        newProcess();
        // The activity is only created at first, so CameraStandIn.settle runs between onCreate and
        // onResume.
        ActivityController<ShootActivity> controller = Robolectric.buildActivity(ShootActivity.class, intent).create();
        // The camera thread takes the cameras the device reports before onResume reads them.
        CameraStandIn.settle();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // The preview surface becomes available, the camera opens and frames arrive.
        CameraStandIn.run(1000);
        return controller;
    }

    /** A finger going down on (or up from) the middle of the view. */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view. Before layout, width and height are 0, so the
        // touch lands at 0,0.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** The files in the capture folder (DCIM/Camera, which earlier tests may have filled) ending so. */
    static List<File> captures(String ending) {
        File[] files = CameraController.captureDirectory.listFiles((dir, name) -> name.endsWith(ending));
        // listFiles returns null when the folder does not exist. That case is read as empty, and
        // the list returned is a copy the caller may change.
        return new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
    }

    /** Call before a test first touches CameraController or ShootActivity. */
    static void newProcess() {
        try {
            for (Class<?> type : new Class<?>[] {CameraController.class, ShootActivity.class}) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Final statics cannot be set and are left as they are.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        // Only the first sight is recorded. Later calls put back that first value,
                        // not the value the last test left.
                        if (!LOADED.containsKey(field)) {
                            LOADED.put(field, field.get(null));
                        }
                        field.set(null, LOADED.get(field));
                    }
                }
            }
            // Restoring a field brings back only the reference. The map's entries would carry over
            // between starts, so it is emptied here.
            Field cache = CameraController.class.getDeclaredField("characteristicsCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A reflection failure, such as a renamed field, fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks a menu, details-pane or list item that is on screen and enabled, as a tap on it does,
     * then lets a second of device time pass.
     */
    static void click(View view) {
        // A view a user could not tap fails the test, with its resource name and the reason.
        if (!view.isShown() || !view.isClickable()) {
            throw new AssertionError(view.getResources().getResourceEntryName(view.getId())
                    + (view.isShown() ? " is disabled" : " is not on screen"));
        }
        view.performClick();
        // One second of device time lets the effects of the click reach the preview request and
        // the screen.
        CameraStandIn.run(1000);
    }

    /** Opens the menu with a one-finger swipe to the right on the preview and clicks one of its items. */
    static void menu(ShootActivity activity, int item) {
        // A one-finger swipe of 290 px to the right over 200 ms opens the menu.
        swipe(activity.findViewById(R.id.camera_preview), 1, 290, 200);
        click(activity.findViewById(item));
    }

    /**
     * Puts {@code fingers} fingers on the view one after another, moves them all {@code dx} px
     * sideways in {@code millis}, lifts them again, and lets a second of device time pass.
     */
    static void swipe(View view, int fingers, float dx, long millis) {
        long down = SystemClock.uptimeMillis();
        float[] at = new float[fingers * 2];
        float[] moved = new float[fingers * 2];
        for (int i = 0; i < fingers; i++) {
            // A leftward swipe starts at 10 - dx, so it ends at x = 10. For example, dx = -290
            // starts at 300. A rightward swipe starts at 10.
            at[2 * i] = dx > 0 ? 10 : 10 - dx;
            moved[2 * i] = at[2 * i] + dx;
            // The fingers are stacked 40 px apart from y = 100 and never move vertically.
            at[2 * i + 1] = moved[2 * i + 1] = 100 + 40 * i;
        }
        view.dispatchTouchEvent(motion(down, down, MotionEvent.ACTION_DOWN, at[0], at[1]));
        for (int n = 2; n <= fingers; n++) {
            // Finger n goes down as pointer index n - 1, shifted into the action's index bits. The
            // event carries only the first n fingers.
            view.dispatchTouchEvent(motion(down, down, MotionEvent.ACTION_POINTER_DOWN
                    | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, Arrays.copyOf(at, 2 * n)));
        }
        // All fingers move in one event at down + millis, so the gesture lasts millis.
        view.dispatchTouchEvent(motion(down, down + millis, MotionEvent.ACTION_MOVE, moved));
        // Fingers lift in reverse order, so each lifting finger is the last pointer of its event.
        for (int n = fingers; n >= 2; n--) {
            view.dispatchTouchEvent(motion(down, down + millis, MotionEvent.ACTION_POINTER_UP
                    | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, Arrays.copyOf(moved, 2 * n)));
        }
        // The first finger lifts last, with ACTION_UP, which ends the gesture.
        view.dispatchTouchEvent(motion(down, down + millis, MotionEvent.ACTION_UP, moved[0], moved[1]));
        CameraStandIn.run(1000);
    }

    /** A touch screen event with one finger at each x, y pair. */
    static MotionEvent motion(long downTime, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 to count - 1 match the pointer indices used in the actions.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The source is the touchscreen with precision 1, so the view treats the event as a finger
        // touch.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** What the preview request asks the camera for now. */
    static <T> T asked(ShootActivity activity, CaptureRequest.Key<T> key) {
        // This reads the preview request builder directly, so it shows what the next preview
        // request will carry.
        return activity.cameraController.requestBuilder.get(key);
    }

    /** The override list as the user reads it: each row's key and text, top to bottom. */
    static String list(ShootActivity activity) {
        StringBuilder text = new StringBuilder();
        for (View row : rows(activity)) {
            text.append(text.length() > 0 ? ", " : "").append(row.getTag()).append(' ')
                    .append(((TextView) row.findViewById(R.id.override_list_item_text)).getText());
        }
        return text.toString();
    }

    /** The rows of the override list on screen, top to bottom (a removed row slides out and stays). */
    static List<View> rows(ShootActivity activity) {
        ViewGroup list = activity.findViewById(R.id.override_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only visible rows overlapping the list horizontally count. A row slid out past
            // either edge is left out.
            if (row.getVisibility() == View.VISIBLE && row.getX() + row.getWidth() > 0 && row.getX() < list.getWidth()) {
                rows.add(row);
            }
        }
        // Child order need not match screen order, so rows are sorted top to bottom by y.
        rows.sort(Comparator.comparing(View::getY));
        return rows;
    }
}

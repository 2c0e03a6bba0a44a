package com.velrotor.amaptrack.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The uni-app runtime's part, under Robolectric: it starts the entry activity, creates each module
 * that package.json registers, hands it a page instance over that activity, calls @UniJSMethod
 * methods by name with JS values, and forwards the activity's resume and permission results.
 * With a PrintStream it prints what reaches JS.
 */
public class UniRuntime {
    /**
     * setup() takes the activity through create, start and resume, as for a launched app.
     */
    public final ActivityController<PandoraEntryActivity> controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
    public final PandoraEntryActivity activity = controller.get();
    public final List<Map.Entry<String, Map<String, Object>>> globalEvents = new ArrayList<>();
    private final Map<String, UniModule> mModules = new LinkedHashMap<>();
    private final PrintStream mOut;

    /**
     * A JS function handed to a module: invoke fires it once and releases it, as the runtime does.
     */
    public class Callback implements UniJSCallback {
        public final List<Object> values = new ArrayList<>();
        private final String mName;
        private boolean mReleased = false;

        public Callback(String name) {
            mName = name;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            mReleased = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Values arriving after invoke are ignored, as a released JS function receives nothing
            // more.
            if (!mReleased) {
                values.add(data);
                print("  " + mName + " <- " + JSON.toJSONString(data));
            }
        }

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    public UniRuntime(PrintStream out) throws Exception {
        mOut = out;
        AbsSDKInstance instance = new AbsSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                globalEvents.add(new AbstractMap.SimpleEntry<>(eventName, params));
                print("  global " + eventName + " <- " + JSON.toJSONString(params));
            }
        };
        // package.json is read relative to the working directory, so tests must run from the
        // module root. Only entries of type module are created; all others are skipped.
        String packageJson = new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8);
        for (Object plugin : JSON.parseObject(packageJson).getJSONObject("_dp_nativeplugin")
                .getJSONObject("android").getJSONArray("plugins")) {
            JSONObject entry = (JSONObject) plugin;
            if ("module".equals(entry.getString("type"))) {
                UniModule module = (UniModule) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
                // Every module shares this one page instance, so global events from any module
                // land in globalEvents.
                module.mUniSDKInstance = instance;
                mModules.put(entry.getString("name"), module);
            }
        }
    }

    /**
     * Calls a module's @UniJSMethod as JS does: JSON values are cast to the parameter types, a
     * Callback stands for a JS function. Gives what the method returns to JS.
     */
    public Object call(String module, String method, Object... args) throws Exception {
        // Methods are matched by name and argument count only, and the first match found is
        // called.
        for (Method candidate : mModules.get(module).getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)
                    && candidate.getParameterCount() == args.length) {
                Object[] params = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // TypeUtils turns JSON values into the declared types, such as an Integer into
                    // long or a JSONObject into the parameter's class. Callbacks pass through
                    // untouched.
                    params[i] = args[i] instanceof UniJSCallback ? args[i]
                            : TypeUtils.cast(args[i], candidate.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                // A copy, so printing can show callback names without changing what the method
                // receives.
                Object[] shown = args.clone();
                for (int i = 0; i < shown.length; i++) {
                    shown[i] = shown[i] instanceof Callback ? "function " + ((Callback) shown[i]).mName : shown[i];
                }
                print(module + "." + method + JSON.toJSONString(shown));
                Object result = candidate.invoke(mModules.get(module), params);
                if (candidate.getReturnType() != void.class) {
                    print("  = " + JSON.toJSONString(result));
                }
                return result;
            }
        }
        throw new NoSuchMethodException(module + "." + method + " with " + args.length + " arguments");
    }

    /**
     * The user leaves the app and comes back, e.g. from a settings page.
     */
    public void resume() {
        // The controller moves only the activity; modules are told of the resume separately, as
        // the runtime does.
        controller.pause().resume();
        for (UniModule module : mModules.values()) {
            module.onActivityResume();
        }
    }

    /**
     * The user answers the activity's last permission request.
     */
    public void answerPermissionRequest(boolean grant) {
        // Expects a permission request to have been made. Every requested permission gets the same
        // answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granting in the shadow application lets later checkSelfPermission calls see the
            // grant; a denial leaves the state as it was.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        print("user " + (grant ? "grants " : "denies ") + String.join(", ", request.requestedPermissions));
        forwardPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void forwardPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : mModules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The GPS device reports a fix at time (milliseconds) through Robolectric's LocationManager;
     * the clock moves on a second and listeners on other threads get real time to take it.
     */
    public void feedFix(double latitude, double longitude, long time) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Moves the clock one second and runs due main-thread tasks. The sleep gives the SDK's own
        // threads real time, and the second idle runs what they posted back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    public void print(String line) {
        if (mOut != null) {
            mOut.println(line);
        }
    }
}

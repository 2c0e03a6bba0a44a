package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's entry Activity, the host app's main screen. The plugin only
 * names it as the target of its notifications' tap intents.
 */
public class PandoraEntryActivity extends Activity {
}

package com.android.hdhe.uhf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Robolectric is the app's host here: it launches MainActivity as the launcher does and
 * ISO18000_6C by its intent, on the stand-in reader module in stubs/ (tags from -Duhf.tags), prints
 * the labels each screen shows and closes them. Run with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		open(new Intent(context, ISO18000_6C.class));
	}

	private static void open(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		StringBuilder labels = new StringBuilder();
		collect(controller.get().getWindow().getDecorView(), labels);
		System.out.println(screen.getSimpleName() + ":" + labels);
		controller.pause().stop().destroy();
	}

	private static void collect(View view, StringBuilder labels) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence label = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (label != null && label.length() > 0) {
				labels.append(" [").append(label).append(']');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), labels);
			}
		}
	}
}

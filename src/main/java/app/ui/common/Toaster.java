package app.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Process-wide toast helper. init must run before getInstance.
 * All toasts are posted to the handler.
 */
public class Toaster {
	public static Toaster instance;

	public final Context context;
	public final Handler handler;

	public Toaster(Context context) {
		this.context = context;
		// The Handler has no Looper argument, so it binds to the thread that calls init. Messages
		// are shown on that thread.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// what 0 shows msg.obj as text, with arg1 used as the Toast duration constant.
					case 0: {
						Toast.makeText(Toaster.this.context, (String) msg.obj, msg.arg1).show();
						break;
					}
					// what 1 is always a long toast. A String is shown as is, an Integer is
					// resolved as a string resource, and anything else shows empty text.
					case 1: {
						String resName = "";
						Toast toast = Toast.makeText(Toaster.this.context, "", Toast.LENGTH_LONG);
						if (msg.obj instanceof String) {
							resName = (String) msg.obj;
						} else if (msg.obj instanceof Integer) {
							resName = Toaster.this.context.getString((Integer) msg.obj);
						}
						toast.setText(resName);
						toast.show();
						break;
					}
				}
			}
		};
	}

	public static Toaster getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Toaster has not been inited.");
		}
		return instance;
	}

	/**
	 * Binds the helper to the given application; each application start binds it anew.
	 */
	public static void init(Context context) {
		instance = new Toaster(context);
	}

	public void showLong(Object text) {
		// Context.MODE_PRIVATE is 0, so it sets what to 0 here, but that is immediately replaced
		// by 1.
		Message msg = Message.obtain(handler, Context.MODE_PRIVATE, text);
		msg.what = 1;
		msg.sendToTarget();
	}

	public void showShort(Object text) {
		if (text == null) {
			return;
		}
		showWithDuration(text, Toast.LENGTH_SHORT);
	}

	/**
	 * The duration goes straight to Toast.makeText, so it must be LENGTH_SHORT or LENGTH_LONG.
	 */
	public void showWithDuration(Object text, int duration) {
		if (text == null) {
			return;
		}
		if (text instanceof Integer) {
			// Resource ids are resolved here so the handler's case 0 always receives a String.
			text = context.getString((Integer)text);
		}
		Message msg = Message.obtain(handler, Context.MODE_PRIVATE, text);
		msg.what = 0;
		msg.arg1 = duration;
		msg.sendToTarget();
	}
}

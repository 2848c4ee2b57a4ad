/*
 * Passes each message, on the main looper, to a listener that the handler reaches only through a
 * weak reference; once that listener is collected, messages that still arrive are dropped without
 * error.
 */
package info.plus.dental;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler on the main looper that hands each message to the object it holds weakly,
 * so a finished activity or fragment is not kept alive by a pending message.
 */
public class WeakReferenceHandler extends Handler
{
	public interface ObjectHandlerMessage
	{
		void handleMessage(Message p_message);
	}

	private final WeakReference<ObjectHandlerMessage> reference;

	public WeakReferenceHandler(ObjectHandlerMessage p_object)
	{
		super(Looper.getMainLooper());
		reference = new WeakReference<ObjectHandlerMessage>(p_object);
	}

	@Override
	public void handleMessage(Message p_message)
	{
		// The listener is read once into a local, so it stays reachable for the whole call once
		// the null check passes.
		ObjectHandlerMessage tmp_object = reference.get();

		if(tmp_object != null)
			tmp_object.handleMessage(p_message);
	}
}

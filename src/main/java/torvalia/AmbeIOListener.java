/*
 * Callback that AmbeIO invokes once for each received packet, on its dispatching thread.
 */
package torvalia;

import java.util.EventListener;

public interface AmbeIOListener extends EventListener
{
	public void onAmbeIOInput (AmbeIOEvent event);
}

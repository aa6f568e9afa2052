/*
 * Callback through which ASCPSocket hands each queued input event to a listener.
 */
package torvalia;

import java.util.EventListener;

public interface ASCPSocketInputListener extends EventListener {
    public void onASCPSocketInput(ASCPSocketInputEvent e);
}

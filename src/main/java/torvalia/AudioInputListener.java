/*
 * Callback interface through which AudioInput delivers each captured block.
 */
package torvalia;

import java.util.EventListener;

public interface AudioInputListener extends EventListener
{
    void onAudioInput(AudioInputEvent e);
}

/*
 * Registers a client-side initializer whose startup method does nothing when the client launches.
 */
package torlano.mouseblur.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MouseBlurClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
	}
}

/* Stand-in for Forge's FMLEnvironment: the side, which the host sets at start. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static volatile Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
